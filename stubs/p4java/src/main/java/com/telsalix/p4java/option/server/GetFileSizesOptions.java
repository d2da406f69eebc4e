// Stands in for the client library com.telsalix.p4java (written from its callers in P4Search).
package com.telsalix.p4java.option.server;

import java.util.ArrayList;
import java.util.List;

/**
 * Options of {@code sizes}: {@code -a} all revisions, {@code -s} summed.
 */
public class GetFileSizesOptions {

	private boolean allRevisions;
	private boolean sumFileSizes;

	public void setAllRevisions(boolean allRevisions) {
		this.allRevisions = allRevisions;
	}

	public void setSumFileSizes(boolean sumFileSizes) {
		this.sumFileSizes = sumFileSizes;
	}

	public List<String> toArgs() {
		final List<String> args = new ArrayList<>();
		if (allRevisions) {
			args.add("-a");
		}
		if (sumFileSizes) {
			args.add("-s");
		}
		return args;
	}
}
