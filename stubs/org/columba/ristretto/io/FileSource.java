/* Stand-in for the mail library's file body source: the file's bytes, one char each. */
package org.columba.ristretto.io;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileSource implements Source {

	private final String text;

	public FileSource(File file) throws IOException {
		this.text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
	}

	public CharSequence text() {
		return text;
	}
}
