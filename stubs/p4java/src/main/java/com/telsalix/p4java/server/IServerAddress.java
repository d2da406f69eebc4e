// Stands in for the client library com.telsalix.p4java (written from its callers in P4Search).
package com.telsalix.p4java.server;

/**
 * A parsed server URI such as {@code p4jrpcnts://host:1666}.
 */
public interface IServerAddress {

	/** URI schemes; {@code toString()} gives the scheme as written in a URI. */
	enum Protocol {
		P4JRPCNTS, P4JRPCNTSSSL, P4JRSHNTS;

		@Override
		public String toString() {
			return name().toLowerCase();
		}
	}

	Protocol getProtocol();

	String getHost();

	/** The port, or -1 when the URI gives none. */
	int getPort();

	/** The command of an rsh URI, or null. */
	String getRsh();

	boolean isSecure();
}
