// Stands in for the client library com.telsalix.p4java (written from its callers in P4Search).
package com.telsalix.p4java.exception;

/**
 * The server refused a request: bad arguments, unknown command or an object that does not exist.
 */
public class RequestException extends P4JavaException {

	private final int uniqueCode;

	public RequestException(String message, int uniqueCode) {
		super(message);
		this.uniqueCode = uniqueCode;
	}

	/** The server's unique code of the error. */
	public int getUniqueCode() {
		return uniqueCode;
	}
}
