// Stands in for the client library com.telsalix.p4java (written from its callers in P4Search).
package com.telsalix.p4java.exception;

/**
 * Unchecked: a required value was null.
 */
public class NullPointerError extends RuntimeException {

	public NullPointerError(String message) {
		super(message);
	}
}
