package com.telsalix.search.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.telsalix.search.LogTail;
import com.telsalix.search.configuration.LicenseStatus;
import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.configuration.ServiceStatus.STATUS;
import com.telsalix.search.model.LicenseModel;
import com.telsalix.search.security.CertManager;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Start, status, login, obliterate, config, logs, capabilities, plugin, Swarm, trust store, extensions, web page. */
class ServiceTest {

	/**
	 * Server root without the API path; the web page routes use it, and the live-log socket URL is
	 * built from it by turning the scheme into "ws".
	 */
	private static final String ROOT = "http://localhost:" + Stack.PORT;

	@BeforeAll
	static void up() throws Exception {
		// Stack.start is synchronized and returns at once after its first run, so every test class
		// in the JVM shares the one service it started.
		Stack.start();
	}

	private static JsonObject ok(final HttpResponse<String> r) {
		// The response body is the failure message, so a refused call shows the server's error; a
		// non-JSON 200 body then fails in the parse.
		assertEquals(200, r.statusCode(), r.body());
		return Stack.json(r.body());
	}

	private static String enc(final String s) {
		// Form encoding turns "/" into %2F, so a whole depot path or "../config.properties"
		// travels as a single path segment or list item.
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private static String v(final String ver, final String path) {
		return Stack.API.replace("v1.4", ver) + path;
	}

	/** True when the index holds a document with this id. */
	private static boolean doc(final String id) throws Exception {
		// Ids here are depot paths with a revision suffix, put into the JSON as they are; the
		// search goes straight to the index alias on port 9200, not through the service.
		final String q = "{\"query\":{\"ids\":{\"values\":[\"" + id + "\"]}}}";
		return !Stack.json(Stack.call("POST", "http://localhost:9200/alias-" + ServiceConfiguration.getIndex() + "/_search", q,
				"Content-Type", "application/json").body()).getAsJsonObject("hits").getAsJsonArray("hits").isEmpty();
	}

	@Test
	void startsAndReportsReady() throws Exception {
		// waitFor=1 lets the ready check wait briefly instead of failing at once while the service
		// finishes starting.
		assertEquals(200, Stack.call("GET", "ready?waitFor=1", null).statusCode());
		final String alias = "alias-" + ServiceConfiguration.getIndex();
		// The alias listing holds the alias name only when the service created it for its
		// configured index.
		assertTrue(Stack.call("GET", "http://localhost:9200/_cat/aliases/" + alias + "?format=json", null).body().contains(alias));
		assertTrue(Files.isDirectory(Path.of(ServiceConfiguration.getJnlPath())));
	}

	@Test
	void statusAndHealth() throws Exception {
		// Without credentials the status list shows only the status value; the description appears
		// only for the token holder.
		final JsonObject anon = Stack.json(Stack.call("GET", "status", null).body()).getAsJsonArray("data").get(0).getAsJsonObject();
		assertEquals("WARNING", anon.get("status").getAsString());
		assertFalse(anon.has("description"));
		final String admin = ok(Stack.admin("GET", "status", null)).toString();
		assertTrue(admin.contains("Unlicensed server: basic index only") && admin.contains("ping-ext"), admin);
		// The service clock must be within one minute of the test's clock.
		assertTrue(Math.abs(System.currentTimeMillis() - ok(Stack.call("GET", "status/time", null)).get("data").getAsLong()) < 60000);
		ok(Stack.call("GET", "status/lastindexed", null));
		assertEquals(ServiceConfiguration.getBuildVersion(), ok(Stack.call("GET", "build", null)).get("data").getAsString());
		assertTrue(ok(Stack.admin("GET", "info", null)).getAsJsonObject("data").getAsJsonObject("info").has("tika.version"));
		assertEquals("Unlicensed server: basic index only", ok(Stack.admin("GET", "usage", null)).getAsJsonObject("data").get("license").getAsString());
	}

	@Test
	void loginRefreshLogoutAndTicket() throws Exception {
		// Version 1.3 login returns the access token itself as data, while later versions return
		// an object with separate access and refresh tokens.
		final String single = ok(Stack.call("POST", v("v1.3", "login"), "{\"user\":\"bruno\",\"passwd\":\"secret\"}")).get("data").getAsString();
		assertEquals(200, Stack.as("Bearer " + single, "GET", "swarm/url", null).statusCode());
		final String cookie = "refreshToken=" + ok(Stack.call("POST", "login", "{\"user\":\"bruno\",\"passwd\":\"secret\"}"))
				.getAsJsonObject("data").get("refreshToken").getAsString();
		Thread.sleep(1100); // a token refreshed within the same second is the same token (JWT times are in seconds)
		final String bearer = "Bearer " + ok(Stack.call("POST", "login/refresh", null, "Cookie", cookie)).getAsJsonObject("data").get("accessToken").getAsString();
		assertEquals(401, Stack.call("POST", "login/refresh", null, "Cookie", cookie).statusCode()); // reused: session revoked
		// Reusing a refresh token revokes the whole session, so the access token just issued by
		// that refresh is also refused.
		assertEquals(401, Stack.as(bearer, "GET", "swarm/url", null).statusCode());
		final String other = Stack.login("bruno", "secret");
		assertEquals(200, Stack.as(other, "POST", "logout", null).statusCode());
		assertEquals(401, Stack.as(other, "GET", "swarm/url", null).statusCode());
		// The ticket endpoint returns the service's own configured index user and ticket, not
		// those of the caller.
		final JsonObject ticket = ok(Stack.admin("GET", "ticket", null)).getAsJsonObject("data");
		assertEquals(ServiceConfiguration.getIndexUser(), ticket.get("user").getAsString());
		assertEquals(ServiceConfiguration.getIndexTicket(), ticket.get("ticket").getAsString());
	}

	@Test
	void obliteratePurgesListedRevisions() throws Exception {
		final Path dir = Files.createTempDirectory("obl");
		Files.writeString(dir.resolve("keep.txt"), "kept\n");
		Files.writeString(dir.resolve("gone.txt"), "purged\n");
		final String depot = Stack.DEPOT + "/obl";
		final String change = Stack.p4d("-u", "admin", "-P", "adminpw", "submit", "--user", "bruno", "--description", "obliterate",
				"--folder", dir.toString(), "--depot-path", depot).trim();
		ok(Stack.admin("GET", "index/change/" + change, null));
		Stack.awaitIndexed();
		// Polls up to 50 times at 200 ms, about ten seconds, until both the content document of
		// gone.txt and the asset document of keep.txt appear; a timeout is caught only by the
		// asserts that follow.
		for (int i = 0; i < 50 && !(doc("content-" + depot + "/gone.txt#1") && doc("asset-" + depot + "/keep.txt#1")); i++) {
			Thread.sleep(200);
		}
		assertTrue(doc("asset-" + depot + "/gone.txt#1"));
		// a path the depot does not list (the harmless mistake) is skipped
		final String args = enc(depot + "/gone.txt") + "," + enc(depot + "/never.txt");
		// argsQuoted carries the encoded, comma-separated paths; the listed path that does not
		// exist must not make the whole request fail.
		ok(Stack.admin("POST", "obliterate", "{\"argsQuoted\":\"" + args + "\",\"client\":\"none\",\"clientcwd\":\"/ws\"}"));
		// Obliterating removes both the asset and the content document of the revision and leaves
		// the other file's documents in place.
		assertFalse(doc("asset-" + depot + "/gone.txt#1"));
		assertFalse(doc("content-" + depot + "/gone.txt#1"));
		assertTrue(doc("asset-" + depot + "/keep.txt#1"));
	}

	@Test
	void configurationAndLogSettings() throws Exception {
		final String key = "com.telsalix.p4search.service.live-log-limit";
		// PUT takes the raw value as the body, without JSON quoting.
		ok(Stack.admin("PUT", "config/property/" + key, "299"));
		assertEquals("299", ok(Stack.admin("GET", "config/property/" + key, null)).get("data").getAsString());
		// The change must be written back to the configuration file on disk, not only held in
		// memory.
		assertTrue(Files.readString(Path.of(ServiceConfiguration.findConfiguration())).contains(key + "=299"));
		ok(Stack.admin("POST", "config", "{\"" + key + "\":\"300\"}"));
		ok(Stack.admin("GET", "config/reload", null));
		// The listing splits a key at its last dot into group and id, e.g.
		// "com.telsalix.p4search.service" and "live-log-limit".
		assertTrue(ok(Stack.admin("GET", "config", null)).toString().contains("\"id\":\"live-log-limit\",\"group\":\"com.telsalix.p4search.service\",\"value\":\"300\""));
		// A key outside the service's own property prefix is refused with 400.
		assertEquals(400, Stack.admin("GET", "config/property/other.key", null).statusCode());
		final String xml = new String(Stack.class.getResourceAsStream("/log4j2.xml").readAllBytes(), StandardCharsets.UTF_8);
		// JsonPrimitive's toString gives the XML as a quoted, escaped JSON string, so the round
		// trip must return it byte for byte.
		ok(Stack.admin("POST", "config/log", "{\"data\":" + new JsonPrimitive(xml) + "}"));
		assertEquals(xml, ok(Stack.admin("GET", "config/log", null)).get("data").getAsString());
	}

	@Test
	void logsListDownloadDeleteAndLive() throws Exception {
		final String current = ok(Stack.admin("GET", "log/current", null)).get("data").getAsString();
		assertTrue(ok(Stack.admin("GET", "log/list", null)).toString().contains("\"name\":\"" + current + "\""));
		assertTrue(Stack.admin("GET", "log/download?fileName=" + current, null).body().contains("Loading LoggingController."));
		// Created beside the current log so that the delete endpoint, which takes only a file
		// name, can reach it.
		final Path old = LogTail.getLog().toPath().resolveSibling("jobsA-old.log");
		Files.writeString(old, "old\n");
		ok(Stack.admin("DELETE", "log/delete?fileName=jobsA-old.log", null));
		assertFalse(Files.exists(old));
		// A name that leaves the log directory is refused with 400 rather than served.
		assertEquals(400, Stack.admin("GET", "log/download?fileName=" + enc("../config.properties"), null).statusCode());
		// The socket takes the bare token as a query parameter, so the "Bearer " prefix is cut
		// off.
		final String token = Stack.login("admin", "adminpw").substring("Bearer ".length());
		final LinkedBlockingQueue<String> got = new LinkedBlockingQueue<>();
		final WebSocket ws = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(
				URI.create(ROOT.replace("http", "ws") + "/api/v1.4/log/live?token=" + token), new WebSocket.Listener() {
					@Override
					public CompletionStage<?> onText(final WebSocket w, final CharSequence data, final boolean last) {
						got.add(data.toString());
						// The client delivers only as many messages as requested; asking for one
						// more after each text keeps the messages flowing into the queue.
						w.request(1);
						return null;
					}
				}).get(10, TimeUnit.SECONDS);
		// Joins the first two messages; poll gives null after ten seconds, so a missing message
		// shows up as "null" in the failure text.
		final String first = got.poll(10, TimeUnit.SECONDS) + got.poll(10, TimeUnit.SECONDS);
		assertTrue(first.contains("live-log-limit") && first.contains("{\"log\""), first);
		ws.sendClose(WebSocket.NORMAL_CLOSURE, "");
		// With no token the handshake is refused, and the future fails with a handshake exception
		// that carries the 401 response.
		final ExecutionException anon = assertThrows(ExecutionException.class, () -> HttpClient.newHttpClient()
				.newWebSocketBuilder().buildAsync(URI.create(ROOT.replace("http", "ws") + "/api/v1.4/log/live"), new WebSocket.Listener() {
				}).get(10, TimeUnit.SECONDS));
		assertEquals(401, ((WebSocketHandshakeException) anon.getCause()).getResponse().statusCode());
	}

	@Test
	void capabilitiesPluginSwarmAndHelp() throws Exception {
		assertTrue(ok(Stack.call("GET", v("v1.2", "capability/image"), null)).toString().contains("{\"ext\":\"png\",\"mime\":\"image/png\""));
		assertTrue(ok(Stack.call("GET", "capability/parse", null)).getAsJsonArray("data").toString().contains("\"application/pdf\""));
		// The capability docs are returned as Markdown text, not JSON.
		assertTrue(Stack.call("GET", "capability/doc/thumb", null).body().contains("## Vector"));
		// Plugins are served from the lib directory under the working directory, so the test
		// creates the file there itself.
		Files.createDirectories(Path.of("lib"));
		Files.writeString(Path.of("lib", "jobsA-plugin.zip"), "plugin bytes");
		assertEquals("plugin bytes", Stack.call("GET", "plugin/jobsA-plugin.zip", null).body());
		// A traversal name gives 404 rather than the configuration file.
		assertEquals(404, Stack.call("GET", "plugin/" + enc("../config.properties"), null).statusCode());
		// The URL comes from the depot property that Stack.start set, read with the session of an
		// ordinary user.
		assertEquals("http://localhost:8080", ok(Stack.as(Stack.login("bruno", "secret"), "GET", "swarm/url", null)).get("data").getAsString());
		assertEquals(ServiceConfiguration.getHelpUrl(), ok(Stack.call("GET", "properties/helpUrl", null)).get("data").getAsString());
	}

	@Test
	void trustStoreCertificates() throws Exception {
		final Path ks = Files.createTempDirectory("tls").resolve("ks.p12");
		// keytool from the running JDK makes a self-signed RSA key pair valid for two days, and
		// exit code 0 is required before the store is read.
		assertEquals(0, new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "k", "-keyalg", "RSA", "-dname", "CN=jobsA", "-validity", "2",
				"-storetype", "PKCS12", "-keystore", ks.toString(), "-storepass", "changeit").inheritIO().start().waitFor());
		final KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(new FileInputStream(ks.toFile()), "changeit".toCharArray());
		// PEM is built by hand: MIME base64 of the DER certificate between the BEGIN and END
		// lines.
		ok(Stack.admin("POST", "truststore", "-----BEGIN CERTIFICATE-----\n"
				+ Base64.getMimeEncoder().encodeToString(store.getCertificate("k").getEncoded()) + "\n-----END CERTIFICATE-----\n"));
		// The alias is the subject name in lower case, so the mixed-case delete below still finds
		// it and the second delete finds nothing.
		assertTrue(ok(Stack.admin("GET", "truststore", null)).toString().contains("\"alias\":\"cn=jobsa\""));
		ok(Stack.admin("DELETE", "truststore/cn=jobsA", null));
		assertEquals(404, Stack.admin("DELETE", "truststore/cn=jobsA", null).statusCode());
		assertEquals(400, Stack.admin("POST", "truststore", "not a certificate").statusCode());
		// pending: the certificate of an https server read as the service reads Elasticsearch's on start
		final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, "changeit".toCharArray());
		final SSLContext ssl = SSLContext.getInstance("TLS");
		// Null trust managers and random source take the defaults; only the key manager matters,
		// for the server side.
		ssl.init(kmf.getKeyManagers(), null, null);
		// Port 0 lets the system choose a free port, which getAddress reports after creation.
		final HttpsServer https = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		// Length -1 sends headers with no body; every path other than the root answers 401.
		https.createContext("/", ex -> ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/") ? 200 : 401, -1));
		https.start();
		// readCerts connects to the server and puts its certificate on the pending list instead of
		// trusting it.
		CertManager.getInstance().readCerts(new URL("https://localhost:" + https.getAddress().getPort() + "/"));
		// a server that asks for credentials (which the trust-all connection does not send) shows its certificates too
		CertManager.getInstance().readCerts(new URL("https://localhost:" + https.getAddress().getPort() + "/secured"));
		https.stop(0);
		assertTrue(ok(Stack.admin("GET", "truststore/pending", null)).toString().contains("cn=jobsa"));
		// Accepting an alias that is not pending gives 404; accepting the real one moves it from
		// pending into the trust store.
		assertEquals(404, Stack.admin("POST", "truststore/pending/cn=other", null).statusCode());
		ok(Stack.admin("POST", "truststore/pending/cn=jobsa", null));
		assertEquals(0, ok(Stack.admin("GET", "truststore/pending", null)).getAsJsonArray("data").size());
		assertTrue(ok(Stack.admin("GET", "truststore", null)).toString().contains("cn=jobsa"));
		// Cleans up so the trust store holds no test certificate for later runs.
		ok(Stack.admin("DELETE", "truststore/cn=jobsa", null));
	}

	@Test
	void extensionsAreChecked() throws Exception {
		// installed as an administrator would: the indexer at the build version, the asset extension of an older release
		final String build = ServiceConfiguration.getBuildVersion();
		// Installs the indexer at the current build version, which the check reports as SUCCESS.
		Stack.p4d("-u", "admin", "-P", "adminpw", "extension", "--name", "helix-core-search-indexer", "--version", build);
		Stack.p4d("-u", "admin", "-P", "adminpw", "extension", "--name", "helix-core-search-asset", "--version", "2024.4.2601");
		final JsonArray list = ok(Stack.admin("GET", "install", null)).getAsJsonArray("data");
		// The check reports four extensions in this exact order: the old asset version fails as
		// out of date, and the two never installed only warn.
		assertEquals(List.of("asset-ext FAIL Out-of-date: helix-core-search-asset:2024.4.2601",
				"index-ext SUCCESS Installed: helix-core-search-indexer:" + build,
				"obliterate-ext WARNING Extension not installed.", "ping-ext WARNING Extension not installed."),
				list.asList().stream().map(e -> e.getAsJsonObject()).map(e -> e.get("name").getAsString() + " "
						+ e.get("status").getAsString() + " " + e.get("description").getAsString()).toList());
	}

	@Test
	void webPageOpenApiSwaggerRoutes() throws Exception {
		final HttpResponse<String> page = Stack.call("GET", ROOT + "/", null);
		// The root page must be HTML, not JSON, with the expected title.
		assertTrue(page.headers().firstValue("Content-Type").orElse("").startsWith("text/html") && page.body().contains("<title>P4 Search</title>"));
		assertTrue(Stack.call("GET", ROOT + "/app.js", null).body().contains("/api/v1.4"));
		final JsonObject doc = Stack.json(Stack.call("GET", ROOT + "/openapi?v=v1.4", null).body());
		assertTrue(doc.getAsJsonObject("paths").has("/obliterate") && doc.getAsJsonObject("paths").has("/login/refresh"));
		assertTrue(Stack.call("GET", ROOT + "/swagger", null).body().contains("/openapi?v=v1.4"));
		// The route list shows path templates with their placeholders, such as {ver} and {alias}.
		assertTrue(Stack.call("GET", ROOT + "/routes", null).body().contains("/api/{ver}/truststore/pending/{alias}"));
	}

	@Test
	void loginFailures() throws Exception {
		// A wrong password and a missing password both give 401.
		assertEquals(401, Stack.call("POST", "login", "{\"user\":\"bruno\",\"passwd\":\"wrong\"}").statusCode());
		assertEquals(401, Stack.call("POST", "login", "{\"user\":\"bruno\"}").statusCode());
		// an unknown user needs no login on the depot server, so no ticket comes back
		assertEquals(500, Stack.call("POST", "login", "{\"user\":\"nobody-jobsA\",\"passwd\":\"x\"}").statusCode());
		// An empty user name produces an error message key in the body rather than a specific
		// status.
		assertTrue(Stack.call("POST", "login", "{\"user\":\"\",\"passwd\":\"x\"}").body().contains("hs.noUser"));
		// A missing user field, a body that is not JSON and an unknown API version give 400.
		assertEquals(400, Stack.call("POST", "login", "{\"passwd\":\"x\"}").statusCode());
		assertEquals(400, Stack.call("POST", "login", "not json").statusCode());
		assertEquals(400, Stack.call("POST", v("v9", "login"), "{\"user\":\"bruno\",\"passwd\":\"secret\"}").statusCode());
		// a refused ticket leaves no connection to the depot server open
		final long open = depotConnections();
		for (int i = 0; i < 10; i++) {
			assertEquals(401, Stack.call("GET", "swarm/url?user=bruno&ticket=bad", null).statusCode());
		}
		assertTrue(depotConnections() < open + 5, "connections to the depot server left open");
		// a depot server address that cannot be used: the login is refused, with no server error
		final String key = ServiceConfiguration.BASE + ".core.p4port";
		final String port = ServiceConfiguration.getP4Port();
		// This changes the very properties object the service reads in this JVM, and the finally
		// block restores it so later tests reach the depot again.
		ServiceConfiguration.getProperties().setProperty(key, "localhost:no-port");
		try {
			assertEquals(401, Stack.call("POST", "login", "{\"user\":\"bruno\",\"passwd\":\"secret\"}").statusCode());
		} finally {
			ServiceConfiguration.getProperties().setProperty(key, port);
		}
	}

	/** TCP connections of this machine to the depot server's port 1666 (0x0682) that the client has not closed. */
	private static long depotConnections() throws Exception {
		long n = 0;
		for (String table : List.of("/proc/net/tcp", "/proc/net/tcp6")) {
			// In /proc/net/tcp the fields after trimming are slot, local address, remote address
			// and state; f[2] matches the remote port, and states 01 and 08 are established and
			// close-wait.
			n += Files.readAllLines(Path.of(table)).stream().map(l -> l.trim().split("\\s+"))
					.filter(f -> f.length > 3 && f[2].endsWith(":0682") && f[3].matches("01|08")).count();
		}
		return n;
	}

	@Test
	void roleChecks() throws Exception {
		final String bruno = Stack.login("bruno", "secret");
		// Each admin path must refuse an ordinary session and a wrong token, and must answer the
		// service token.
		for (final String path : new String[] {"info", "config", "install", "log/list", "truststore", "ticket"}) {
			assertEquals(401, Stack.as(bruno, "GET", path, null).statusCode(), path);
			assertEquals(401, Stack.call("GET", path, null, "X-Auth-Token", "wrong").statusCode(), path);
			assertEquals(200, Stack.admin("GET", path, null).statusCode(), path);
		}
		assertEquals(401, Stack.as(bruno, "POST", "obliterate", "{}").statusCode());
		// An administrator session also passes, not only the service token.
		assertEquals(200, Stack.as(Stack.login("admin", "adminpw"), "GET", "config", null).statusCode());
		// Session endpoints refuse anonymous calls, while the image capability list is open to
		// anyone.
		assertEquals(401, Stack.call("GET", "swarm/url", null).statusCode());
		assertEquals(401, Stack.call("POST", "logout", null).statusCode());
		assertEquals(200, Stack.call("GET", "capability/image", null).statusCode());
	}

	/** LicenseStatus's check of a model built from the result map of 'license -u'. */
	private static LicenseStatus licence(final Map<String, Object> map) {
		// The one result map is wrapped in an array; the 0L is passed to build as it stands.
		final LicenseModel model = LicenseModel.build(new Map[] {map}, 0L);
		// An anonymous subclass runs validateLicense in its instance initializer, so the returned
		// object already holds the status and description.
		return new LicenseStatus() { { validateLicense(model); } };
	}

	@Test
	void licenceBranches() {
		// A mutable copy is needed because Map.of is immutable and the steps below change entries
		// one by one.
		final Map<String, Object> m = new HashMap<>(Map.of("isLicensed", "no", "fileCount", "327", "userCount", "unlimited"));
		assertEquals(STATUS.WARNING, licence(m).getStatus());
		assertEquals("Unlicensed server: basic index only", licence(m).getDescription());
		// A file count over the unlicensed limit turns the warning into FAIL.
		m.put("fileCount", ">1000");
		assertEquals(STATUS.FAIL, licence(m).getStatus());
		m.put("isLicensed", "yes");
		assertEquals("No valid Capability: basic index only", licence(m).getDescription());
		// The expiry is given in seconds since the epoch, one day from now, for a capability named
		// helix-search.
		m.putAll(Map.of("capability0", "helix-search", "capabilityAttrKey0,0", "licenseExpires", "capabilityAttrValue0,0",
				String.valueOf(System.currentTimeMillis() / 1000 + 86400)));
		assertEquals(STATUS.SUCCESS, licence(m).getStatus());
		// Expiry 1000 seconds after the epoch has long passed, so the license reports as expired.
		m.put("capabilityAttrValue0,0", "1000");
		assertEquals("License has expired.", licence(m).getDescription());
		// With no licenseExpires attribute the capability counts as perpetual.
		m.put("capabilityAttrKey0,0", "other");
		assertEquals("License valid (perpetual).", licence(m).getDescription());
		// A capability of another name leaves the server with only the basic-index warning.
		m.put("capability0", "something-else");
		assertEquals(STATUS.WARNING, licence(m).getStatus());
	}
}
