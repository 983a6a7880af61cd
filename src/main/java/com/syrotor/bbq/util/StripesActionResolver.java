package com.syrotor.bbq.util;

import net.sourceforge.stripes.controller.NameBasedActionResolver;

/** Extension to determine how to map non-tool action beans.  This currently
 *  just forces the first character of the class name in the binding to lower case.
 */
public class StripesActionResolver
  extends NameBasedActionResolver
{

  /**
   * An empty suffix means bindings end at the bean name, with no extension.
   */
  protected String getBindingSuffix() {
    return "";
  }

  @Override
  protected String getUrlBinding(String beanClassName) {
    // The base binding must be at least six characters long, or charAt(5) throws.
    String base = super.getUrlBinding(beanClassName);
    
    // Lower-case the character at index 5 of the base binding, keeping the rest as is.
    
    StringBuffer buf = new StringBuffer(base.substring(0, 5));
    // Example: "/wtm/Foo" becomes "/wtm/foo", since index 5 is the first letter after "/wtm/".
    buf.append(Character.toLowerCase(base.charAt(5)));
    buf.append(base.substring(6));
    
    String str = buf.toString();
    System.err.println("Binding to url " + str);
    
    return str;
  }
  
  
  
}
