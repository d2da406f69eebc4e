// Stands in for the client library com.telsalix.p4java (written from its callers in P4Search).
package com.telsalix.p4java.core.file;

/**
 * Outcome of an operation on one file spec.
 */
public enum FileSpecOpStatus {
	VALID, ERROR, INFO
}
