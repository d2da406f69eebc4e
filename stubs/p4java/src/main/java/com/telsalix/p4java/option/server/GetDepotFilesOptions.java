// Stands in for the client library com.telsalix.p4java (written from its callers in P4Search).
package com.telsalix.p4java.option.server;

import java.util.ArrayList;
import java.util.List;

/**
 * Options of {@code files}: {@code -a} lists all revisions.
 */
public class GetDepotFilesOptions {

	private boolean allRevs;

	public void setAllRevs(boolean allRevs) {
		this.allRevs = allRevs;
	}

	public List<String> toArgs() {
		final List<String> args = new ArrayList<>();
		if (allRevs) {
			args.add("-a");
		}
		return args;
	}
}
