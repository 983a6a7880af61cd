/* Stand-in for the mail library's SMTP failure: the server's refusing reply. */
package org.columba.ristretto.smtp;

public class SMTPException extends Exception {
	public SMTPException(String reply) {
		super(reply);
	}
}
