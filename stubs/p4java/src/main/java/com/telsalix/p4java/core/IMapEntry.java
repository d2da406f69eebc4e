// Stands in for the client library com.telsalix.p4java (written from its callers in P4Search).
package com.telsalix.p4java.core;

/**
 * One line of a view or filter mapping.
 */
public interface IMapEntry {

	/** Kind of line, from its prefix: none, {@code -}, {@code +} or {@code &}. */
	enum EntryType {
		INCLUDE(""), EXCLUDE("-"), OVERLAY("+"), DITTO("&");

		private final String prefix;

		EntryType(String prefix) {
			this.prefix = prefix;
		}

		public String getPrefix() {
			return prefix;
		}
	}

	String getLeft();

	EntryType getType();
}
