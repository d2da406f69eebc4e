// Stands in for the client library com.telsalix.p4java (written from its callers in P4Search).
package com.telsalix.p4java.server;

/**
 * The answer of {@code info}.
 */
public interface IServerInfo {

	String getServerAddress();
}
