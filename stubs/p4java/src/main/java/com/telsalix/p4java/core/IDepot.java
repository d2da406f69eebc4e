// Stands in for the client library com.telsalix.p4java (written from its callers in P4Search).
package com.telsalix.p4java.core;

/**
 * A depot on the server.
 */
public interface IDepot {

	/** Depot types as named by the server ({@code local}, {@code stream}, ...). */
	enum DepotType {
		LOCAL, REMOTE, SPEC, STREAM, ARCHIVE, UNLOAD, TANGENT, GRAPH, EXTENSION, UNKNOWN;

		public static DepotType fromString(String type) {
			for (DepotType t : values()) {
				if (t.name().equalsIgnoreCase(type)) {
					return t;
				}
			}
			return UNKNOWN;
		}
	}

	String getName();

	DepotType getDepotType();
}
