// Stand-in of the depot server (Perforce-style p4d) for P4Search's tests and local runs: the commands it answers.
package com.telsalix.stub.p4d;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telsalix.p4java.mapapi.MapFlag;
import com.telsalix.p4java.mapapi.MapTable;
import com.telsalix.p4java.mapapi.MapTableT;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Runs one request against the stored {@link State} and computes its result maps.
 */
public class Commands {

	/** One request as it comes over the wire (see P4WIRE). */
	public static class Req {
		String cmd;
		List<String> args = new ArrayList<>();
		String user;
		String ticket;
		String host;
		String prog;
		String input;
		String client;
		transient String peer;
	}

	/**
	 * info always reports this fixed build string, and a fixed serverLicense of none and
	 * caseHandling of sensitive, whereas a real p4d server reports its own build, license and case
	 * setting.
	 */
	static final String VERSION = "P4D/LINUX26X86_64/2024.1/2596294 (2024/05/01)";
	private static final long TICKET_LIFE = 12 * 3600;
	private static final Set<String> OPEN = Set.of("info", "ping", "login");
	private static final SecureRandom RANDOM = new SecureRandom();

	private final State state;
	private final String address;
	private final long started = System.currentTimeMillis();

	Commands(State state, String address) {
		this.state = state;
		this.address = address;
	}

	List<Map<String, String>> run(Req r) throws P4Exception, IOException {
		if (r.args == null) {
			r.args = new ArrayList<>();
		}
		final String cmd = String.valueOf(r.cmd);
		synchronized (state) {
			if (!OPEN.contains(cmd)) {
				checkTicket(r);
				if (Protections.max(lines(r, host(r))) == 0) {
					throw P4Exception.access(5, "You don't have permission for this operation.");
				}
			}
			return switch (cmd) {
				case "info" -> info(r);
				// ping answers one fixed result without measuring anything, unlike p4d's ping,
				// which reports round-trip timings.
				case "ping" -> List.of(map("result", "pong:200"));
				case "login" -> login(r);
				case "logout" -> logout(r);
				case "license" -> license();
				case "protects" -> protects(r);
				case "protect" -> protect(r);
				case "users" -> users(r);
				case "user" -> user(r);
				case "group" -> group(r);
				case "depots" -> depots();
				case "client" -> client(r);
				case "changes" -> changes(r);
				case "change" -> change(r);
				case "describe" -> describe(r);
				case "files" -> files(r);
				case "where" -> where(r);
				case "fstat" -> fstat(r);
				case "print" -> print(r);
				case "attribute" -> attribute(r);
				case "sizes" -> sizes(r);
				case "property" -> property(r);
				case "configure" -> configure(r);
				case "extension" -> extension(r);
				case "submit" -> submit(r);
				default -> throw P4Exception.request(1, "Unknown command.  Try 'p4 help' for info.");
			};
		}
	}

	// Users, tickets and protections ////////////////////////////////

	private static String host(Req r) {
		return r.host != null && !r.host.isEmpty() ? r.host : r.peer;
	}

	private List<Protections.Line> lines(Req r, String host) throws P4Exception {
		return Protections.applying(state, r.user, host);
	}

	private MapTable readable(Req r) throws P4Exception {
		return Protections.access(lines(r, host(r)), 2);
	}

	private void needSuper(Req r) throws P4Exception {
		if (Protections.max(lines(r, host(r))) < 7) {
			throw P4Exception.access(5, "You don't have permission for this operation.");
		}
	}

	private void checkTicket(Req r) throws P4Exception {
		if (r.user == null) {
			throw P4Exception.access(7, "Perforce password (P4PASSWD) invalid or unset.");
		}
		final State.User user = state.users.get(r.user);
		if (user == null || user.password == null) {
			return;
		}
		final State.Ticket ticket = r.ticket == null ? null : state.tickets.get(r.ticket);
		if (ticket == null || !ticket.user.equals(r.user)) {
			throw P4Exception.access(7, "Perforce password (P4PASSWD) invalid or unset.");
		}
		if (ticket.expires < now()) {
			throw P4Exception.access(7, "Your session has expired, please login again.");
		}
		user.access = now();
	}

	private List<Map<String, String>> login(Req r) throws P4Exception, IOException {
		final Opts o = Opts.parse(r.args, "-h");
		final State.User user = r.user == null ? null : state.users.get(r.user);
		if (user == null || user.password == null) {
			return List.of(map("message", "'login' not necessary, no password set for this user."));
		}
		if (o.has("-s")) {
			final State.Ticket ticket = r.ticket == null ? null : state.tickets.get(r.ticket);
			if (ticket == null || !ticket.user.equals(r.user) || ticket.expires < now()) {
				throw P4Exception.access(7, "Perforce password (P4PASSWD) invalid or unset.");
			}
			final long left = (ticket.expires - now()) / 60;
			return List.of(map("message", "User " + r.user + " ticket expires in " + left / 60 + " hours "
					+ left % 60 + " minutes."));
		}
		final String password = r.input == null ? "" : new String(Base64.getDecoder().decode(r.input),
				StandardCharsets.UTF_8).strip();
		if (!md5(password.getBytes(StandardCharsets.UTF_8)).equals(user.password)) {
			throw P4Exception.access(6, "Perforce password (P4PASSWD) invalid or unset.");
		}
		final byte[] bytes = new byte[16];
		RANDOM.nextBytes(bytes);
		// The ticket records no host, and checkTicket compares only the user and the expiry, so it
		// works from any address. The -h option parsed above is never read. A real p4d binds a
		// ticket to the client's address unless login -a is used.
		final State.Ticket ticket = new State.Ticket();
		ticket.user = user.name;
		ticket.expires = now() + TICKET_LIFE;
		final String value = HexFormat.of().withUpperCase().formatHex(bytes);
		state.tickets.values().removeIf(t -> t.expires < now());
		state.tickets.put(value, ticket);
		user.access = now();
		state.save();
		return List.of(map("message", "User " + user.name + " logged in.", "ticket", value));
	}

	private List<Map<String, String>> logout(Req r) throws IOException {
		// Arguments are not parsed here, so only the ticket presented with this request is
		// dropped. p4d's logout -a instead invalidates every ticket the user holds.
		state.tickets.remove(r.ticket);
		state.save();
		return List.of(map("message", "User " + r.user + " logged out."));
	}

	private List<Map<String, String>> protects(Req r) throws P4Exception {
		final Opts o = Opts.parse(r.args, "-h");
		final List<Protections.Line> lines = lines(r, o.has("-h") ? o.get("-h") : host(r));
		if (o.has("-m")) {
			return List.of(map("permMax", Protections.mode(Protections.max(lines))));
		}
		final List<Map<String, String>> results = new ArrayList<>();
		for (Protections.Line line : lines) {
			final Map<String, String> m = map("perm", line.mode(), "host", line.host(), "line",
					String.valueOf(line.number()), "depotFile", (line.exclude() ? "-" : "") + line.path());
			m.put("user", line.name());
			if (line.group()) {
				m.put("isgroup", "");
			}
			if (line.exclude()) {
				m.put("unmap", "");
			}
			results.add(m);
		}
		return results;
	}

	private List<Map<String, String>> protect(Req r) throws P4Exception, IOException {
		final Opts o = Opts.parse(r.args, "");
		if (!o.has("-i")) {
			throw P4Exception.request(2, "Usage: protect -i");
		}
		needSuper(r);
		state.protections = Protections.parseTable(input(r));
		state.save();
		return List.of(map("message", "Protections saved."));
	}

	private List<Map<String, String>> users(Req r) {
		// -m is parsed but never applied, so every matching user comes back, whereas p4d caps the
		// list at that count. Type is always standard here, while p4d can also report service and
		// operator users.
		final Opts o = Opts.parse(r.args, "-m");
		final List<Map<String, String>> results = new ArrayList<>();
		for (State.User user : state.users.values()) {
			if (!o.operands.isEmpty() && o.operands.stream().noneMatch(p -> glob(p, user.name))) {
				continue;
			}
			results.add(map("User", user.name, "Email", nz(user.email), "FullName", nz(user.fullName),
					"Update", String.valueOf(user.update), "Access", String.valueOf(user.access),
					"Type", "standard"));
		}
		return results;
	}

	private List<Map<String, String>> user(Req r) throws P4Exception, IOException {
		final Opts o = Opts.parse(r.args, "");
		if (!o.has("-i")) {
			throw P4Exception.request(2, "Usage: user -i [-f]");
		}
		needSuper(r);
		final JsonObject spec = json(r);
		final String name = str(spec, "User");
		if (name == null || name.isEmpty() || name.contains(" ")) {
			throw P4Exception.request(2, "Missing or bad field 'User'.");
		}
		final State.User user = state.users.computeIfAbsent(name, n -> new State.User());
		user.name = name;
		if (str(spec, "FullName") != null) {
			user.fullName = str(spec, "FullName");
		}
		if (str(spec, "Email") != null) {
			user.email = str(spec, "Email");
		}
		if (str(spec, "Password") != null) {
			final String password = str(spec, "Password");
			user.password = password.isEmpty() ? null : md5(password.getBytes(StandardCharsets.UTF_8));
			state.tickets.values().removeIf(t -> t.user.equals(name));
		}
		user.update = now();
		state.save();
		return List.of(map("message", "User " + name + " saved."));
	}

	private List<Map<String, String>> group(Req r) throws P4Exception, IOException {
		final Opts o = Opts.parse(r.args, "");
		if (!o.has("-i")) {
			throw P4Exception.request(2, "Usage: group -i");
		}
		needSuper(r);
		final JsonObject spec = json(r);
		final String name = str(spec, "Group");
		if (name == null || name.isEmpty()) {
			throw P4Exception.request(2, "Missing field 'Group'.");
		}
		final List<String> users = new ArrayList<>();
		// Only the numbered Users fields are kept. Other group spec fields that p4d stores, such
		// as Owners, Subgroups and timeouts, are dropped.
		for (int i = 0; str(spec, "Users" + i) != null; i++) {
			users.add(str(spec, "Users" + i));
		}
		state.groups.put(name, users);
		state.save();
		return List.of(map("message", "Group " + name + " saved."));
	}

	private List<Map<String, String>> license() {
		final int files = (int) state.files.values().stream()
				.filter(revs -> !revs.get(revs.size() - 1).action.equals("delete")).count();
		return List.of(map("isLicensed", "no", "userCount", String.valueOf(state.users.size()),
				"userLimit", "unlimited", "clientCount", String.valueOf(state.clients.size()),
				"clientLimit", "unlimited", "fileCount", String.valueOf(files), "fileLimit", "unlimited",
				"repoCount", "0", "repoLimit", "unlimited"));
	}

	// Server, depots, clients, properties //////////////////////////

	private List<Map<String, String>> info(Req r) {
		final long up = (System.currentTimeMillis() - started) / 1000;
		return List.of(map("userName", r.user == null ? "*unknown*" : r.user, "clientName",
				r.client == null ? "*unknown*" : r.client, "clientAddress", nz(host(r)), "serverAddress", address,
				"serverDate", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z z").format(new Date()),
				"serverUptime", String.format("%02d:%02d:%02d", up / 3600, up / 60 % 60, up % 60),
				"serverVersion", VERSION, "serverLicense", "none", "caseHandling", "sensitive"));
	}

	private List<Map<String, String>> depots() {
		final List<Map<String, String>> results = new ArrayList<>();
		for (State.Depot depot : state.depots.values()) {
			results.add(map("name", depot.name, "type", depot.type, "map", depot.map, "desc", depot.desc,
					"time", String.valueOf(depot.time)));
		}
		return results;
	}

	private List<Map<String, String>> client(Req r) throws P4Exception, IOException {
		final Opts o = Opts.parse(r.args, "-t");
		final String name = o.operands.isEmpty() ? r.client : o.operands.get(0);
		if (o.has("-i")) {
			final Map<String, String> spec = new LinkedHashMap<>();
			for (Map.Entry<String, JsonElement> e : json(r).entrySet()) {
				if (!e.getValue().isJsonNull()) {
					spec.put(e.getKey(), e.getValue().getAsString());
				}
			}
			final String client = spec.get("Client");
			if (client == null || client.isEmpty()) {
				throw P4Exception.request(2, "Missing field 'Client'.");
			}
			final Map<String, String> old = state.clients.get(client);
			spec.put("Access", String.valueOf(now()));
			spec.put("Update", String.valueOf(now()));
			spec.putIfAbsent("Owner", r.user);
			state.clients.put(client, spec);
			state.save();
			// An existing client is replaced by the new spec, yet the reply says "not changed".
			// p4d answers "saved" whenever the spec actually changes.
			return List.of(map("message", "Client " + client + (old == null ? " saved." : " not changed.")));
		}
		if (name == null) {
			throw P4Exception.request(2, "Usage: client -o|-d|-i [name]");
		}
		if (o.has("-d")) {
			if (state.clients.remove(name) == null) {
				throw P4Exception.request(3, "Client '" + name + "' doesn't exist.");
			}
			state.save();
			return List.of(map("message", "Client " + name + " deleted."));
		}
		final Map<String, String> stored = state.clients.get(name);
		if (stored != null) {
			return List.of(new LinkedHashMap<>(stored));
		}
		final Map<String, String> spec = map("Client", name, "Owner", nz(r.user), "Host", "", "Description",
				"Created by " + r.user + ".\n", "Root", "", "Options",
				"noallwrite noclobber nocompress unlocked nomodtime normdir", "SubmitOptions", "submitunchanged",
				"LineEnd", "local");
		int i = 0;
		for (State.Depot depot : state.depots.values()) {
			spec.put("View" + i++, "//" + depot.name + "/... //" + name + "/" + depot.name + "/...");
		}
		return List.of(spec);
	}

	private List<Map<String, String>> property(Req r) throws P4Exception, IOException {
		final Opts o = Opts.parse(r.args, "-n -v -s -u -g");
		final String name = o.get("-n");
		if (o.has("-a") || o.has("-d")) {
			needSuper(r);
			if (name == null || (o.has("-a") && o.get("-v") == null)) {
				throw P4Exception.request(2, "Usage: property -a -n name -v value | -d -n name");
			}
			if (o.has("-a")) {
				state.properties.put(name, o.get("-v"));
			} else if (state.properties.remove(name) == null) {
				throw P4Exception.request(3, "No such property '" + name + "'.");
			}
			state.save();
			return List.of(map("message", "Property " + name + (o.has("-a") ? " saved." : " deleted.")));
		}
		final List<Map<String, String>> results = new ArrayList<>();
		for (Map.Entry<String, String> e : state.properties.entrySet()) {
			if (name == null || glob(name, e.getKey())) {
				results.add(map("name", e.getKey(), "value", e.getValue()));
			}
		}
		return results;
	}

	private List<Map<String, String>> configure(Req r) throws P4Exception {
		final Opts o = Opts.parse(r.args, "");
		if (o.operands.isEmpty() || !o.operands.get(0).equals("show")) {
			throw P4Exception.request(2, "Usage: configure show [name]");
		}
		final List<Map<String, String>> results = new ArrayList<>();
		for (Map.Entry<String, String> e : state.configurables.entrySet()) {
			if (o.operands.size() < 2 || o.operands.get(1).equals(e.getKey())) {
				results.add(map("Type", "configure", "Name", e.getKey(), "Value", e.getValue()));
			}
		}
		return results;
	}

	private List<Map<String, String>> extension(Req r) throws P4Exception, IOException {
		if (Opts.parse(r.args, "--type").has("--install")) {
			// the extension as 'extension --install <package> -y' leaves it, its package fields given as a spec
			needSuper(r);
			final JsonObject spec = json(r);
			final String name = str(spec, "ExtName");
			final String version = str(spec, "ExtVersion");
			if (name == null || name.isEmpty() || version == null || version.isEmpty()) {
				throw P4Exception.request(2, "Missing field 'ExtName' or 'ExtVersion'.");
			}
			final String nameSpace = str(spec, "ExtNameSpace");
			state.extensions.removeIf(e -> name.equals(e.get("extName")) && Objects.equals(nameSpace, e.get("nameSpace")));
			state.extensions.add(map("nameSpace", nameSpace, "extName", name, "extRev", str(spec, "ExtRev"),
					"extUUID", UUID.randomUUID().toString().toUpperCase(), "extVersion", version));
			state.save();
			return List.of(map("message", "Extension '" + nameSpace + "::" + name + "' version '" + version
					+ "' installed successfully."));
		}
		if (state.extensions.isEmpty()) {
			throw P4Exception.request(7116, "No extensions installed.");
		}
		final List<Map<String, String>> results = new ArrayList<>();
		for (Map<String, String> extension : state.extensions) {
			results.add(new LinkedHashMap<>(extension));
		}
		return results;
	}

	// Changes /////////////////////////////////////////////////////

	private State.Change changeOf(String number) throws P4Exception {
		final int id;
		try {
			id = Integer.parseInt(number);
		} catch (NumberFormatException e) {
			throw P4Exception.request(2, "Invalid changelist number '" + number + "'.");
		}
		if (id < 1 || id > state.changes.size()) {
			throw P4Exception.request(3, "Change " + id + " unknown.");
		}
		return state.changes.get(id - 1);
	}

	/** The revisions of a change the user can read. */
	private List<State.Rev> revisions(State.Change change, MapTable read) {
		final List<State.Rev> revs = new ArrayList<>();
		for (String file : change.files) {
			final int hash = file.lastIndexOf('#');
			final State.Rev rev = state.files.get(file.substring(0, hash)).get(Integer.parseInt(file.substring(hash + 1)) - 1);
			if (Protections.allows(read, rev.depotFile)) {
				revs.add(rev);
			}
		}
		return revs;
	}

	private List<State.Rev> visible(State.Change change, MapTable read) throws P4Exception {
		final List<State.Rev> revs = revisions(change, read);
		if (revs.isEmpty() && change.restricted) {
			throw P4Exception.access(5, "You don't have permission for this operation.");
		}
		return revs;
	}

	/** The common folder of the files: {@code folder/*} when they share one folder, else {@code folder/...}. */
	private static String path(List<State.Rev> revs) {
		if (revs.isEmpty()) {
			return "//...";
		}
		String common = null;
		boolean flat = true;
		for (State.Rev rev : revs) {
			final String dir = rev.depotFile.substring(0, rev.depotFile.lastIndexOf('/'));
			if (common == null) {
				common = dir;
			} else if (!common.equals(dir)) {
				flat = false;
				while (!(dir + "/").startsWith(common + "/")) {
					common = common.substring(0, common.lastIndexOf('/'));
				}
			}
		}
		return common + (flat ? "/*" : "/...");
	}

	private Map<String, String> summary(State.Change change, List<State.Rev> revs, boolean longDesc) {
		return map("change", String.valueOf(change.id), "time", String.valueOf(change.time), "user", change.user,
				"client", change.client, "desc", longDesc || change.desc.length() <= 31 ? change.desc
						: change.desc.substring(0, 31), "status", "submitted", "changeType",
				change.restricted ? "restricted" : "public", "path", path(revs));
	}

	private List<Map<String, String>> changes(Req r) throws P4Exception {
		final Opts o = Opts.parse(r.args, "-u -e -m -s -c");
		final MapTable read = readable(r);
		final TreeSet<Integer> ids = new TreeSet<>();
		if (o.operands.isEmpty()) {
			state.changes.forEach(c -> ids.add(c.id));
		}
		for (String spec : o.operands) {
			final Map<String, List<State.Rev>> files = resolve(r, spec, read);
			if (files != null) {
				files.values().forEach(revs -> revs.forEach(rev -> ids.add(rev.change)));
			}
		}
		final int max = o.has("-m") ? number(o.get("-m")) : Integer.MAX_VALUE;
		final int from = o.has("-e") ? number(o.get("-e")) : 0;
		final List<Map<String, String>> results = new ArrayList<>();
		for (int id : ids.descendingSet()) {
			final State.Change change = state.changes.get(id - 1);
			final List<State.Rev> revs = revisions(change, read);
			if (results.size() >= max || id < from || revs.isEmpty()
					|| (o.has("-u") && !o.get("-u").equals(change.user))
					|| (o.has("-c") && !o.get("-c").equals(change.client))
					|| (o.has("-s") && !o.get("-s").equals("submitted"))) {
				continue;
			}
			final Map<String, String> m = summary(change, revs, o.has("-l"));
			if (o.has("-L") && change.desc.length() > 250) {
				m.put("desc", change.desc.substring(0, 250));
			}
			results.add(m);
		}
		return results;
	}

	private List<Map<String, String>> change(Req r) throws P4Exception {
		final Opts o = Opts.parse(r.args, "");
		if (!o.has("-o") || o.operands.size() != 1) {
			throw P4Exception.request(2, "Usage: change -o changelist#");
		}
		final State.Change change = changeOf(o.operands.get(0));
		visible(change, readable(r));
		return List.of(map("Change", String.valueOf(change.id), "Date",
				new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(change.time * 1000)), "Client",
				change.client, "User", change.user, "Status", "submitted", "Description", change.desc, "Type",
				change.restricted ? "restricted" : "public"));
	}

	private List<Map<String, String>> describe(Req r) throws P4Exception {
		final Opts o = Opts.parse(r.args, "-d");
		if (o.operands.isEmpty()) {
			throw P4Exception.request(2, "Usage: describe [-s] changelist#");
		}
		final MapTable read = readable(r);
		final List<Map<String, String>> results = new ArrayList<>();
		for (String number : o.operands) {
			final State.Change change = changeOf(number);
			final List<State.Rev> revs = visible(change, read);
			// The result lists the files only and never carries diff text, with or without -s. The
			// -d diff option is parsed and ignored, whereas p4d's describe without -s includes the
			// diffs.
			final Map<String, String> m = summary(change, revs, true);
			for (int i = 0; i < revs.size(); i++) {
				final State.Rev rev = revs.get(i);
				m.put("depotFile" + i, rev.depotFile);
				m.put("action" + i, rev.action);
				m.put("type" + i, rev.type);
				m.put("rev" + i, String.valueOf(rev.rev));
				m.put("fileSize" + i, String.valueOf(rev.size));
				if (rev.digest != null) {
					m.put("digest" + i, rev.digest);
				}
			}
			results.add(m);
		}
		return results;
	}

	// Files ///////////////////////////////////////////////////////

	/** A revision range: revisions (or changes, when byChange) from lo to hi. */
	private record Range(boolean byChange, long lo, long hi) {

		boolean holds(State.Rev rev) {
			final long value = byChange ? rev.change : rev.rev;
			return value >= lo && value <= hi;
		}
	}

	private Range range(String revSpec) throws P4Exception {
		if (revSpec.isEmpty()) {
			return new Range(false, 1, Long.MAX_VALUE);
		}
		final boolean byChange = revSpec.charAt(0) == '@';
		String body = revSpec.substring(1);
		if (body.startsWith("=")) {
			final long value = bound(byChange, body.substring(1), false);
			return new Range(byChange, value, value);
		}
		final int comma = body.indexOf(',');
		if (comma < 0) {
			return new Range(byChange, byChange ? 0 : 1, bound(byChange, body, false));
		}
		return new Range(byChange, bound(byChange, body.substring(0, comma), true),
				bound(byChange, body.substring(comma + 1).replaceFirst("^[@#]", ""), false));
	}

	/** One end of a range: a number, head/have/now/none, or (for changes) a date. */
	private long bound(boolean byChange, String text, boolean low) throws P4Exception {
		if (text.matches("\\d+")) {
			return Long.parseLong(text);
		}
		switch (text) {
			// #have resolves like #head here, since no have list is kept per client. In p4d, #have
			// names the revision synced to the client.
			case "head", "have", "now":
				return Long.MAX_VALUE;
			case "none":
				return 0;
			default:
				break;
		}
		if (byChange) {
			for (String pattern : new String[]{"yyyy/MM/dd:HH:mm:ss", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd"}) {
				final SimpleDateFormat format = new SimpleDateFormat(pattern);
				format.setLenient(false);
				try {
					final long time = format.parse(text).getTime() / 1000;
					long last = 0;
					for (State.Change change : state.changes) {
						if (low ? change.time < time : change.time <= time) {
							last = change.id;
						}
					}
					return low ? last + 1 : last;
				} catch (ParseException e) {
					// try the next form
				}
			}
		}
		throw P4Exception.request(2, "Invalid changelist/client/label/date '" + (byChange ? "@" : "#") + text + "'.");
	}

	/**
	 * The readable depot files a file spec names, each with its revisions in the spec's range (oldest first);
	 * null when no readable file matches the path.
	 */
	private Map<String, List<State.Rev>> resolve(Req r, String spec, MapTable read) throws P4Exception {
		int cut = spec.length();
		for (int i = 0; i < spec.length(); i++) {
			if (spec.charAt(i) == '#' || spec.charAt(i) == '@') {
				cut = i;
				break;
			}
		}
		final String path = depotPath(r, spec.substring(0, cut));
		if (path == null) {
			return null;
		}
		final Range range = range(spec.substring(cut));
		final Map<String, List<State.Rev>> found = new TreeMap<>();
		boolean matched = false;
		final MapTable pattern = new MapTable();
		pattern.insert(path, path, MapFlag.MfMap);
		final boolean wild = path.contains("*") || path.contains("...");
		for (Map.Entry<String, List<State.Rev>> e : wild ? state.files.entrySet()
				: state.files.containsKey(path) ? Map.of(path, state.files.get(path)).entrySet()
				: Map.<String, List<State.Rev>>of().entrySet()) {
			if ((wild && pattern.check(MapTableT.LHS, e.getKey()) == null) || !Protections.allows(read, e.getKey())) {
				continue;
			}
			matched = true;
			final List<State.Rev> revs = e.getValue().stream().filter(range::holds).toList();
			if (!revs.isEmpty()) {
				found.put(e.getKey(), revs);
			}
		}
		return matched ? found : null;
	}

	private static Map<String, String> noFiles(String spec, Map<String, List<State.Rev>> found) {
		final String reason = found == null ? "no such file(s)."
				: spec.contains("@") ? "no file(s) at that changelist number." : "no file(s) at that revision.";
		return map("p4error", spec + " - " + reason, "p4errorCode", "4");
	}

	/**
	 * The depot path of a depot path, a client path ({@code //client/...}) or a local path under a client's root;
	 * null when the path is not in a client's view.
	 */
	private String depotPath(Req r, String path) {
		String clientName = null;
		String clientPath = null;
		if (path.startsWith("//")) {
			final String first = path.substring(2).split("/", 2)[0];
			if (state.depots.containsKey(first) || !state.clients.containsKey(first)) {
				return path;
			}
			clientName = first;
			clientPath = path;
		} else {
			final String local = path.replace('\\', '/');
			for (Map.Entry<String, Map<String, String>> e : state.clients.entrySet()) {
				final String root = nz(e.getValue().get("Root")).replace('\\', '/').replaceAll("/$", "");
				if (!root.isEmpty() && local.startsWith(root + "/")
						&& (clientName == null || e.getKey().equals(r.client))) {
					clientName = e.getKey();
					clientPath = "//" + clientName + local.substring(root.length());
				}
			}
			if (clientName == null) {
				return null;
			}
		}
		final Map<String, String> client = state.clients.get(clientName);
		final List<String> view = new ArrayList<>();
		for (int i = 0; client.containsKey("View" + i); i++) {
			view.add(client.get("View" + i));
		}
		for (int i = view.size() - 1; i >= 0; i--) {
			final List<String> halves = words(view.get(i));
			final Matcher m = Pattern.compile(wildRegex(halves.get(halves.size() - 1))).matcher(clientPath);
			if (halves.size() == 2 && m.matches()) {
				if (halves.get(0).startsWith("-")) {
					break;
				}
				final StringBuilder out = new StringBuilder();
				final Matcher w = Pattern.compile("\\.\\.\\.|\\*|%%\\d").matcher(halves.get(0).replaceFirst("^\\+", ""));
				int group = 0;
				while (w.find()) {
					w.appendReplacement(out, Matcher.quoteReplacement(m.group(++group)));
				}
				w.appendTail(out);
				return out.toString();
			}
		}
		return null;
	}

	private static String wildRegex(String pattern) {
		final StringBuilder regex = new StringBuilder();
		final Matcher w = Pattern.compile("\\.\\.\\.|\\*|%%\\d").matcher(pattern);
		int last = 0;
		while (w.find()) {
			regex.append(Pattern.quote(pattern.substring(last, w.start())));
			regex.append(w.group().equals("...") ? "(.*)" : "([^/]*)");
			last = w.end();
		}
		return regex.append(Pattern.quote(pattern.substring(last))).toString();
	}

	private static Map<String, String> fileMap(State.Rev rev) {
		return map("depotFile", rev.depotFile, "rev", String.valueOf(rev.rev), "change", String.valueOf(rev.change),
				"action", rev.action, "type", rev.type, "time", String.valueOf(rev.time));
	}

	private List<Map<String, String>> files(Req r) throws P4Exception {
		// -m is parsed but unused, so every match is listed, unlike p4d's files -m, which limits
		// the number of results.
		final Opts o = Opts.parse(r.args, "-m");
		final MapTable read = readable(r);
		final List<Map<String, String>> results = new ArrayList<>();
		for (String spec : o.operands) {
			final Map<String, List<State.Rev>> found = resolve(r, spec, read);
			if (found == null || found.isEmpty()) {
				results.add(noFiles(spec, found));
				continue;
			}
			for (List<State.Rev> revs : found.values()) {
				if (o.has("-a")) {
					for (int i = revs.size() - 1; i >= 0; i--) {
						results.add(fileMap(revs.get(i)));
					}
				} else {
					results.add(fileMap(revs.get(revs.size() - 1)));
				}
			}
		}
		return results;
	}

	private List<Map<String, String>> where(Req r) {
		final List<Map<String, String>> results = new ArrayList<>();
		for (String path : r.args) {
			final String depotFile = depotPath(r, path);
			results.add(depotFile == null ? map("p4error", path + " - file(s) not in client view.", "p4errorCode", "4")
					: map("depotFile", depotFile, "path", path));
		}
		return results;
	}

	private List<Map<String, String>> fstat(Req r) throws P4Exception {
		// Only -O and -A affect the result. -T field selection, -F filters, -m limits and -e
		// change filters are parsed and ignored, whereas p4d applies all of them.
		final Opts o = Opts.parse(r.args, "-O -A -T -F -m -e");
		final boolean sizes = o.all("-O").stream().anyMatch(v -> v.contains("l"));
		final boolean attrs = o.all("-O").stream().anyMatch(v -> v.contains("a"));
		final List<String> patterns = new ArrayList<>();
		o.all("-A").forEach(a -> patterns.addAll(Arrays.asList(a.split(","))));
		final MapTable read = readable(r);
		final List<Map<String, String>> results = new ArrayList<>();
		for (String spec : o.operands) {
			final Map<String, List<State.Rev>> found = resolve(r, spec, read);
			if (found == null || found.isEmpty()) {
				results.add(noFiles(spec, found));
				continue;
			}
			for (List<State.Rev> revs : found.values()) {
				final State.Rev rev = revs.get(revs.size() - 1);
				final Map<String, String> m = map("depotFile", rev.depotFile, "headAction", rev.action, "headType",
						rev.type, "headTime", String.valueOf(rev.time), "headRev", String.valueOf(rev.rev),
						"headChange", String.valueOf(rev.change), "headModTime", String.valueOf(rev.modTime));
				if (sizes && rev.digest != null) {
					m.put("fileSize", String.valueOf(rev.size));
					m.put("digest", rev.digest);
				}
				if (attrs) {
					for (Map.Entry<String, String> a : rev.attrs.entrySet()) {
						if (patterns.isEmpty() || patterns.stream().anyMatch(p -> glob(p, a.getKey()))) {
							m.put("attr-" + a.getKey(), a.getValue());
						}
					}
				}
				results.add(m);
			}
		}
		return results;
	}

	private List<Map<String, String>> print(Req r) throws P4Exception, IOException {
		// -m, -o and -U are parsed but unused. Output is never written to a local file and never
		// limited to a count, unlike p4d's print.
		final Opts o = Opts.parse(r.args, "-T -m -o -U --offset --size");
		final MapTable read = readable(r);
		final String attr = o.get("-T");
		final long offset = o.has("--offset") ? number(o.get("--offset")) : 0;
		final long size = o.has("--size") ? number(o.get("--size")) : Long.MAX_VALUE;
		final List<Map<String, String>> results = new ArrayList<>();
		for (String spec : o.operands) {
			final Map<String, List<State.Rev>> found = resolve(r, spec, read);
			if (found == null || found.isEmpty()) {
				results.add(noFiles(spec, found));
				continue;
			}
			for (List<State.Rev> all : found.values()) {
				for (int i = all.size() - 1; i >= (o.has("-a") ? 0 : all.size() - 1); i--) {
					final State.Rev rev = all.get(i);
					if (rev.action.equals("delete")) {
						continue;
					}
					final byte[] data;
					if (attr != null) {
						if (!rev.attrs.containsKey(attr)) {
							results.add(map("p4error", rev.depotFile + "#" + rev.rev + " - no such attribute '"
									+ attr + "'.", "p4errorCode", "4"));
							continue;
						}
						data = Base64.getDecoder().decode(rev.attrs.get(attr));
					} else {
						data = state.content(rev);
					}
					final int from = (int) Math.min(offset, data.length);
					final int to = (int) Math.min(data.length, from + Math.min(size, Integer.MAX_VALUE));
					final Map<String, String> m = fileMap(rev);
					m.remove("time");
					m.put("fileSize", String.valueOf(data.length));
					m.put("data", Base64.getEncoder().encodeToString(Arrays.copyOfRange(data, from, to)));
					results.add(m);
				}
			}
		}
		return results;
	}

	private List<Map<String, String>> attribute(Req r) throws P4Exception, IOException {
		final Opts o = Opts.parse(r.args, "-n -v -T");
		final List<String[]> pairs = new ArrayList<>();
		for (String[] option : o.ordered) {
			if (option[0].equals("-n")) {
				pairs.add(new String[]{option[1], null});
			} else if (option[0].equals("-v") && !pairs.isEmpty()) {
				pairs.get(pairs.size() - 1)[1] = option[1];
			}
		}
		if (pairs.isEmpty() || o.operands.isEmpty() || (o.has("-i") && pairs.size() != 1)) {
			throw P4Exception.request(2, "Usage: attribute -f [-e -p] -n name [-v value | -i] files...");
		}
		final MapTable read = readable(r);
		final MapTable admin = Protections.access(lines(r, host(r)), 6);
		final List<Map<String, String>> results = new ArrayList<>();
		for (String spec : o.operands) {
			final Map<String, List<State.Rev>> found = resolve(r, spec, read);
			if (found == null || found.isEmpty()) {
				results.add(noFiles(spec, found));
				continue;
			}
			for (List<State.Rev> revs : found.values()) {
				final State.Rev rev = revs.get(revs.size() - 1);
				if (!o.has("-f")) {
					results.add(map("p4error", rev.depotFile + " - file(s) not opened on this client.", "p4errorCode", "4"));
					continue;
				}
				if (!Protections.allows(admin, rev.depotFile)) {
					results.add(map("p4error", rev.depotFile + " - no permission to set attributes.", "p4errorCode", "5"));
					continue;
				}
				for (String[] pair : pairs) {
					final byte[] value = o.has("-i") ? Base64.getDecoder().decode(nz(r.input))
							: pair[1] == null ? null
							: o.has("-e") ? HexFormat.of().parseHex(pair[1]) : pair[1].getBytes(StandardCharsets.UTF_8);
					if (value == null) {
						rev.attrs.remove(pair[0]);
					} else {
						rev.attrs.put(pair[0], Base64.getEncoder().encodeToString(value));
					}
					results.add(map("depotFile", rev.depotFile, "rev", String.valueOf(rev.rev), "attr", pair[0],
							"status", value == null ? "cleared" : "set"));
				}
			}
		}
		state.save();
		return results;
	}

	private List<Map<String, String>> sizes(Req r) throws P4Exception {
		// -m and -b are parsed but ignored, so there is no result limit and no block-size
		// rounding, both of which p4d's sizes applies.
		final Opts o = Opts.parse(r.args, "-m -b");
		final MapTable read = readable(r);
		final List<Map<String, String>> results = new ArrayList<>();
		for (String spec : o.operands) {
			final Map<String, List<State.Rev>> found = resolve(r, spec, read);
			if (found == null || found.isEmpty()) {
				results.add(noFiles(spec, found));
				continue;
			}
			long count = 0;
			long total = 0;
			for (List<State.Rev> all : found.values()) {
				for (State.Rev rev : o.has("-a") ? all : List.of(all.get(all.size() - 1))) {
					if (rev.action.equals("delete")) {
						continue;
					}
					count++;
					total += rev.size;
					if (!o.has("-s")) {
						results.add(map("depotFile", rev.depotFile, "rev", String.valueOf(rev.rev), "change",
								String.valueOf(rev.change), "fileSize", String.valueOf(rev.size)));
					}
				}
			}
			if (o.has("-s")) {
				results.add(map("path", spec, "fileCount", String.valueOf(count), "fileSize", String.valueOf(total)));
			}
		}
		return results;
	}

	// Loading data (the administrator's command line) ///////////////

	/**
	 * {@code submit -i}: submits a folder's files as one change. Input: {@code User}, {@code Client},
	 * {@code Description}, {@code Type} (public|restricted), {@code Root} (a depot folder) and {@code Files}
	 * (a list of {@code path}, {@code data} base64, {@code modTime}); files under Root missing from Files are
	 * deleted. Answers {@code change}.
	 */
	private List<Map<String, String>> submit(Req r) throws P4Exception, IOException {
		// Unlike p4d's submit, which sends files opened on a client, this takes whole file
		// contents in the spec and needs no workspace or opened files.
		final Opts o = Opts.parse(r.args, "");
		if (!o.has("-i")) {
			throw P4Exception.request(2, "Usage: submit -i");
		}
		needSuper(r);
		final JsonObject spec = json(r);
		final String root = nz(str(spec, "Root")).replaceAll("/+$", "");
		final String user = str(spec, "User");
		if (!root.matches("//[^/.*@#%]+(/.*)?") || user == null || !spec.has("Files")) {
			throw P4Exception.request(2, "Missing or bad fields: User, Root (//depot/...), Files.");
		}
		final long time = now();
		final State.Change change = new State.Change();
		change.id = state.changes.size() + 1;
		change.user = user;
		change.client = str(spec, "Client") == null ? user + "-import" : str(spec, "Client");
		change.desc = nz(str(spec, "Description"));
		change.restricted = "restricted".equals(str(spec, "Type"));
		final List<State.Rev> revs = new ArrayList<>();
		final Set<String> present = new TreeSet<>();
		for (JsonElement element : spec.getAsJsonArray("Files")) {
			final JsonObject file = element.getAsJsonObject();
			final String depotFile = root + "/" + encode(str(file, "path"));
			present.add(depotFile);
			final byte[] data = Base64.getDecoder().decode(nz(str(file, "data")));
			final String digest = md5(data);
			final List<State.Rev> old = state.files.get(depotFile);
			final State.Rev head = old == null ? null : old.get(old.size() - 1);
			final boolean deleted = head == null || head.action.equals("delete");
			if (!deleted && digest.equals(head.digest)) {
				continue;
			}
			state.storeContent(digest, data);
			final State.Rev rev = new State.Rev();
			rev.depotFile = depotFile;
			rev.action = head == null ? "add" : deleted ? "add" : "edit";
			rev.type = binary(data) ? "binary" : "text";
			rev.size = data.length;
			rev.digest = digest;
			rev.modTime = file.has("modTime") ? file.get("modTime").getAsLong() : time;
			revs.add(rev);
		}
		for (Map.Entry<String, List<State.Rev>> e : state.files.entrySet()) {
			final State.Rev head = e.getValue().get(e.getValue().size() - 1);
			if (e.getKey().startsWith(root + "/") && !present.contains(e.getKey()) && !head.action.equals("delete")) {
				final State.Rev rev = new State.Rev();
				rev.depotFile = e.getKey();
				rev.action = "delete";
				rev.type = head.type;
				revs.add(rev);
			}
		}
		if (revs.isEmpty()) {
			throw P4Exception.request(2, "No files to submit.");
		}
		final String depot = root.substring(2).split("/")[0];
		if (!state.depots.containsKey(depot)) {
			final State.Depot d = new State.Depot();
			d.name = depot;
			d.type = "local";
			d.map = depot + "/...";
			d.desc = "Created by " + r.user + ".";
			d.time = time;
			state.depots.put(depot, d);
		}
		for (State.Rev rev : revs) {
			final List<State.Rev> history = state.files.computeIfAbsent(rev.depotFile, f -> new ArrayList<>());
			rev.rev = history.size() + 1;
			rev.change = change.id;
			rev.time = time;
			if (rev.modTime == 0) {
				rev.modTime = time;
			}
			history.add(rev);
			change.files.add(rev.depotFile + "#" + rev.rev);
		}
		change.time = time;
		state.changes.add(change);
		state.save();
		return List.of(map("change", String.valueOf(change.id), "message", "Change " + change.id + " submitted."));
	}

	// Helpers //////////////////////////////////////////////////////

	/** Options and operands of a command; {@code valued} names the options that take a value. */
	static class Opts {
		final List<String[]> ordered = new ArrayList<>();
		final List<String> operands = new ArrayList<>();

		static Opts parse(List<String> args, String valued) {
			final Set<String> withValue = Set.of(valued.split(" "));
			final Opts o = new Opts();
			for (int i = 0; i < args.size(); i++) {
				final String a = args.get(i);
				if (!o.operands.isEmpty() || !a.startsWith("-") || a.length() < 2) {
					o.operands.add(a);
				} else if (a.startsWith("--")) {
					final int eq = a.indexOf('=');
					if (eq > 0) {
						o.ordered.add(new String[]{a.substring(0, eq), a.substring(eq + 1)});
					} else {
						o.ordered.add(new String[]{a, withValue.contains(a) && i + 1 < args.size() ? args.get(++i) : ""});
					}
				} else if (withValue.contains(a.substring(0, 2))) {
					o.ordered.add(new String[]{a.substring(0, 2),
							a.length() > 2 ? a.substring(2) : i + 1 < args.size() ? args.get(++i) : ""});
				} else {
					for (char c : a.substring(1).toCharArray()) {
						o.ordered.add(new String[]{"-" + c, ""});
					}
				}
			}
			return o;
		}

		boolean has(String option) {
			return ordered.stream().anyMatch(p -> p[0].equals(option));
		}

		String get(String option) {
			String value = null;
			for (String[] p : ordered) {
				value = p[0].equals(option) ? p[1] : value;
			}
			return value;
		}

		List<String> all(String option) {
			return ordered.stream().filter(p -> p[0].equals(option)).map(p -> p[1]).toList();
		}
	}

	/** Splits a line into words; double quotes keep spaces. */
	static List<String> words(String line) {
		final List<String> words = new ArrayList<>();
		final Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
		while (m.find()) {
			words.add(m.group(1) != null ? m.group(1) : m.group(2));
		}
		return words;
	}

	/** Whether a name matches a pattern where {@code *} stands for any characters. */
	static boolean glob(String pattern, String name) {
		return name != null
				&& name.matches(Arrays.stream(pattern.split("\\*", -1)).map(Pattern::quote).collect(Collectors.joining(".*")));
	}

	static Map<String, String> map(String... pairs) {
		final Map<String, String> m = new LinkedHashMap<>();
		for (int i = 0; i < pairs.length; i += 2) {
			m.put(pairs[i], pairs[i + 1]);
		}
		return m;
	}

	static String md5(byte[] data) {
		try {
			return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("MD5").digest(data));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Text unless the data holds a NUL byte or is not UTF-8. */
	private static boolean binary(byte[] data) {
		for (byte b : data) {
			if (b == 0) {
				return true;
			}
		}
		try {
			StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data));
			return false;
		} catch (CharacterCodingException e) {
			return true;
		}
	}

	/** Perforce's escapes for the characters it reserves in file names. */
	private static String encode(String path) {
		return path.replace("%", "%25").replace("@", "%40").replace("#", "%23").replace("*", "%2A");
	}

	private static String input(Req r) {
		return r.input == null ? "" : new String(Base64.getDecoder().decode(r.input), StandardCharsets.UTF_8);
	}

	private static JsonObject json(Req r) throws P4Exception {
		try {
			return JsonParser.parseString(input(r)).getAsJsonObject();
		} catch (RuntimeException e) {
			throw P4Exception.request(2, "Bad spec input: " + e.getMessage());
		}
	}

	private static String str(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
	}

	private static int number(String text) throws P4Exception {
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			throw P4Exception.request(2, "Bad number '" + text + "'.");
		}
	}

	private static String nz(String text) {
		return text == null ? "" : text;
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}
}
