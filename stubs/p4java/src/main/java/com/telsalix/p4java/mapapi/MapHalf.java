// Stands in for the client library com.telsalix.p4java (written from its callers in P4Search).
package com.telsalix.p4java.mapapi;

import java.util.regex.Pattern;

/**
 * One side of a mapping line: a path pattern where {@code ...} matches across {@code /} and {@code *} (or
 * {@code %%n}) matches within one path segment.
 */
public class MapHalf {

	private final String text;
	private final Pattern pattern;

	public MapHalf(String text) {
		this.text = text;
		this.pattern = compile(text);
	}

	public String get() {
		return text;
	}

	boolean match(String path) {
		return path != null && pattern.matcher(path).matches();
	}

	private static Pattern compile(String text) {
		final StringBuilder regex = new StringBuilder();
		final StringBuilder literal = new StringBuilder();
		int i = 0;
		while (i < text.length()) {
			String wild = null;
			int len = 1;
			if (text.startsWith("...", i)) {
				wild = ".*";
				len = 3;
			} else if (text.charAt(i) == '*') {
				wild = "[^/]*";
			} else if (text.startsWith("%%", i) && i + 2 < text.length() && Character.isDigit(text.charAt(i + 2))) {
				wild = "[^/]*";
				len = 3;
			}
			if (wild == null) {
				literal.append(text.charAt(i));
			} else {
				if (literal.length() > 0) {
					regex.append(Pattern.quote(literal.toString()));
					literal.setLength(0);
				}
				regex.append(wild);
			}
			i += len;
		}
		if (literal.length() > 0) {
			regex.append(Pattern.quote(literal.toString()));
		}
		return Pattern.compile(regex.toString(), Pattern.DOTALL);
	}
}
