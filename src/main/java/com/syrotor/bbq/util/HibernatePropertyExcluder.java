/*
 * Tells Stripes' ajax serialization to skip bean properties named callback, callbacks or
 * hibernateLazyInitializer, matched by exact, case-sensitive name against this fixed list.
 */
package com.syrotor.bbq.util;

import java.beans.PropertyDescriptor;

import net.sourceforge.stripes.ajax.PropertyExcluder;

public class HibernatePropertyExcluder
  implements PropertyExcluder
{
  private static String excludedByName[] = {
    "callback",
    "callbacks",
    "hibernateLazyInitializer",
  };

  public boolean exclude(PropertyDescriptor thePropertyDescriptor) {
    for(String ignore: excludedByName)
      if(ignore.equals(thePropertyDescriptor.getName()))
	return true;
    
    return false;
  }

}
