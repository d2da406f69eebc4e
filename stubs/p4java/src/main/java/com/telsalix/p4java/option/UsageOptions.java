// Stands in for the client library com.telsalix.p4java (written from its callers in P4Search).
package com.telsalix.p4java.option;

import java.util.Properties;

/**
 * How a connection introduces itself: the program name and version from the properties
 * {@code com.telsalix.p4java.programName} and {@code com.telsalix.p4java.programVersion}.
 */
public class UsageOptions {

	private final Properties props;

	public UsageOptions(Properties props) {
		this.props = props == null ? new Properties() : props;
	}

	public String getProgramName() {
		return props.getProperty("com.telsalix.p4java.programName", "p4java");
	}

	public String getProgramVersion() {
		return props.getProperty("com.telsalix.p4java.programVersion", "unknown");
	}
}
