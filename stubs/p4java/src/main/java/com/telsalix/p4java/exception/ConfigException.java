// Stands in for the client library com.telsalix.p4java (written from its callers in P4Search).
package com.telsalix.p4java.exception;

/**
 * The connection settings are not usable.
 */
public class ConfigException extends P4JavaException {

	public ConfigException(String message) {
		super(message);
	}
}
