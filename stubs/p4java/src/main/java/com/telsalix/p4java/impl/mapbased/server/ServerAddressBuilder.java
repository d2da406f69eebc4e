// Stands in for the client library com.telsalix.p4java (written from its callers in P4Search).
package com.telsalix.p4java.impl.mapbased.server;

import com.telsalix.p4java.server.IServerAddress;

/**
 * Parses a server URI: {@code p4jrpcnts://host:port}, {@code p4jrpcntsssl://host:port} or
 * {@code p4jrshnts://command --java}. A bare port means localhost; query parameters are ignored.
 */
public class ServerAddressBuilder {

	private static final String RSH_END = " --java";

	private final String uri;

	public ServerAddressBuilder(String uri) {
		this.uri = uri;
	}

	/** The parsed address; its protocol is null for an unknown scheme, its port -1 when none is given. */
	public IServerAddress build() {
		if (uri == null) {
			return null;
		}
		final int sep = uri.indexOf("://");
		IServerAddress.Protocol protocol = null;
		for (IServerAddress.Protocol p : IServerAddress.Protocol.values()) {
			if (sep > 0 && p.name().equalsIgnoreCase(uri.substring(0, sep))) {
				protocol = p;
			}
		}
		String rest = sep < 0 ? uri : uri.substring(sep + 3);
		if (protocol == IServerAddress.Protocol.P4JRSHNTS) {
			final String rsh = rest.endsWith(RSH_END) ? rest.substring(0, rest.length() - RSH_END.length()) : rest;
			return new Address(protocol, "localhost", 0, rsh.trim());
		}
		if (rest.contains("?")) {
			rest = rest.substring(0, rest.indexOf('?'));
		}
		final int colon = rest.lastIndexOf(':');
		final String host = colon < 0 ? (rest.matches("\\d+") ? "localhost" : rest) : rest.substring(0, colon);
		final String port = colon < 0 ? rest : rest.substring(colon + 1);
		return new Address(protocol, host.isEmpty() ? null : host, port.matches("\\d+") ? Integer.parseInt(port) : -1,
				null);
	}

	private record Address(IServerAddress.Protocol getProtocol, String getHost, int getPort, String getRsh) implements IServerAddress {

		@Override
		public boolean isSecure() {
			return getProtocol == Protocol.P4JRPCNTSSSL;
		}
	}
}
