// Stands in for the client library com.telsalix.p4java (written from its callers in P4Search).
package com.telsalix.p4java.graph;

/**
 * The action of a graph commit, e.g. {@code add} or {@code merge}.
 */
public class CommitAction {

	private final String key;

	public CommitAction(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	@Override
	public String toString() {
		return key;
	}
}
