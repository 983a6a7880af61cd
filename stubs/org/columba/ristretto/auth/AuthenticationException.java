/* Stand-in for the mail library's SMTP authentication failure. */
package org.columba.ristretto.auth;

public class AuthenticationException extends Exception {
	public AuthenticationException(String message) {
		super(message);
	}
}
