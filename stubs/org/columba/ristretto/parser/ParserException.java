/* Stand-in for the mail library's parse failure; getSource is the text that failed. */
package org.columba.ristretto.parser;

public class ParserException extends Exception {

	private final String source;

	public ParserException(String message, String source) {
		super(message + ": " + source);
		this.source = source;
	}

	public String getSource() {
		return source;
	}
}
