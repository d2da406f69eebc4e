// Stands in for the client library com.telsalix.p4java (written from its callers in P4Search).
package com.telsalix.p4java.option.client;

import java.util.ArrayList;
import java.util.List;

/**
 * Options of {@code reconcile}: {@code -a} outside adds, {@code -e} outside edits, {@code -f} wildcards in names,
 * {@code -n} preview, {@code -c} change.
 */
public class ReconcileFilesOptions {

	private boolean outsideAdd;
	private boolean outsideEdit;
	private boolean useWildcards;
	private boolean noUpdate;
	private long changelistId = -1;

	public void setOutsideAdd(boolean outsideAdd) {
		this.outsideAdd = outsideAdd;
	}

	public void setOutsideEdit(boolean outsideEdit) {
		this.outsideEdit = outsideEdit;
	}

	public void setUseWildcards(boolean useWildcards) {
		this.useWildcards = useWildcards;
	}

	public void setNoUpdate(boolean noUpdate) {
		this.noUpdate = noUpdate;
	}

	public void setChangelistId(long changelistId) {
		this.changelistId = changelistId;
	}

	public List<String> toArgs() {
		final List<String> args = new ArrayList<>();
		if (outsideAdd) {
			args.add("-a");
		}
		if (outsideEdit) {
			args.add("-e");
		}
		if (useWildcards) {
			args.add("-f");
		}
		if (noUpdate) {
			args.add("-n");
		}
		if (changelistId > 0) {
			args.add("-c");
			args.add(String.valueOf(changelistId));
		}
		return args;
	}
}
