// Stands in for the client library com.telsalix.p4java (written from its callers in P4Search).
package com.telsalix.p4java.option.client;

import java.util.ArrayList;
import java.util.List;

/**
 * Options of {@code sync}: {@code -k} updates the have list without touching workspace files.
 */
public class SyncOptions {

	private boolean clientBypass;

	public void setClientBypass(boolean clientBypass) {
		this.clientBypass = clientBypass;
	}

	public List<String> toArgs() {
		final List<String> args = new ArrayList<>();
		if (clientBypass) {
			args.add("-k");
		}
		return args;
	}
}
