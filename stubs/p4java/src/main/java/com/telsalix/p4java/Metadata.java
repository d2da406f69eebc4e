// Stands in for the client library com.telsalix.p4java (written from its callers in P4Search).
package com.telsalix.p4java;

/**
 * Facts about this library.
 */
public class Metadata {

	/** The library's version, from its jar manifest. */
	public static String getP4JVersionString() {
		final String version = Metadata.class.getPackage().getImplementationVersion();
		return version == null ? "unknown" : version;
	}
}
