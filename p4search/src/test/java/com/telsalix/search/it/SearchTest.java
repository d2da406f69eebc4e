/*
 * Integration tests that call the running search service over HTTP as P4 users and check search
 * results, error answers, rights filtering, usage statistics, autocomplete, thumbnails and the
 * render queue. `up` indexes two changes and waits until at least six files under the test depot
 * are found, so each test can rely on indexed content. Calls go through `as`, which keeps one
 * session per user in AUTH and logs in again on a 401; `dsl` and `files` turn a DSL query into the
 * depot paths of its hits. Tests that change the protections table load the base table again in a
 * finally block, since later tests expect the default rights.
 */
package com.telsalix.search.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.p4java.impl.generic.core.file.FileSpec;
import com.telsalix.p4java.option.server.SetFileAttributesOptions;
import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.model.AuthModel;
import com.telsalix.search.model.LoginRequestModel;
import com.telsalix.search.model.RenderRequestModel;
import com.telsalix.search.model.ValidateParams;
import com.telsalix.search.model.service.local.LocalRenderService;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.ConnectionSession;
import com.telsalix.search.preview.PreviewModel;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Searching (DSL, raw, legacy), usage statistics, autocomplete, views, render workers. */
class SearchTest {

	private static final String D = Stack.DEPOT;
	private static final String GUIDE = D + "/docs/guide.txt";
	private static final String PLAN = D + "/plan.txt";
	private static final String LOGO = D + "/img/logo.png";
	/**
	 * Passwords used by `as` whenever a user needs a new session.
	 */
	private static final Map<String, String> PASSWD = Map.of("bruno", "secret", "guest", "guestpw");
	/**
	 * Session tokens by user, filled on first use and replaced after a 401.
	 */
	private static final Map<String, String> AUTH = new HashMap<>();

	@BeforeAll
	static void up() throws Exception {
		Stack.start();
		// Each change is indexed through the admin API before waiting for the index to settle.
		Stack.admin("GET", "index/change/" + Stack.change1, null);
		Stack.admin("GET", "index/change/" + Stack.change2, null);
		Stack.awaitIndexed();
		// Polls at most 50 times 200 ms, about ten seconds, for the six expected files; if they
		// never appear the tests run anyway and fail on their own asserts.
		for (int i = 0; i < 50 && dsl("bruno", "+depotPath: " + D + "/...").size() < 6; i++) {
			Thread.sleep(200);
		}
	}

	private static String enc(final String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private static List<String> files(final HttpResponse<String> r) {
		// The body is the assertion message, so a failed search shows the service's answer.
		assertEquals(200, r.statusCode(), r.body());
		final List<String> out = new ArrayList<>();
		// Reads each hit's depot path from hits.hits[]._source.depotFile.
		for (JsonElement h : Stack.json(r.body()).getAsJsonObject("hits").getAsJsonArray("hits")) {
			out.add(h.getAsJsonObject().getAsJsonObject("_source").get("depotFile").getAsString());
		}
		return out;
	}

	/**
	 * Calls as a logged-in user; logs in again once when the session's P4 ticket was dropped (a test JVM starting
	 * meanwhile sets the users' passwords again, which ends their tickets).
	 */
	private static HttpResponse<String> as(final String user, final String method, final String path, final String body)
			throws Exception {
		// Null when the user has no session yet, which leads to a login below.
		HttpResponse<String> r = AUTH.containsKey(user) ? Stack.as(AUTH.get(user), method, path, body) : null;
		if (r == null || r.statusCode() == 401) {
			AUTH.put(user, Stack.login(user, PASSWD.get(user)));
			r = Stack.as(AUTH.get(user), method, path, body);
		}
		return r;
	}

	private static List<String> dsl(final String user, final String query) throws Exception {
		return files(as(user, "GET", "search/dsl?size=50&search=" + enc(query), null));
	}

	/** A user's P4 ticket, the way the program's login gets it. */
	private static AuthModel p4login(final String user, final String passwd) throws Exception {
		// Gson fills the login request from JSON with a fixed local IP, the same model the
		// service's login uses.
		return ConnectionSession.login(new Gson().fromJson("{\"user\":\"" + user + "\",\"passwd\":\"" + passwd
				+ "\",\"ip\":\"127.0.0.1\"}", LoginRequestModel.class));
	}

	@Test
	void dslSearchFindsFilesTheUserMayRead() throws Exception {
		assertTrue(dsl("bruno", "+depotPath: " + D + "/... +content: zebra").containsAll(List.of(GUIDE, PLAN)));
		final List<String> noPng = dsl("bruno", "+depotPath: " + D + "/... +user: bruno -ext: png");
		assertTrue(noPng.containsAll(List.of(GUIDE, PLAN)) && !noPng.contains(LOGO), noPng.toString());
		// The guest gets only the guide, so the plan is left out by the guest's rights though it
		// also contains "zebra".
		assertEquals(List.of(GUIDE), dsl("guest", "+depotPath: " + D + "/... +content: zebra"));

		final String query = Stack.json(as("bruno", "GET", "dsl/config/default-dsl-query", null).body())
				.get("data").getAsString();
		assertEquals("+date: pastMonth", query);
		// The logo must match the default date filter, so it is expected among files changed
		// within the past month.
		assertTrue(dsl("bruno", query + " +depotPath: " + D + "/...").contains(LOGO));
	}

	@Test
	void dslErrorsAnswer400WithAMessage() throws Exception {
		final HttpResponse<String> syntax = as("bruno", "GET", "search/dsl?search=" + enc("user: bruno)"), null);
		assertEquals(400, syntax.statusCode());
		// In "user: bruno)" the unmatched ")" is at index 11 counting from 0, which the message
		// reports.
		assertTrue(syntax.body().contains("DSL syntax error at position 11"), syntax.body());
		// an unknown keyword, bad ranges, a number too large for a change, no query at all
		for (String q : List.of("colour: red", "size: 10zz", "change: 5-", "date: ..", "change: 99999999999999999999")) {
			final HttpResponse<String> r = as("bruno", "GET", "search/dsl?search=" + enc(q), null);
			assertEquals(400, r.statusCode(), q);
			// Each bad query must answer with a non-blank message, not only a 400 status.
			assertFalse(Stack.json(r.body()).getAsJsonObject("status").get("message").getAsString().isBlank(), q);
		}
		// No search parameter at all is also a 400.
		assertEquals(400, as("bruno", "GET", "search/dsl", null).statusCode());
	}

	@Test
	void exclusionLinesHideFilesFromSearch() throws Exception {
		final String base = Stack.PROTECTIONS;
		final Path table = Files.createTempFile("protect", ".txt");
		// later lines win: all of the test depot excluded, then docs given back
		Files.writeString(table, base + "write user bruno * -" + D + "/...\nwrite user bruno * " + D + "/docs/...\n");
		// Loads the edited table as admin through the p4d command.
		Stack.p4d("-u", "admin", "-P", "adminpw", "protect", "--file", table.toString());
		try {
			final List<String> seen = dsl("bruno", "+depotPath: " + D + "/...");
			assertTrue(seen.contains(GUIDE) && !seen.contains(PLAN) && !seen.contains(LOGO), seen.toString());
			// The raw search asks for everything under the depot prefix, and the exclusion must
			// still hide the plan.
			final List<String> raw = files(as("bruno", "POST", "search/raw",
					"{\"query\":{\"prefix\":{\"depotFile.keyword\":\"" + D + "/\"}},\"size\":50}"));
			assertTrue(raw.contains(GUIDE) && !raw.contains(PLAN), raw.toString());
		} finally {
			// Loads the base table again whether or not the asserts passed.
			Files.writeString(table, base);
			Stack.p4d("-u", "admin", "-P", "adminpw", "protect", "--file", table.toString());
		}
	}

	@Test
	void rawSearchesForWebSwarmAndLegacyCallers() throws Exception {
		final String zebra = "{\"bool\":{\"must\":[{\"match\":{\"content\":\"zebra\"}},"
				+ "{\"prefix\":{\"depotFile.keyword\":\"" + D + "/\"}}]}}";
		assertEquals(List.of(GUIDE), files(as("guest", "POST", "search/raw", "{\"query\":" + zebra + "}")));
		// A body without a query is refused.
		assertEquals(400, as("bruno", "POST", "search/raw", "{\"size\":5}").statusCode());
		// a suggester reads the words of every document, not those of the permitted hits
		assertEquals(400, as("guest", "POST", "search/raw", "{\"query\":" + zebra
				+ ",\"suggest\":{\"s\":{\"text\":\"secret\",\"term\":{\"field\":\"content\"}}}}").statusCode());

		final String swarm = "{\"query\":{\"bool\":{\"must\":[{\"term\":{\"type\":\"asset\"}},{\"terms\":{\"change\":["
				+ Stack.change1 + "," + Stack.change2 + "]}},{\"prefix\":{\"depotFile.keyword\":\"" + D + "/\"}}]}},\"sortList\":[{\"field\":\"fileSize\",\"order\":\"desc\"}],"
				+ "\"headRev\":true,\"type\":\"asset\"}";
		final HttpResponse<String> v1 = as("bruno", "POST", Stack.API.replace("v1.4", "v1") + "search/raw", swarm);
		// The order is by file size, largest first, as the query's sortList asks.
		assertEquals(List.of(LOGO, GUIDE, PLAN), files(v1));
		// The total aggregation counts three distinct files.
		assertEquals(3, Stack.json(v1.body()).getAsJsonObject("aggregations").getAsJsonObject("cardinality#total")
				.get("value").getAsInt());

		final String legacy = Stack.API.replace("v1.4", "v1") + "search";
		// A ticket from a direct P4 login, used by the legacy endpoint in place of a session.
		final String ticket = p4login("guest", "guestpw").getTicket();
		assertEquals(List.of(GUIDE), files(Stack.call("POST", legacy,
				"{\"userId\":\"guest\",\"ticket\":\"" + ticket + "\",\"query\":" + zebra + "}")));
		// A bad ticket is refused with 401.
		assertEquals(401, Stack.call("POST", legacy, "{\"userId\":\"guest\",\"ticket\":\"bad\",\"query\":" + zebra + "}")
				.statusCode());
		// a stale session token beside the ticket: the ticket is still used
		assertEquals(List.of(GUIDE), files(Stack.call("POST", legacy, "{\"userId\":\"guest\",\"ticket\":\"" + ticket
				+ "\",\"query\":" + zebra + "}", "Authorization", "Bearer stale")));
	}

	@Test
	void usageStatisticsAreRecordedAndSearched() throws Exception {
		// A unique repository name keeps records from earlier runs out of the count.
		final String repo = "repo" + System.nanoTime();
		final String item = "{\"depotFile\":\"" + LOGO + "\",\"repoName\":\"" + repo + "\",\"repoType\":\"MAVEN\","
				+ "\"event\":\"P4_DOWNLOAD\"}";
		assertEquals(200, Stack.admin("PUT", "stats/artifact", item).statusCode());
		// One single record plus a bulk of two gives the three records counted below.
		assertEquals(200, Stack.admin("PUT", "stats/bulk", "[" + item + "," + item + "]").statusCode());
		assertEquals(400, Stack.admin("PUT", "stats/artifact", item.replace("P4_DOWNLOAD", "NOSUCH")).statusCode());
		// A logged-in user without the admin token may not record statistics.
		assertEquals(401, as("bruno", "PUT", "stats/artifact", item).statusCode());
		int total = 0;
		// Statistics show up in search after a delay, so this polls up to 50 times 100 ms until
		// all three are seen.
		for (int i = 0; i < 50 && total < 3; i++) {
			final HttpResponse<String> r = as("bruno", "POST", "search/stats",
					"{\"query\":{\"match\":{\"repoName\":\"" + repo + "\"}}}");
			total = Stack.json(r.body()).getAsJsonObject("hits").getAsJsonObject("total").get("value").getAsInt();
			Thread.sleep(total < 3 ? 100 : 0);
		}
		assertEquals(3, total);

		as("bruno", "PUT", "autocomplete/depotPath", null);
		final JsonObject count = Stack.json(Stack.admin("GET", "stats/asset/count", null).body()).getAsJsonObject("data");
		assertTrue(count.getAsJsonObject("categories").getAsJsonObject("IMAGE").getAsJsonObject("types")
				.get("png").getAsLong() >= 1, count.toString());
		final JsonObject size = Stack.json(Stack.admin("GET", "stats/asset/size", null).body()).getAsJsonObject("data");
		assertTrue(size.getAsJsonObject("categories").getAsJsonObject("SOURCE").getAsJsonObject("types")
				.get("txt").getAsLong() >= 73, size.toString());
	}

	@Test
	void autocompleteTermsArePopulatedListedAndCleared() throws Exception {
		assertTrue(Stack.json(as("bruno", "PUT", "autocomplete/user", null).body()).getAsJsonObject("data")
				.get("total").getAsInt() >= 1);
		assertTrue(as("bruno", "GET", "autocomplete/user?prefix=br", null).body().contains("\"bruno\""));
		as("bruno", "PUT", "autocomplete/ext", null);
		// Prefix "P" finds "png", so the prefix match ignores case.
		assertTrue(as("guest", "GET", "autocomplete/ext?prefix=P&sort=popular", null).body().contains("\"png\""));
		assertEquals(200, as("bruno", "DELETE", "autocomplete/user", null).statusCode());
		// After DELETE the same lookup returns an empty data array.
		assertEquals("[]", Stack.json(as("bruno", "GET", "autocomplete/user?prefix=br", null).body())
				.get("data").toString());
		assertEquals(400, as("bruno", "GET", "autocomplete/nosuch", null).statusCode());
		// "date" is refused like an unknown field name.
		assertEquals(400, as("bruno", "GET", "autocomplete/date", null).statusCode());
	}

	@Test
	void depotPathSuggestionsAreCheckedInTheTypedFolder() throws Exception {
		final Path table = Files.createTempFile("protect", ".txt");
		// all of the test depot excluded, then docs given back: "docs" may be suggested for a partly typed "do"
		Files.writeString(table, Stack.PROTECTIONS + "write user bruno * -" + D + "/...\nwrite user bruno * " + D + "/docs/...\n");
		Stack.p4d("-u", "admin", "-P", "adminpw", "protect", "--file", table.toString());
		try {
			// The depot path terms are built again under the edited table before asking for
			// suggestions.
			as("bruno", "PUT", "autocomplete/depotPath", null);
			assertEquals("[\"docs\"]", Stack.json(as("bruno", "GET", "autocomplete/depotPath?prefix=" + enc(D + "/do"), null)
					.body()).get("data").toString());
		} finally {
			Files.writeString(table, Stack.PROTECTIONS);
			Stack.p4d("-u", "admin", "-P", "adminpw", "protect", "--file", table.toString());
		}
	}

	@Test
	void viewServesTheStoredThumbnail() throws Exception {
		// unlicensed: indexing stored no thumbnail
		assertEquals(404, as("bruno", "GET", "view/thumb?file=" + enc(LOGO), null).statusCode());
		final String thumb = "PNG-thumb";
		final SetFileAttributesOptions opts = new SetFileAttributesOptions();
		// Needed to set attributes on a file that is already submitted.
		opts.setSetOnSubmittedFiles(true);
		// The admin connection is closed by try-with-resources once both attributes are set.
		try (CloseableConnection p4 = ConnectionSession.getConnection(p4login("admin", "adminpw"))) {
			final List<IFileSpec> spec = List.of(new FileSpec(LOGO));
			p4.setFileAttributes(spec, "thumb", new ByteArrayInputStream(thumb.getBytes()), opts);
			p4.setFileAttributes(spec, "preview", new ByteArrayInputStream(thumb.getBytes()), opts);
		}
		final HttpResponse<String> r = as("bruno", "GET", "view/thumb?file=" + enc(LOGO), null);
		assertEquals(200, r.statusCode());
		assertTrue(r.headers().firstValue("Content-Type").orElse("").startsWith("image/png"));
		// The body must be exactly the bytes stored in the "thumb" attribute.
		assertEquals(thumb, r.body());
		final String body = "{\"depotFile\":\"" + LOGO + "#1\"}";
		assertEquals(200, as("bruno", "POST", "view/preview", body).statusCode());
		// No ribbon attribute was set, so it answers 404.
		assertEquals(404, as("bruno", "POST", "view/ribbon", body).statusCode());
		// The guest gets the same 404 as for a missing thumbnail.
		assertEquals(404, as("guest", "GET", "view/thumb?file=" + enc(LOGO), null).statusCode());
		// A request without the file parameter is a 400.
		assertEquals(400, as("bruno", "GET", "view/thumb", null).statusCode());
	}

	@Test
	void renderWorkersRegisterAndPollTheQueue() throws Exception {
		// a worker of the same release (two parts) matches the build version (three parts)
		final String[] worker = {"X-Auth-Token", Stack.TOKEN, "Version", ValidateParams.getProductVersion(ServiceConfiguration.getBuildVersion())};
		// The admin call carries no worker Version header, so registration is refused.
		assertEquals(400, Stack.admin("GET", "render/worker/register", null).statusCode());
		assertEquals(200, Stack.call("GET", "render/worker/register", null, worker).statusCode());
		assertFalse(Stack.json(Stack.admin("GET", "render/worker", null).body()).getAsJsonObject("data").isEmpty());
		// A plain user may not read the render queue.
		assertEquals(401, as("bruno", "GET", "render/queue", null).statusCode());

		// queued the way the preview pipeline hands a 3D model to the render service
		final PreviewModel model = new PreviewModel() {
			public boolean isRenderCapable() {
				return true;
			}

			public List<IFileSpec> getTextures() {
				return List.of();
			}

			public List<String> getBaseTextures() {
				return List.of();
			}
		};
		// Queues the logo as a render request, which the queue listing must then show.
		assertTrue(new LocalRenderService().render(new RenderRequestModel(LOGO, 1, model)));
		assertTrue(Stack.admin("GET", "render/queue", null).body().contains(LOGO));
		final HttpResponse<String> polled = Stack.call("GET", "render/queue/poll", null, worker);
		assertEquals(200, polled.statusCode());
		assertEquals(LOGO, Stack.json(polled.body()).getAsJsonObject("data").get("depotFile").getAsString());
		// The one queued item was taken by the poll above, so the next poll answers 204.
		assertEquals(204, Stack.call("GET", "render/queue/poll", null, worker).statusCode());
		// Empties the queue so later runs start without leftover requests.
		assertEquals(200, Stack.admin("DELETE", "render/queue", null).statusCode());
	}
}
