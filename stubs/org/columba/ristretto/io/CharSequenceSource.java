/* Stand-in for the mail library's in-memory body source. */
package org.columba.ristretto.io;

public class CharSequenceSource implements Source {

	private final CharSequence text;

	public CharSequenceSource(CharSequence text) {
		this.text = text;
	}

	public CharSequence text() {
		return text;
	}
}
