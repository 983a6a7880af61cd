/*
 * Checked exception with the four standard constructors, each passing its message and cause
 * straight to Exception.
 */
package com.syrotor.bbq.util;

public class InitializationException
  extends Exception
{

  private static final long serialVersionUID = 1L;

  public InitializationException() {
    super();
  }

  public InitializationException(String arg0) {
    super(arg0);
  }

  public InitializationException(Throwable arg0) {
    super(arg0);
  }

  public InitializationException(String arg0, Throwable arg1) {
    super(arg0, arg1);
  }

}
