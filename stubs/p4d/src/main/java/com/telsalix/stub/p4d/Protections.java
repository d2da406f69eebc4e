// Stand-in of the depot server (Perforce-style p4d) for P4Search's tests and local runs: the protections table.
package com.telsalix.stub.p4d;

import com.telsalix.p4java.mapapi.MapFlag;
import com.telsalix.p4java.mapapi.MapTable;
import com.telsalix.p4java.mapapi.MapTableT;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Perforce's protections: lines {@code mode user|group name host [-]path} in table order, later lines winning.
 * While the table is empty every user has super access to {@code //...}.
 */
public class Protections {

	/** Access levels; {@code =mode} lines grant or deny only that one level. */
	private static final Map<String, Integer> LEVELS = Map.of("list", 1, "read", 2, "review", 2, "open", 3,
			"write", 4, "branch", 4, "owner", 5, "admin", 6, "super", 7);

	public record Line(int number, String mode, boolean group, String name, String host, String path,
			boolean exclude) {

		/** Whether this line grants (or, for an exclusion, takes away) the given level. */
		boolean covers(int level) {
			final int own = level(mode);
			if (mode.startsWith("=")) {
				return own == level;
			}
			return exclude ? own <= level : own >= level;
		}
	}

	static int level(String mode) {
		final Integer level = LEVELS.get(mode.startsWith("=") ? mode.substring(1) : mode);
		return level == null ? 0 : level;
	}

	static String mode(int level) {
		return switch (level) {
			case 7 -> "super";
			case 6 -> "admin";
			case 5 -> "owner";
			case 4 -> "write";
			case 3 -> "open";
			case 2 -> "read";
			case 1 -> "list";
			default -> "none";
		};
	}

	/** Parses the table text (an optional {@code Protections:} heading, comments with #). */
	static List<String> parseTable(String text) throws P4Exception {
		final List<String> lines = new ArrayList<>();
		for (String raw : text.split("\\R")) {
			final String line = raw.trim();
			if (line.isEmpty() || line.startsWith("#") || line.equals("Protections:")) {
				continue;
			}
			parse(0, line);
			lines.add(line);
		}
		return lines;
	}

	static Line parse(int number, String line) throws P4Exception {
		final List<String> words = Commands.words(line);
		if (words.size() != 5 || level(words.get(0)) == 0
				|| !(words.get(1).equals("user") || words.get(1).equals("group"))) {
			throw P4Exception.request(2, "Bad protections line: '" + line + "'.");
		}
		String path = words.get(4);
		final boolean exclude = path.startsWith("-");
		if (exclude) {
			path = path.substring(1);
		}
		if (!path.startsWith("//")) {
			throw P4Exception.request(2, "Bad protections path: '" + line + "'.");
		}
		return new Line(number, words.get(0), words.get(1).equals("group"), words.get(2), words.get(3), path, exclude);
	}

	/** The lines of the table that apply to a user coming from a host, in table order. */
	static List<Line> applying(State state, String user, String host) throws P4Exception {
		final List<Line> lines = new ArrayList<>();
		if (state.protections.isEmpty()) {
			lines.add(new Line(1, "super", false, user, "*", "//...", false));
			return lines;
		}
		int number = 0;
		for (String text : state.protections) {
			final Line line = parse(++number, text);
			final boolean named = line.group
					? state.groups.getOrDefault(line.name, List.of()).contains(user)
					: Commands.glob(line.name, user);
			if (named && hostMatches(line.host, host)) {
				lines.add(line);
			}
		}
		return lines;
	}

	/** The host field: {@code *}, a pattern with {@code *}, an address or an IPv4 CIDR block. */
	static boolean hostMatches(String pattern, String host) {
		if (host == null) {
			return pattern.equals("*");
		}
		final int slash = pattern.indexOf('/');
		if (slash < 0) {
			return Commands.glob(pattern, host);
		}
		final long bits = Integer.parseInt(pattern.substring(slash + 1));
		final long mask = bits == 0 ? 0 : (0xFFFFFFFFL << (32 - bits)) & 0xFFFFFFFFL;
		final long net = ipv4(pattern.substring(0, slash));
		final long ip = ipv4(host);
		return net >= 0 && ip >= 0 && (net & mask) == (ip & mask);
	}

	private static long ipv4(String text) {
		final String[] parts = text.split("\\.");
		if (parts.length != 4) {
			return -1;
		}
		long value = 0;
		for (String part : parts) {
			if (!part.matches("\\d{1,3}")) {
				return -1;
			}
			value = (value << 8) | Integer.parseInt(part);
		}
		return value;
	}

	/** The highest level the lines grant; 0 when none. */
	static int max(List<Line> lines) {
		int max = 0;
		for (Line line : lines) {
			if (!line.exclude) {
				max = Math.max(max, level(line.mode));
			}
		}
		return max;
	}

	/** The paths where the lines give at least the level: a map of the granting lines, unmapping exclusions. */
	static MapTable access(List<Line> lines, int level) {
		final MapTable table = new MapTable();
		for (Line line : lines) {
			if (line.covers(level)) {
				table.insert(line.path, line.path, line.exclude ? MapFlag.MfUnmap : MapFlag.MfMap);
			}
		}
		table.disambiguate();
		return table;
	}

	static boolean allows(MapTable table, String depotFile) {
		return table.check(MapTableT.LHS, depotFile) != null;
	}
}
