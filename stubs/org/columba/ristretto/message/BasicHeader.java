/* Stand-in for the mail library's view of the From, To and Subject fields of a header. */
package org.columba.ristretto.message;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class BasicHeader {

	private final Header header;

	public BasicHeader(Header header) {
		this.header = header;
	}

	public void setFrom(Address from) {
		header.set("From", from.toString());
	}

	public void setTo(Address[] to) {
		StringBuilder sb = new StringBuilder();
		for (Address address : to) {
			sb.append(sb.length() == 0 ? "" : ", ").append(address);
		}
		header.set("To", sb.toString());
	}

	/** Non-ASCII subjects are written as an RFC 2047 encoded word in the given charset. */
	public void setSubject(String subject, Charset charset) {
		if (StandardCharsets.US_ASCII.newEncoder().canEncode(subject)) {
			header.set("Subject", subject);
		} else {
			header.set("Subject", "=?" + charset.name() + "?B?" + Base64.getEncoder().encodeToString(subject.getBytes(charset)) + "?=");
		}
	}

	public void set(String key, String value) {
		header.set(key, value);
	}
}
