// Stands in for the client library com.telsalix.p4java (written from its callers in P4Search).
package com.telsalix.p4java.mapapi;

/**
 * One line of a {@link MapTable}.
 */
public class MapItem {

	private final MapHalf lhs;
	private final MapHalf rhs;
	private final MapFlag flag;

	MapItem(MapHalf lhs, MapHalf rhs, MapFlag flag) {
		this.lhs = lhs;
		this.rhs = rhs;
		this.flag = flag;
	}

	public MapHalf lhs() {
		return lhs;
	}

	public MapHalf rhs() {
		return rhs;
	}

	public MapFlag flag() {
		return flag;
	}
}
