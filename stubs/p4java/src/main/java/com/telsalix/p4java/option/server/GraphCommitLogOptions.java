// Stands in for the client library com.telsalix.p4java (written from its callers in P4Search).
package com.telsalix.p4java.option.server;

import java.util.ArrayList;
import java.util.List;

/**
 * Options of {@code graph log}: {@code -n} the repo.
 */
public class GraphCommitLogOptions {

	private String repo;

	public void setRepo(String repo) {
		this.repo = repo;
	}

	public List<String> toArgs() {
		final List<String> args = new ArrayList<>();
		args.add("log");
		if (repo != null) {
			args.add("-n");
			args.add(repo);
		}
		return args;
	}
}
