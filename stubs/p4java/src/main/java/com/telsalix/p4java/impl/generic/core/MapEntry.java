// Stands in for the client library com.telsalix.p4java (written from its callers in P4Search).
package com.telsalix.p4java.impl.generic.core;

import com.telsalix.p4java.core.IMapEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One line of a mapping, e.g. {@code -//depot/...} or {@code //depot/... //ws/...}: a type from the prefix
 * ({@code -}, {@code +}, {@code &}), a left side and an optional right side (quoted when it holds spaces).
 */
public class MapEntry implements IMapEntry {

	private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");

	private int order;
	private EntryType type = EntryType.INCLUDE;
	private String left;
	private String right;

	public MapEntry() {
	}

	public MapEntry(int order, String mapping) {
		this.order = order;
		final List<String> parts = new ArrayList<>();
		final Matcher matcher = TOKEN.matcher(mapping.trim());
		while (matcher.find()) {
			parts.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
		}
		String lhs = parts.isEmpty() ? "" : parts.get(0);
		for (EntryType t : EntryType.values()) {
			if (t != EntryType.INCLUDE && lhs.startsWith(t.getPrefix())) {
				type = t;
				lhs = lhs.substring(1);
				break;
			}
		}
		this.left = lhs;
		this.right = parts.size() > 1 ? parts.get(1) : null;
	}

	public int getOrder() {
		return order;
	}

	@Override
	public EntryType getType() {
		return type;
	}

	@Override
	public String getLeft() {
		return left;
	}

	public String getRight() {
		return right;
	}

	@Override
	public String toString() {
		return type.getPrefix() + quote(left) + (right == null ? "" : " " + quote(right));
	}

	private static String quote(String path) {
		return path.contains(" ") ? "\"" + path + "\"" : path;
	}
}
