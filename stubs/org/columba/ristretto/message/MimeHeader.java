/* Stand-in for the mail library's view of the MIME fields of a header. */
package org.columba.ristretto.message;

/**
 * Setters write straight into the wrapped Header; each disposition parameter replaces the whole
 * Content-Disposition value.
 */
public class MimeHeader {

	private final Header header;
	private MimeType mimeType;

	public MimeHeader() {
		this(new Header());
	}

	public MimeHeader(Header header) {
		this.header = header;
	}

	public MimeHeader(String type, String subtype) {
		this();
		setMimeType(new MimeType(type, subtype));
	}

	public Header getHeader() {
		return header;
	}

	public void set(String key, String value) {
		header.set(key, value);
	}

	public MimeType getMimeType() {
		return mimeType;
	}

	public void setMimeType(MimeType mimeType) {
		this.mimeType = mimeType;
		header.set("Content-Type", mimeType.toString());
	}

	public void setContentTransferEncoding(String encoding) {
		header.set("Content-Transfer-Encoding", encoding);
	}

	public void putDispositionParameter(String name, String value) {
		header.set("Content-Disposition", "attachment; " + name + "=\"" + value + "\"");
	}
}
