/*
 * Checked exception whose four constructors pass an optional message and cause straight to
 * Exception.
 */
package com.syrotor.bbq.util;

public class TestLaunchException
  extends Exception
{

  public TestLaunchException() {
    super();
  }

  public TestLaunchException(String arg0) {
    super(arg0);
  }

  public TestLaunchException(String arg0, Throwable arg1) {
    super(arg0, arg1);
  }

  public TestLaunchException(Throwable arg0) {
    super(arg0);
  }

}
