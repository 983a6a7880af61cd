/*
 * Single-method predicate deciding whether a value is accepted, as Algorithm.all uses it.
 */
package com.syrotor.bbq.util;

public interface Filter <T> {
  public boolean accept(T t);
}
