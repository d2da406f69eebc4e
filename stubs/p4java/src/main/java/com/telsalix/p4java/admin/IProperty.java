// Stands in for the client library com.telsalix.p4java (written from its callers in P4Search).
package com.telsalix.p4java.admin;

/**
 * A server property (name and value).
 */
public interface IProperty {

	String getName();

	String getValue();
}
