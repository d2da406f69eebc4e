package com.telsalix.search.it;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telsalix.search.Main;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The program as its users run it, for the tests: loads users, protections and changes into the running depot
 * stand-in through its command line (as an administrator would), writes a configuration naming the two stand-in
 * servers (started beforehand, see README), starts {@link Main} once per JVM and talks HTTP to it.
 */
public final class Stack {

	public static final String PORT = System.getProperty("it.port", "1601");
	public static final String API = "http://localhost:" + PORT + "/api/v1.4/";
	public static final String TOKEN = "test-token";
	public static final String DEPOT = "//depot/it" + System.currentTimeMillis();
	private static final File BASEDIR = new File(System.getProperty("basedir", ".")).getAbsoluteFile();
	private static final HttpClient HTTP = HttpClient.newHttpClient();

	/** The protections table the tests run under. */
	public static final String PROTECTIONS = "super user admin * //...\nsuper user p4search * //...\n"
			+ "write user bruno * //...\nread user guest * //depot/.../docs/...\n";

	/** The change numbers submitted by {@link #start()}: a text change, then an image change. */
	public static long change1;
	public static long change2;
	private static boolean started;

	private Stack() {
	}

	/**
	 * Runs once per JVM; synchronized so test classes starting together share one setup.
	 */
	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		// Set before the work, so a start that throws is not retried by later callers.
		started = true;
		final Path data = Files.createTempDirectory("p4data");
		Files.writeString(data.resolve("protect.txt"), PROTECTIONS);
		// The admin user comes first because every later command signs in as admin with this
		// password.
		p4d("-u", "admin", "-P", "adminpw", "user", "--name", "admin", "--password", "adminpw");
		p4d("-u", "admin", "-P", "adminpw", "user", "--name", "bruno", "--password", "secret",
				"--full-name", "Bruno Brown", "--email", "bruno@example.com");
		p4d("-u", "admin", "-P", "adminpw", "user", "--name", "guest", "--password", "guestpw");
		// Guest may read only paths with a docs folder, e.g. DEPOT/docs/guide.txt but not
		// DEPOT/plan.txt or anything under DEPOT/img.
		p4d("-u", "admin", "-P", "adminpw", "protect", "--file", data.resolve("protect.txt").toString());
		p4d("-u", "admin", "-P", "adminpw", "property", "--name", "P4.Swarm.URL", "--value", "http://localhost:8080");

		final Path files = Files.createDirectories(data.resolve("c1/docs"));
		Files.writeString(files.resolve("guide.txt"), "The quick brown zebra guide to depots.\n");
		// Resolves to c1/plan.txt, outside docs, so change1 holds one file guest can read and one
		// it cannot.
		Files.writeString(files.resolve("../plan.txt"), "Secret plan of the zebra project.\n");
		// Submit prints the change number with a line end, hence the trim.
		change1 = Long.parseLong(p4d("-u", "admin", "-P", "adminpw", "submit", "--user", "bruno",
				"--description", "first zebra docs", "--folder", data.resolve("c1").toString(), "--depot-path", DEPOT).trim());
		final Path images = Files.createDirectories(data.resolve("c2"));
		final BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		final Graphics2D g = image.createGraphics();
		g.setColor(Color.ORANGE);
		g.fillRect(8, 8, 40, 30);
		g.dispose();
		ImageIO.write(image, "png", images.resolve("logo.png").toFile());
		change2 = Long.parseLong(p4d("-u", "admin", "-P", "adminpw", "submit", "--user", "bruno",
				"--description", "logo image", "--folder", images.toString(), "--depot-path", DEPOT + "/img").trim());

		// a fresh install: copy the default configuration and point it at the stand-ins
		final File dir = new File(System.getProperty("user.dir"));
		final File config = new File(dir, "config.properties");
		// The default configuration must be on the test classpath; otherwise the stream is null
		// and reading it fails.
		try (InputStream in = Stack.class.getResourceAsStream("/config.properties")) {
			String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			// Each replace matches the default text exactly; if the default changes, the value
			// stays as it was and no error is raised.
			text = text.replace("service.token=\n", "service.token=" + TOKEN + "\n")
					.replace("index.name=perforce1", "index.name=it" + System.currentTimeMillis())
					.replace("login-rate-limit=5", "login-rate-limit=0")
					.replace(":1601", ":" + PORT).replace("service.port=1601", "service.port=" + PORT);
			Files.writeString(config.toPath(), text);
		}
		// Must be set before Main starts, since Main is told where the configuration is through
		// this property.
		System.setProperty("com.telsalix.search.config", config.getPath());
		final Thread main = new Thread(() -> {
			try {
				Main.main(new String[0]);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}, "p4search-main");
		// A daemon thread, so the JVM can end after the tests without stopping Main.
		main.setDaemon(true);
		main.start();
		// Polls up to 600 × 100 ms, about a minute.
		for (int i = 0; i < 600 && !Main.isReady(); i++) {
			Thread.sleep(100);
		}
		if (!Main.isReady()) {
			throw new IllegalStateException("P4Search did not become ready");
		}
	}

	/** Runs the depot stand-in's command line against the running server; returns what it printed. */
	public static String p4d(final String... args) throws IOException, InterruptedException {
		final List<String> cmd = new ArrayList<>(Arrays.asList("java", "-jar",
				new File(BASEDIR, "../stubs/p4d/target/p4d.jar").getPath(), "-p", "localhost:1666"));
		cmd.addAll(Arrays.asList(args));
		// Errors are merged into the output so a failing command's message ends up in the
		// exception; the output is read fully before waitFor.
		final Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		final String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (p.waitFor() != 0) {
			throw new IOException("p4d " + cmd + ": " + out);
		}
		return out;
	}

	public static HttpResponse<String> call(final String method, final String path, final String body,
			final String... headers) throws IOException, InterruptedException {
		final HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(path.startsWith("http") ? path : API + path))
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		// Headers come as name, value pairs; the builder rejects an empty array.
		if (headers.length > 0) {
			b.headers(headers);
		}
		return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** Calls as the X-Auth-Token holder (the indexing extension). */
	public static HttpResponse<String> admin(final String method, final String path, final String body)
			throws IOException, InterruptedException {
		return call(method, path, body, "X-Auth-Token", TOKEN, "Content-Type", "application/json");
	}

	/** Logs in and returns the Authorization header value of the session. */
	public static String login(final String user, final String passwd) throws IOException, InterruptedException {
		// User and password are not escaped, so they must hold no quote or backslash.
		final HttpResponse<String> r = call("POST", "login", "{\"user\":\"" + user + "\",\"passwd\":\"" + passwd + "\"}");
		if (r.statusCode() != 200) {
			throw new IOException("login " + user + ": " + r.body());
		}
		return "Bearer " + json(r.body()).getAsJsonObject("data").get("accessToken").getAsString();
	}

	public static HttpResponse<String> as(final String auth, final String method, final String path, final String body)
			throws IOException, InterruptedException {
		return call(method, path, body, "Authorization", auth, "Content-Type", "application/json");
	}

	/**
	 * The body must be a JSON object; an array or a plain value makes Gson throw.
	 */
	public static JsonObject json(final String body) {
		return JsonParser.parseString(body).getAsJsonObject();
	}

	/** Waits until the index queues are empty and the pools idle (three looks in a row), so indexed documents can be searched. */
	public static void awaitIndexed() throws IOException, InterruptedException {
		// At most 300 looks of 250 ms, about 75 s; after that it returns without error even if
		// work remains.
		for (int i = 0, idle = 0; i < 300 && idle < 3; i++) {
			final String body = admin("GET", "index/progress", null).body();
			// Any count starting with 1–9 after a ...Queue": or "active": key means busy, e.g.
			// "active":12; a 0 there counts as idle.
			idle = body.matches("(?s).*(Queue\":|\"active\":)[1-9].*") ? 0 : idle + 1;
			Thread.sleep(250);
		}
	}
}
