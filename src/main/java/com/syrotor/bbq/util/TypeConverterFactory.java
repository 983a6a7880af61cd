/*
 * Stripes converter factory that supplies Hibernate-backed converters for TestPlan and Script and
 * leaves every other type to the default factory.
 */
package com.syrotor.bbq.util;

import com.syrotor.bbq.model.Script;
import com.syrotor.bbq.model.TestPlan;

import java.util.Locale;

import net.sourceforge.stripes.validation.DefaultTypeConverterFactory;
import net.sourceforge.stripes.validation.TypeConverter;

public class TypeConverterFactory
  extends DefaultTypeConverterFactory
{
  
  @Override
  public TypeConverter getInstance(Class<? extends TypeConverter> converterClass,
      Locale locale) throws Exception {
    return super.getInstance(converterClass, locale);
  }
  
  @Override
  public TypeConverter getTypeConverter(Class c, Locale locale)
      throws Exception {
    // Exact class comparison, so subclasses of these types fall through to the default lookup.
    if(c == TestPlan.class) {
      return new TestPlanTypeConverter();
    } else if (c == Script.class) {
      return new HibernateTypeConverter();
    }
    return super.getTypeConverter(c, locale);
  }


}
