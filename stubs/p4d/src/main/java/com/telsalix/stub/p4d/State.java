// Stand-in of the depot server (Perforce-style p4d) for P4Search's tests and local runs: its stored data.
package com.telsalix.stub.p4d;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Everything the server keeps, saved as {@code state.json} in its root folder; file contents are kept apart in
 * {@code content/<MD5>}.
 */
public class State {

	public static class User {
		String name;
		String fullName;
		String email;
		/** MD5 (upper-case hex) of the password, null when the user has none. */
		String password;
		long update;
		long access;
	}

	public static class Ticket {
		String user;
		long expires;
	}

	public static class Depot {
		String name;
		String type;
		String map;
		String desc;
		long time;
	}

	public static class Change {
		int id;
		String user;
		String client;
		long time;
		String desc;
		boolean restricted;
		/** The revisions of this change, as {@code depotFile#rev}. */
		List<String> files = new ArrayList<>();
	}

	public static class Rev {
		String depotFile;
		int rev;
		int change;
		String action;
		String type;
		long time;
		long modTime;
		long size;
		String digest;
		/** Attribute values, base64 of their bytes. */
		Map<String, String> attrs = new TreeMap<>();
	}

	Map<String, User> users = new TreeMap<>();
	Map<String, List<String>> groups = new TreeMap<>();
	Map<String, Ticket> tickets = new LinkedHashMap<>();
	/** The protections table, one line per entry, in table order. */
	List<String> protections = new ArrayList<>();
	Map<String, String> properties = new TreeMap<>();
	Map<String, String> configurables = new TreeMap<>(Map.of("trait.storagedepot.min", "0"));
	/** Installed extensions, each a map with nameSpace, extName, extRev, extUUID, extVersion. */
	List<Map<String, String>> extensions = new ArrayList<>();
	Map<String, Depot> depots = new TreeMap<>();
	/** Client specs as Perforce shows them (Client, Owner, Root, View0, ...). */
	Map<String, Map<String, String>> clients = new TreeMap<>();
	List<Change> changes = new ArrayList<>();
	/** Revisions per depot file, oldest first. */
	Map<String, List<Rev>> files = new TreeMap<>();

	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

	private transient Path root;

	static State load(Path root) throws IOException {
		Files.createDirectories(root.resolve("content"));
		final Path file = root.resolve("state.json");
		State state;
		if (Files.exists(file)) {
			try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
				state = GSON.fromJson(reader, State.class);
			}
		} else {
			state = new State();
			final Depot depot = new Depot();
			depot.name = "depot";
			depot.type = "local";
			depot.map = "depot/...";
			depot.desc = "Default depot";
			depot.time = System.currentTimeMillis() / 1000;
			state.depots.put(depot.name, depot);
		}
		state.root = root;
		state.save();
		return state;
	}

	void save() throws IOException {
		final Path tmp = root.resolve("state.json.tmp");
		try (Writer writer = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
			GSON.toJson(this, writer);
		}
		Files.move(tmp, root.resolve("state.json"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	byte[] content(Rev rev) throws IOException {
		return rev.digest == null ? new byte[0] : Files.readAllBytes(root.resolve("content").resolve(rev.digest));
	}

	void storeContent(String digest, byte[] data) throws IOException {
		final Path file = root.resolve("content").resolve(digest);
		if (!Files.exists(file)) {
			Files.write(file, data);
		}
	}
}
