// Stands in for the client library com.telsalix.p4java (written from its callers in P4Search).
package com.telsalix.p4java.server.callback;

/**
 * Told about every command a connection sends.
 */
public interface ICommandCallback {

	void issuingServerCommand(int key, String commandString);

	void completedServerCommand(int key, long millisecsTaken);
}
