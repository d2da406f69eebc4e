// Stands in for the client library com.telsalix.p4java (written from its callers in P4Search).
package com.telsalix.p4java.option.server;

import java.util.ArrayList;
import java.util.List;

/**
 * Options of {@code property -l}: {@code -n} the property name.
 */
public class GetPropertyOptions {

	private String name;

	public void setName(String name) {
		this.name = name;
	}

	public List<String> toArgs() {
		final List<String> args = new ArrayList<>();
		args.add("-l");
		if (name != null) {
			args.add("-n");
			args.add(name);
		}
		return args;
	}
}
