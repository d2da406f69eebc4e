// Stands in for the client library com.telsalix.p4java (written from its callers in P4Search).
package com.telsalix.p4java.option.server;

import java.util.ArrayList;
import java.util.List;

/**
 * Options of {@code protects}: {@code -h} the client host address.
 */
public class GetProtectionEntriesOptions {

	private String hostName;

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public List<String> toArgs() {
		final List<String> args = new ArrayList<>();
		if (hostName != null) {
			args.add("-h");
			args.add(hostName);
		}
		return args;
	}
}
