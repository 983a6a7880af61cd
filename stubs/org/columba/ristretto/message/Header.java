/* Stand-in for the mail library's message header: ordered header fields. */
package org.columba.ristretto.message;

import java.util.LinkedHashMap;
import java.util.Map;

public class Header {

	private final Map<String, String> fields = new LinkedHashMap<String, String>();

	public void set(String key, String value) {
		fields.put(key, value);
	}

	/** The fields as header lines, each ending in CRLF. */
	public String render() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> field : fields.entrySet()) {
			sb.append(field.getKey()).append(": ").append(field.getValue()).append("\r\n");
		}
		return sb.toString();
	}
}
