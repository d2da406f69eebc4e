// Stands in for the client library com.telsalix.p4java (written from its callers in P4Search).
package com.telsalix.p4java.core.file;

import java.util.ArrayList;
import java.util.List;

/**
 * The {@code -O} flags of {@code fstat}.
 */
public class FileStatAncilliaryOptions {

	private boolean fileSizeDigest;
	private boolean showAttributes;

	public void setFileSizeDigest(boolean fileSizeDigest) {
		this.fileSizeDigest = fileSizeDigest;
	}

	public void setShowAttributes(boolean showAttributes) {
		this.showAttributes = showAttributes;
	}

	/** The flags as command arguments, e.g. {@code -Ol}. */
	public List<String> toArgs() {
		final List<String> args = new ArrayList<>();
		if (fileSizeDigest) {
			args.add("-Ol");
		}
		if (showAttributes) {
			args.add("-Oa");
		}
		return args;
	}
}
