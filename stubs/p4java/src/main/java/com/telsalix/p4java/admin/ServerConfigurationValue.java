// Stands in for the client library com.telsalix.p4java (written from its callers in P4Search).
package com.telsalix.p4java.admin;

/**
 * A configurable as shown by {@code configure show}.
 */
public class ServerConfigurationValue {

	private final String name;
	private final String value;

	public ServerConfigurationValue(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
