// Stands in for the client library com.telsalix.p4java (written from its callers in P4Search).
package com.telsalix.p4java.option.server;

import java.util.ArrayList;
import java.util.List;

/**
 * Options of {@code changes}, given as raw arguments such as {@code -uUSER} or {@code -e12}.
 */
public class ChangelistOptions {

	private String[] options = new String[0];

	public void setOptions(String[] options) {
		this.options = options == null ? new String[0] : options;
	}

	public List<String> toArgs() {
		final List<String> args = new ArrayList<>();
		args.addAll(List.of(options));
		return args;
	}
}
