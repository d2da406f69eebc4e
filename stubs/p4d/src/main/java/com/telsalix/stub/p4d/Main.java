// Stand-in of the depot server (Perforce-style p4d) for P4Search's tests and local runs: its command line.
package com.telsalix.stub.p4d;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Starts the server, or loads data into a running one over the wire, as an administrator would.
 */
public class Main {

	private static final String USAGE = """
			Stand-in depot server (Perforce-style) for P4Search's tests and local runs.

			Start the server (binds localhost only; state kept in DIR, default ./p4root):
			  java -jar stubs/p4d/target/p4d.jar serve [--port 1666] [--root DIR]

			Load data into the running server, as USER (logging in first when a password is given):
			  java -jar stubs/p4d/target/p4d.jar [-p localhost:1666] [-u USER] [-P PASSWORD] COMMAND ...
			    user --name NAME [--password PW] [--full-name "Full Name"] [--email EMAIL]
			        add or update a user (an empty --password removes the password)
			    group --name GROUP --users a,b,...
			        set a group's members (for 'group' lines of the protections table)
			    protect --file TABLE
			        set the protections table; one line per entry, in order, later lines win:
			          super user admin * //...
			          write user * * //...
			          read user bruno 127.0.0.1 //depot/...
			          read group dev * -//depot/secret/...      (leading - : exclusion)
			        modes list|read|open|write|admin|super (=mode for that right only); host * , an address
			        with * wildcards or a CIDR block. While the table is empty every user has super access.
			    property --name NAME --value VALUE
			        set a property (e.g. P4.Swarm.URL)
			    submit --user USER --description TEXT --folder DIR --depot-path //depot/path
			           [--client NAME] [--restricted]
			        submit the folder's files under the depot path as one change by USER: new files are
			        added, changed ones edited, files under the depot path missing from DIR deleted;
			        prints the new change number
			    extension --name NAME --version VERSION [--namespace NAMESPACE] [--rev REV]
			        register a server extension as 'p4 extension --install <package> -y' leaves it, e.g.
			        --name helix-core-search-indexer --version 2025.2.123 (namespace Perforce and revision 1
			        by default, a UUID made up); it replaces an extension of that name and namespace
			The user, group, protect, property, submit and extension commands need super access.
			""";

	public static void main(String[] args) throws IOException {
		final Map<String, String> opts = new HashMap<>();
		final List<String> words = new ArrayList<>();
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--restricted") || args[i].equals("--help")) {
				opts.put(args[i], "");
			} else if (args[i].matches("-[puP]|--[a-z-]+")) {
				if (i + 1 >= args.length) {
					fail("missing value for " + args[i]);
				}
				opts.put(args[i], args[++i]);
			} else {
				words.add(args[i]);
			}
		}
		if (words.size() != 1 || opts.containsKey("--help")) {
			System.out.print(USAGE);
			System.exit(words.isEmpty() ? 0 : 2);
		}
		final String command = words.get(0);
		if (command.equals("serve")) {
			// Starts the server from the --port and --root options, whereas the real p4d takes its
			// port and root as -p and -r and has no serve command.
			Server.serve(Integer.parseInt(opts.getOrDefault("--port", "1666")), Path.of(opts.getOrDefault("--root", "p4root")));
			return;
		}
		if (!List.of("user", "group", "protect", "property", "submit", "extension").contains(command)) {
			fail("unknown command " + command + "\n\n" + USAGE);
		}
		try (Server.Wire wire = new Server.Wire(opts.getOrDefault("-p", "localhost:1666"),
				opts.getOrDefault("-u", System.getProperty("user.name")))) {
			if (opts.containsKey("-P")) {
				// The password travels as an argument of login here, whereas a real p4 login reads
				// it from standard input.
				wire.ticket = wire.run("login", opts.get("-P")).get(0).get("ticket");
			}
			final JsonObject spec = new JsonObject();
			switch (command) {
				case "user" -> {
					spec.addProperty("User", need(opts, "--name"));
					spec.addProperty("Password", opts.get("--password"));
					spec.addProperty("FullName", opts.get("--full-name"));
					spec.addProperty("Email", opts.get("--email"));
					print(wire.run("user", spec.toString(), "-i", "-f"));
				}
				case "group" -> {
					spec.addProperty("Group", need(opts, "--name"));
					int i = 0;
					for (String user : need(opts, "--users").split(",")) {
						spec.addProperty("Users" + i++, user.trim());
					}
					print(wire.run("group", spec.toString(), "-i"));
				}
				case "protect" -> print(wire.run("protect", Files.readString(Path.of(need(opts, "--file"))), "-i"));
				case "property" -> print(wire.run("property", null, "-a", "-n", need(opts, "--name"), "-v",
						need(opts, "--value")));
				// Submits a local folder straight under a depot path for whichever user is named,
				// with no client workspace and no opened files, unlike a real p4 submit.
				case "submit" -> System.out.println(wire.run("submit", submitSpec(opts), "-i").get(0).get("change"));
				case "extension" -> {
					spec.addProperty("ExtName", need(opts, "--name"));
					spec.addProperty("ExtVersion", need(opts, "--version"));
					spec.addProperty("ExtNameSpace", opts.getOrDefault("--namespace", "Perforce"));
					spec.addProperty("ExtRev", opts.getOrDefault("--rev", "1"));
					// Registers the extension from its name, version, namespace and revision
					// alone, while a real p4 extension --install needs an extension package file.
					print(wire.run("extension", spec.toString(), "--install", "-y"));
				}
				default -> throw new IllegalStateException(command);
			}
		} catch (IOException e) {
			fail(e.getMessage());
		}
	}

	private static String submitSpec(Map<String, String> opts) throws IOException {
		final Path folder = Path.of(need(opts, "--folder"));
		final JsonObject spec = new JsonObject();
		spec.addProperty("User", need(opts, "--user"));
		spec.addProperty("Description", need(opts, "--description"));
		spec.addProperty("Root", need(opts, "--depot-path"));
		spec.addProperty("Client", opts.get("--client"));
		spec.addProperty("Type", opts.containsKey("--restricted") ? "restricted" : "public");
		final JsonArray files = new JsonArray();
		try (Stream<Path> walk = Files.walk(folder)) {
			for (Path file : walk.filter(Files::isRegularFile).sorted().toList()) {
				final JsonObject entry = new JsonObject();
				entry.addProperty("path", folder.relativize(file).toString().replace('\\', '/'));
				entry.addProperty("data", Base64.getEncoder().encodeToString(Files.readAllBytes(file)));
				entry.addProperty("modTime", Files.getLastModifiedTime(file).toMillis() / 1000);
				files.add(entry);
			}
		}
		spec.add("Files", files);
		return spec.toString();
	}

	private static void print(List<Map<String, String>> results) {
		results.forEach(r -> System.out.println(r.getOrDefault("message", r.toString())));
	}

	private static String need(Map<String, String> opts, String name) {
		final String value = opts.get(name);
		if (value == null) {
			fail("missing " + name + "\n\n" + USAGE);
		}
		return value;
	}

	private static void fail(String message) {
		System.err.println("p4d: " + message);
		System.exit(1);
	}
}
