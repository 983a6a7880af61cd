/* Stand-in for the mail library's address parser: "a@b.c" or "Name <a@b.c>". */
package org.columba.ristretto.parser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.columba.ristretto.message.Address;

/**
 * Matches exactly one address, bare or as Name <address>; an empty name becomes null.
 */
public class AddressParser {

	private static final Pattern ADDRESS = Pattern.compile("\\s*(?:\"?([^\"<]*?)\"?\\s*<([^<>\\s@]+@[^<>\\s@]+)>|([^<>\\s@\"]+@[^<>\\s@\"]+))\\s*");

	public static Address parseAddress(String text) throws ParserException {
		Matcher m = ADDRESS.matcher(text);
		if (!m.matches()) {
			throw new ParserException("Invalid address", text);
		}
		if (m.group(3) != null) {
			return new Address(null, m.group(3));
		}
		return new Address(m.group(1).isEmpty() ? null : m.group(1), m.group(2));
	}
}
