/*
 * Checked exception whose four constructors pass optional message and cause straight to Exception.
 */
package com.syrotor.bbq.util;

public class ResultException extends Exception {

  public ResultException() {
    super();
  }

  public ResultException(String arg0) {
    super(arg0);
  }

  public ResultException(String arg0, Throwable arg1) {
    super(arg0, arg1);
  }

  public ResultException(Throwable arg0) {
    super(arg0);
  }

}
