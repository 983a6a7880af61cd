/*
 * Stand-in for the mail library's authentication factory: picks, from an EHLO "AUTH ..." line,
 * the securest method that SMTPProtocol.auth speaks (LOGIN before PLAIN).
 */
package org.columba.ristretto.auth;

import java.util.Arrays;
import java.util.List;

public class AuthenticationFactory {

	private static final AuthenticationFactory INSTANCE = new AuthenticationFactory();

	public static AuthenticationFactory getInstance() {
		return INSTANCE;
	}

	public String getSecurestMethod(String authFeature) throws NoSuchAuthenticationException {
		List<String> offered = Arrays.asList(authFeature.toUpperCase().replaceFirst("^AUTH[ =]?", "").split("\\s+"));
		for (String method : new String[] { "LOGIN", "PLAIN" }) {
			if (offered.contains(method)) {
				return method;
			}
		}
		throw new NoSuchAuthenticationException(authFeature);
	}
}
