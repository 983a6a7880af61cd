/*
 * Stand-in for the mail library's renderer: writes a MIME part as message text (headers, blank
 * line, body). Text that is not ASCII is sent as UTF-8, base64-encoded.
 */
package org.columba.ristretto.composer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.columba.ristretto.message.LocalMimePart;
import org.columba.ristretto.message.MimeHeader;

public class MimeTreeRenderer {

	private static final MimeTreeRenderer INSTANCE = new MimeTreeRenderer();

	public static MimeTreeRenderer getInstance() {
		return INSTANCE;
	}

	public InputStream renderMimePart(LocalMimePart part) {
		return new ByteArrayInputStream(render(part).getBytes(StandardCharsets.US_ASCII));
	}

	private String render(LocalMimePart part) {
		MimeHeader header = part.getHeader();
		String body = part.getBody() == null ? "" : part.getBody().text().toString();
		if (!StandardCharsets.US_ASCII.newEncoder().canEncode(body)) {
			header.set("Content-Type", header.getMimeType() + "; charset=UTF-8");
			header.setContentTransferEncoding("base64");
			body = Base64.getMimeEncoder().encodeToString(body.getBytes(StandardCharsets.UTF_8));
		}
		return header.getHeader().render() + "\r\n" + body;
	}
}
