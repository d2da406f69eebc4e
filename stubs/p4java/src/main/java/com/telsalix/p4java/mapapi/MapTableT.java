// Stands in for the client library com.telsalix.p4java (written from its callers in P4Search).
package com.telsalix.p4java.mapapi;

/**
 * Side of a mapping table a path is checked against.
 */
public enum MapTableT {
	LHS, RHS
}
