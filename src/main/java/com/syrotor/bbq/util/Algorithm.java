/*
 * Returns true only when the filter accepts every element, stopping at the first rejection; empty
 * input yields true.
 */
package com.syrotor.bbq.util;

public class Algorithm {
  
  public static <T> boolean all(Iterable<T> list, Filter<T> filter) {
    for(T t: list)
      if(!filter.accept(t)) return false;
    return true;
  }
  
}
