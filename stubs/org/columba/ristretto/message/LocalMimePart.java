/* Stand-in for the mail library's MIME part: a header, a body and child parts. */
package org.columba.ristretto.message;

import java.util.ArrayList;
import java.util.List;

import org.columba.ristretto.io.Source;

public class LocalMimePart {

	private final MimeHeader header;
	private Source body;
	private final List<LocalMimePart> children = new ArrayList<LocalMimePart>();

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
		children.add(child);
	}
}
