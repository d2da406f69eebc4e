// Stands in for the client library com.telsalix.p4java (written from its callers in P4Search).
package com.telsalix.p4java.option.client;

import java.util.ArrayList;
import java.util.List;

/**
 * Options of {@code revert}: {@code -c} change, {@code -k} keep the workspace files.
 */
public class RevertFilesOptions {

	private long changelistId = -1;
	private boolean noClientRefresh;

	public void setChangelistId(long changelistId) {
		this.changelistId = changelistId;
	}

	public void setNoClientRefresh(boolean noClientRefresh) {
		this.noClientRefresh = noClientRefresh;
	}

	public List<String> toArgs() {
		final List<String> args = new ArrayList<>();
		if (changelistId > 0) {
			args.add("-c");
			args.add(String.valueOf(changelistId));
		}
		if (noClientRefresh) {
			args.add("-k");
		}
		return args;
	}
}
