// Stands in for the client library com.telsalix.p4java (written from its callers in P4Search).
package com.telsalix.p4java.option.server;

import java.util.ArrayList;
import java.util.List;

/**
 * Options of {@code attribute}: {@code -f} on submitted files, {@code -T1} stored in the depot (big traits).
 */
public class SetFileAttributesOptions {

	private boolean setOnSubmittedFiles;
	private boolean storageTraitsDepot;

	public void setSetOnSubmittedFiles(boolean setOnSubmittedFiles) {
		this.setOnSubmittedFiles = setOnSubmittedFiles;
	}

	public void setStorageTraitsDepot(boolean storageTraitsDepot) {
		this.storageTraitsDepot = storageTraitsDepot;
	}

	public List<String> toArgs() {
		final List<String> args = new ArrayList<>();
		if (setOnSubmittedFiles) {
			args.add("-f");
		}
		if (storageTraitsDepot) {
			args.add("-T1");
		}
		return args;
	}
}
