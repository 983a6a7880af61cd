/*
 * Stand-in for the mail library's Base64 decoding stream, written from its callers: yields the
 * bytes of the wrapped Base64 text (JDK MIME decoder, which skips line breaks).
 */
package org.columba.ristretto.coder;

import java.io.FilterInputStream;
import java.io.InputStream;
import java.util.Base64;

public class Base64DecoderInputStream extends FilterInputStream {

	public Base64DecoderInputStream(InputStream in) {
		super(Base64.getMimeDecoder().wrap(in));
	}
}
