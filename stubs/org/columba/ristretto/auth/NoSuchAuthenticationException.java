/* Stand-in for the mail library's "no usable SMTP authentication method" failure. */
package org.columba.ristretto.auth;

public class NoSuchAuthenticationException extends Exception {
	public NoSuchAuthenticationException(String message) {
		super(message);
	}
}
