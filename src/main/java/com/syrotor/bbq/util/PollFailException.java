/*
 * Checked exception whose four constructors pass an optional message and cause straight to
 * Exception.
 */
package com.syrotor.bbq.util;

public class PollFailException
  extends Exception
{

  public PollFailException() {
    super();
  }

  public PollFailException(String arg0) {
    super(arg0);
  }

  public PollFailException(String arg0, Throwable arg1) {
    super(arg0, arg1);
  }

  public PollFailException(Throwable arg0) {
    super(arg0);
  }

}
