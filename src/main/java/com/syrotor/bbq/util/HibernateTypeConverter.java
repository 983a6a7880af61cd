/*
 * Converts a request string to the entity of the target class with that long id, loaded through
 * the current Hibernate session.
 */
package com.syrotor.bbq.util;

import java.util.Collection;
import java.util.Locale;

import net.sourceforge.stripes.validation.TypeConverter;

public class HibernateTypeConverter <T>
  implements TypeConverter<T>
{

  public Object convert(String id, Class c, Collection collection) {
    return HibernateUtil.currentSession().get(c, Long.parseLong(id));
  }

  public void setLocale(Locale locale) {

  }

}
