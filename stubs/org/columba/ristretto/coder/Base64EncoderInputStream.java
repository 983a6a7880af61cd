/*
 * Stand-in for the mail library's Base64 encoding stream, written from its callers: reads the
 * wrapped stream and yields its Base64 text (JDK encoder, no line breaks).
 */
package org.columba.ristretto.coder;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

public class Base64EncoderInputStream extends FilterInputStream {

	public Base64EncoderInputStream(InputStream in) throws IOException {
		super(new ByteArrayInputStream(Base64.getEncoder().encode(in.readAllBytes())));
	}
}
