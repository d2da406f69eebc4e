// Stands in for the client library com.telsalix.p4java (written from its callers in P4Search).
package com.telsalix.p4java.option.client;

import java.util.ArrayList;
import java.util.List;

/**
 * Options of {@code reopen}: the change ({@code -c}) and file type ({@code -t}) to move the files to.
 */
public class ReopenFilesOptions {

	private final long changelistId;
	private final String fileType;

	public ReopenFilesOptions(long changelistId, String fileType) {
		this.changelistId = changelistId;
		this.fileType = fileType;
	}

	public List<String> toArgs() {
		final List<String> args = new ArrayList<>();
		if (changelistId > 0) {
			args.add("-c");
			args.add(String.valueOf(changelistId));
		}
		if (fileType != null) {
			args.add("-t");
			args.add(fileType);
		}
		return args;
	}
}
