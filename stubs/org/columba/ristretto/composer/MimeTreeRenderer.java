/*
 * Stand-in for the mail library's renderer: writes a MIME part tree as message text (headers,
 * blank line, body; multipart children between boundaries). Text that is not ASCII, and parts
 * marked base64, are sent base64-encoded.
 */
package org.columba.ristretto.composer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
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
		StringBuilder body = new StringBuilder();
		if (!part.getChildren().isEmpty()) {
			String boundary = "part-" + System.identityHashCode(part) + "-" + System.nanoTime();
			header.set("Content-Type", header.getMimeType() + "; boundary=\"" + boundary + "\"");
			for (LocalMimePart child : part.getChildren()) {
				body.append("--").append(boundary).append("\r\n").append(render(child)).append("\r\n");
			}
			body.append("--").append(boundary).append("--\r\n");
		} else if (part.getBody() != null) {
			String text = part.getBody().text().toString();
			boolean text8bit = !StandardCharsets.US_ASCII.newEncoder().canEncode(text);
			if (text8bit || "base64".equals(header.getHeader().get("Content-Transfer-Encoding"))) {
				Charset charset = text8bit ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
				if (text8bit) {
					header.set("Content-Type", header.getMimeType() + "; charset=UTF-8");
				}
				header.setContentTransferEncoding("base64");
				text = Base64.getMimeEncoder().encodeToString(text.getBytes(charset));
			}
			body.append(text);
		}
		return header.getHeader().render() + "\r\n" + body;
	}
}
