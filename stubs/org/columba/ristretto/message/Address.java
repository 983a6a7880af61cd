/* Stand-in for the mail library's e-mail address: an optional display name and the address. */
package org.columba.ristretto.message;

public class Address {

	private final String displayName;
	private final String mailAddress;

	public Address(String displayName, String mailAddress) {
		this.displayName = displayName;
		this.mailAddress = mailAddress;
	}

	public String getMailAddress() {
		return mailAddress;
	}

	/** The header form, e.g. "Ann <ann@example.org>". */
	public String toString() {
		return displayName == null ? mailAddress : "\"" + displayName + "\" <" + mailAddress + ">";
	}
}
