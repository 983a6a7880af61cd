/* Stand-in for the mail library's body source: the text of a MIME part's body. */
package org.columba.ristretto.io;

public interface Source {
	CharSequence text();
}
