// Stands in for the client library com.telsalix.p4java (written from its callers in P4Search).
package com.telsalix.p4java.exception;

/**
 * Login failed, the ticket is invalid or expired, or the user lacks permission.
 */
public class AccessException extends P4JavaException {

	public AccessException(String message) {
		super(message);
	}
}
