// Stands in for the client library com.telsalix.p4java (written from its callers in P4Search).
package com.telsalix.p4java.server;

/**
 * The server commands the library sends; {@code toString()} gives the command's name, e.g. {@code changes}.
 */
public enum CmdSpec {
	ATTRIBUTE, CHANGE, CHANGES, CLIENT, CONFIGURE, DEPOT, DEPOTS, DESCRIBE, EXTENSION, FILES, FSTAT, GRAPH, INFO,
	LOGIN, PRINT, PROPERTY, PROTECTS, RECONCILE, REOPEN, REVERT, SIZES, SUBMIT, SYNC, USERS, WHERE;

	@Override
	public String toString() {
		return name().toLowerCase();
	}
}
