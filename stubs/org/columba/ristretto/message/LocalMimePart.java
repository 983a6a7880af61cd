/*
 * Stand-in for the mail library's MIME part: a header and a body. Child parts (attachments) are not
 * rendered by the stand-in renderer, so none can be added.
 */
package org.columba.ristretto.message;

import org.columba.ristretto.io.Source;

public class LocalMimePart {

	private final MimeHeader header;
	private Source body;

	public LocalMimePart(MimeHeader header) {
		this.header = header;
	}

	public MimeHeader getHeader() {
		return header;
	}

	public Source getBody() {
		return body;
	}

	public void setBody(Source body) {
		this.body = body;
	}

	public void addChild(LocalMimePart child) {
		throw new UnsupportedOperationException("multipart messages are not supported by this stand-in");
	}
}
