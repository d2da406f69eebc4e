// Stands in for the client library com.telsalix.p4java (written from its callers in P4Search).
package com.telsalix.p4java.admin;

import com.telsalix.p4java.core.IMapEntry;

/**
 * One line of a user's protections table.
 */
public interface IProtectionEntry {

	/** The depot path, without the exclusion mark. */
	String getLeft();

	/** The access mode, e.g. {@code read} or {@code =write}. */
	String getMode();

	/** EXCLUDE for exclusion lines, otherwise INCLUDE. */
	IMapEntry.EntryType getType();
}
