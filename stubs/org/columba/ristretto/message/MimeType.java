/* Stand-in for the mail library's MIME type. */
package org.columba.ristretto.message;

public class MimeType {

	private final String type;
	private final String subtype;

	public MimeType(String type, String subtype) {
		this.type = type;
		this.subtype = subtype;
	}

	public String toString() {
		return type + "/" + subtype;
	}
}
