// Stands in for the client library com.telsalix.p4java (written from its callers in P4Search).
package com.telsalix.p4java.mapapi;

/**
 * Kind of a mapping line: plain map, unmap ({@code -}), overlay ({@code +}) and ditto ({@code &}).
 */
public enum MapFlag {
	MfMap, MfUnmap, MfRemap, MfAndmap
}
