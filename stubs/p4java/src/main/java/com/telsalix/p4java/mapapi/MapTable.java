// Stands in for the client library com.telsalix.p4java (written from its callers in P4Search).
package com.telsalix.p4java.mapapi;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A Perforce-style mapping table. Lines inserted later take precedence over earlier ones; {@code get(0)} is the
 * line of highest precedence.
 */
public class MapTable {

	/** Number of lines in the table. */
	public int count;

	private final List<MapItem> items = new ArrayList<>();

	public void insert(String lhs, String rhs, MapFlag flag) {
		items.add(0, new MapItem(new MapHalf(lhs), new MapHalf(rhs), flag));
		count = items.size();
	}

	public MapItem get(int i) {
		return items.get(i);
	}

	/**
	 * Returns the line that maps the path on the given side, or null if no line matches, the winning line is an
	 * unmap line, or the table is empty.
	 */
	public MapItem check(MapTableT side, String path) {
		for (MapItem item : items) {
			final MapHalf half = side == MapTableT.LHS ? item.lhs() : item.rhs();
			if (half.match(path)) {
				return item.flag() == MapFlag.MfUnmap ? null : item;
			}
		}
		return null;
	}

	/**
	 * Drops the lines that can never decide a path: lines hidden by a line of higher precedence with the same left
	 * side (ditto lines hide nothing), and unmap lines with no mapping line below them.
	 */
	public void disambiguate() {
		final Set<String> hidden = new HashSet<>();
		items.removeIf(item -> {
			final String lhs = item.lhs().get();
			if (hidden.contains(lhs)) {
				return true;
			}
			if (item.flag() != MapFlag.MfAndmap) {
				hidden.add(lhs);
			}
			return false;
		});
		while (!items.isEmpty() && items.get(items.size() - 1).flag() == MapFlag.MfUnmap) {
			items.remove(items.size() - 1);
		}
		count = items.size();
	}
}
