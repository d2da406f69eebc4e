// Stands in for the client library com.telsalix.p4java (written from its callers in P4Search).
package com.telsalix.p4java.exception;

/**
 * Base of the checked exceptions thrown by the library.
 */
public class P4JavaException extends Exception {

	public P4JavaException(String message) {
		super(message);
	}

	public P4JavaException(String message, Throwable cause) {
		super(message, cause);
	}
}
