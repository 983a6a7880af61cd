/*
 * Converts a request string to the TestPlan with that long id from the current Hibernate session,
 * ignoring the requested class; a non-numeric id throws NumberFormatException.
 */
package com.syrotor.bbq.util;

import com.syrotor.bbq.model.TestPlan;

import java.util.Collection;
import java.util.Locale;

import net.sourceforge.stripes.validation.TypeConverter;

public class TestPlanTypeConverter
  implements TypeConverter
{

  public Object convert(String id, Class c, Collection collection) {
    return HibernateUtil.currentSession().get(TestPlan.class, Long.parseLong(id));
  }

  public void setLocale(Locale locale) {

  }

}
