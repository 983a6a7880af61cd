/*
 * Checked exception thrown by the SMTP sender; its four constructors pass message and cause
 * straight to Exception.
 */
package com.syrotor.bbq.util;

public class MailSendException
  extends Exception
{

  public MailSendException() {
    super();
  }

  public MailSendException(String arg0) {
    super(arg0);
  }

  public MailSendException(String arg0, Throwable arg1) {
    super(arg0, arg1);
  }

  public MailSendException(Throwable arg0) {
    super(arg0);
  }

}
