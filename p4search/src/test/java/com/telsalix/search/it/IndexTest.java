package com.telsalix.search.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.p4java.impl.generic.core.UserSummary;
import com.telsalix.p4java.impl.generic.core.file.FileSpec;
import com.telsalix.p4java.mapapi.MapTableT;
import com.telsalix.p4java.option.server.SetFileAttributesOptions;
import com.telsalix.search.Task;
import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.elastic.ElasticHelper;
import com.telsalix.search.elastic.ElasticRestClient;
import com.telsalix.search.elastic.PerforceAlias;
import com.telsalix.search.exception.HSElasticException;
import com.telsalix.search.indexer.DefaultQueue;
import com.telsalix.search.indexer.QueueID;
import com.telsalix.search.indexer.changes.ChangeIndexTask;
import com.telsalix.search.indexer.changes.RevisionIndexTask;
import com.telsalix.search.indexer.users.UserIndexTask;
import com.telsalix.search.model.IndexFilterModel;
import com.telsalix.search.model.RevisionRequestModel;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.ConnectionSession;
import com.telsalix.search.perforce.connection.MapTableBuilder;
import com.telsalix.search.perforce.connection.P4JavaHelper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.elasticsearch.client.RestClient;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Indexing, the queues and their journal, aliases and the index filters. */
class IndexTest {

	@BeforeAll
	static void up() throws Exception {
		// Started once for the class. Tests share its server and index, so each one waits for
		// documents indexed after its own start time.
		Stack.start();
	}

	/** Submits files (name -> content) under DEPOT/sub as bruno; returns the change number. */
	private static long submit(final String sub, final Map<String, byte[]> files) throws Exception {
		// Map keys may hold subfolders, such as "skip/hidden.txt", hence the parent directories.
		final Path dir = Files.createTempDirectory("jobsB");
		for (final Map.Entry<String, byte[]> f : files.entrySet()) {
			Files.createDirectories(dir.resolve(f.getKey()).getParent());
			Files.write(dir.resolve(f.getKey()), f.getValue());
		}
		// The submit prints the new change number. The description "jobsB <sub>" is what
		// changeRecordPurgedRewrittenAndPatched checks.
		return Long.parseLong(Stack.p4d("-u", "admin", "-P", "adminpw", "submit", "--user", "bruno", "--description",
				"jobsB " + sub, "--folder", dir.toString(), "--depot-path", Stack.DEPOT + "/" + sub).trim());
	}

	/** The document with this id in the run's index (read from Elasticsearch itself), or null. */
	private static JsonObject doc(final String id) throws Exception {
		// Reads Elasticsearch directly through the run's alias, bypassing the service under test.
		// Ids hold "/" and "#", so they are URL-encoded.
		final JsonObject r = Stack.json(Stack.call("GET", "http://localhost:9200/alias-" + ServiceConfiguration.getIndex()
				+ "/_doc/" + URLEncoder.encode(id, StandardCharsets.UTF_8), null).body());
		return r.get("found").getAsBoolean() ? r.getAsJsonObject("_source") : null;
	}

	private static void until(final Callable<Boolean> done) throws Exception {
		// At most 150 polls, 200 ms apart: about 30 seconds.
		for (int i = 0; i < 150 && !done.call(); i++) {
			Thread.sleep(200);
		}
		// The final check asserts, so a timeout fails with a message.
		assertTrue(done.call(), "not reached in time");
	}

	private static boolean indexedSince(final String id, final long t0) throws Exception {
		final JsonObject d = doc(id);
		// indexDate must be at or after t0, so a document left by an earlier test does not count.
		return d != null && d.get("indexDate").getAsLong() >= t0;
	}

	private static byte[] png() throws Exception {
		// A 40 x 30 RGB image with one non-black pixel at (5, 5).
		final BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		image.setRGB(5, 5, 0xff8800);
		final ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	private static JsonObject data(final String path) throws Exception {
		return Stack.json(Stack.admin("GET", path, null).body()).getAsJsonObject("data");
	}

	private static RevisionRequestModel revision(final String depotFile, final int rev) {
		return new Gson().fromJson("{\"depotFile\":\"" + depotFile + "\",\"rev\":" + rev + ",\"force\":true}", RevisionRequestModel.class);
	}

	@Test
	void indexOneChange() throws Exception {
		// Taken before the request, so only documents produced by this request pass indexedSince.
		final long t0 = System.currentTimeMillis();
		assertEquals(200, Stack.admin("GET", "index/change/" + Stack.change1, null).statusCode());
		until(() -> indexedSince("change-" + Stack.change1, t0) && indexedSince("content-" + Stack.DEPOT + "/plan.txt#1", t0));
		final String ids = "\"change-" + Stack.change1 + "\",\"asset-" + Stack.DEPOT + "/docs/guide.txt#1\",\"content-"
				+ Stack.DEPOT + "/docs/guide.txt#1\",\"asset-" + Stack.DEPOT + "/plan.txt#1\"";
		final String found = Stack.as(Stack.login("bruno", "secret"), "POST", "search/raw",
				"{\"query\":{\"ids\":{\"values\":[" + ids + "]}}}").body();
		// Four ids: the change record, the asset and content of guide.txt, and the asset of
		// plan.txt, searched as bruno.
		assertEquals(4, Stack.json(found).getAsJsonObject("hits").getAsJsonArray("hits").size(), found);
		// Change 0 is rejected.
		assertEquals(400, Stack.admin("GET", "index/change/0", null).statusCode());
	}

	@Test
	void indexChangeRangeAndEstimate() throws Exception {
		final long t0 = System.currentTimeMillis();
		final String range = "{\"depotFile\":\"" + Stack.DEPOT + "/...\",\"from\":\"%d\",\"to\":\"%d\",\"force\":true}";
		// The range from change1 to change2 queues two changes.
		assertEquals(2, Stack.json(Stack.admin("POST", "index/changes", range.formatted(Stack.change1, Stack.change2)).body())
				.getAsJsonObject("data").get("size").getAsInt());
		until(() -> indexedSince("asset-" + Stack.DEPOT + "/img/logo.png#1", t0) && indexedSince("change-" + Stack.change1, t0));
		// guest has no changes in the depot, so nothing is queued.
		assertEquals(0, Stack.json(Stack.admin("POST", "index/changes", "{\"depotFile\":\"" + Stack.DEPOT + "/...\",\"user\":\"guest\"}")
				.body()).getAsJsonObject("data").get("size").getAsInt());
		// A path without the leading // is rejected.
		assertEquals(400, Stack.admin("POST", "index/changes", "{\"depotFile\":\"depot/nowhere\"}").statusCode());
		final JsonObject both = Stack.json(Stack.admin("POST", "index/estimate", range.formatted(Stack.change1, Stack.change2)).body())
				.getAsJsonObject("data");
		// Three files across both changes; change2 alone holds one.
		assertEquals(3, both.get("fileCount").getAsInt());
		assertTrue(both.get("totalSize").getAsLong() > 73 && both.get("estimate").getAsFloat() >= 0, both.toString());
		final String one = Stack.admin("POST", "index/estimate", range.formatted(Stack.change2, Stack.change2)).body();
		assertEquals(1, Stack.json(one).getAsJsonObject("data").get("fileCount").getAsInt(), one);
	}

	@Test
	void indexRevision() throws Exception {
		final long t0 = System.currentTimeMillis();
		final String body = "{\"depotFile\":\"" + Stack.DEPOT + "/docs/guide.txt\",\"rev\":1,\"force\":true}";
		assertEquals(200, Stack.admin("POST", "index/revision", body).statusCode());
		until(() -> indexedSince("asset-" + Stack.DEPOT + "/docs/guide.txt#1", t0) && indexedSince("content-" + Stack.DEPOT + "/docs/guide.txt#1", t0));
		assertTrue(doc("content-" + Stack.DEPOT + "/docs/guide.txt#1").get("content").getAsString().contains("zebra guide"));
		// Revision 0 is rejected.
		assertEquals(400, Stack.admin("POST", "index/revision", body.replace("\"rev\":1", "\"rev\":0")).statusCode());
	}

	@Test
	void indexUsers() throws Exception {
		final long t0 = System.currentTimeMillis();
		assertTrue(Stack.json(Stack.admin("POST", "index/users", null).body()).getAsJsonObject("data").get("size").getAsInt() >= 3);
		until(() -> indexedSince("user-bruno", t0));
		assertEquals("Bruno Brown", doc("user-bruno").get("fullName").getAsString());
		assertEquals("bruno@example.com", doc("user-bruno").get("email").getAsString());
		// Only the admin may queue users; bruno gets 401.
		assertEquals(401, Stack.as(Stack.login("bruno", "secret"), "POST", "index/users", null).statusCode());
	}

	@Test
	void changeRecordPurgedRewrittenAndPatched() throws Exception {
		final long change = submit("spec", Map.of("a.txt", "spec file".getBytes()));
		Stack.admin("GET", "index/change/" + change, null);
		until(() -> doc("change-" + change) != null && doc("asset-" + Stack.DEPOT + "/spec/a.txt#1") != null);
		final JsonObject before = doc("change-" + change);
		// Deleting the change record leaves its asset documents in place.
		assertEquals(200, Stack.admin("DELETE", "index/change/spec/" + change, null).statusCode());
		assertNull(doc("change-" + change));
		assertTrue(doc("asset-" + Stack.DEPOT + "/spec/a.txt#1") != null, "only the change record is purged");
		// PUT rebuilds the record from the server, so the description comes back.
		assertEquals(200, Stack.admin("PUT", "index/change/spec/" + change, null).statusCode());
		assertEquals("jobsB spec", doc("change-" + change).get("description").getAsString());
		// PATCH must leave every field listed below equal to the first indexing.
		final var patched = Stack.admin("PATCH", "index/change/spec/" + change, null);
		assertEquals(200, patched.statusCode(), patched.body());
		final JsonObject after = doc("change-" + change);
		for (final String field : List.of("change", "date", "user", "depotFile", "description", "restricted")) {
			assertEquals(before.get(field), after.get(field), field);
		}
		// An unknown change fails with 500; a negative change number is rejected with 400.
		assertEquals(500, Stack.admin("PATCH", "index/change/spec/99999999", null).statusCode());
		assertEquals(400, Stack.admin("PUT", "index/change/spec/-1", null).statusCode());
	}

	@Test
	void assetAttributesUpdatedAndAssetDeleted() throws Exception {
		final byte[] png = png();
		final long change = submit("asset", Map.of("pic.png", png));
		final String depotFile = Stack.DEPOT + "/asset/pic.png";
		Stack.admin("GET", "index/change/" + change, null);
		until(() -> doc("asset-" + depotFile + "#1") != null);
		final IFileSpec spec = new FileSpec(depotFile + "#1");
		try (CloseableConnection p4 = ConnectionSession.getIndexConnection()) { // as 'p4 attribute -f' would
			final SetFileAttributesOptions opts = new SetFileAttributesOptions();
			opts.setSetOnSubmittedFiles(true);
			P4JavaHelper.throwExceptionOnError(p4.setFileAttributes(List.of(spec), Map.of("dam_tag_colour", "orange"), opts));
			P4JavaHelper.throwExceptionOnError(p4.setFileAttributes(List.of(spec), "preview", new ByteArrayInputStream(png), opts));
		}
		final String body = "{\"argsQuoted\":\"" + URLEncoder.encode(depotFile, StandardCharsets.UTF_8)
				+ "\",\"client\":\"jobsb-ws\",\"clientcwd\":\"/home/bruno/ws\"}";
		assertEquals(200, Stack.admin("PATCH", "index/asset", body).statusCode());
		// Waits for the new tag value to reach the asset document.
		until(() -> doc("asset-" + depotFile + "#1").toString().contains("orange"));
		assertFalse(doc("asset-" + depotFile + "#1").get("blur").getAsString().isEmpty());
		try (CloseableConnection p4 = ConnectionSession.getIndexConnection()) { // the thumbnail made from the preview
			assertTrue(P4JavaHelper.fetchAllAttributes(p4, spec).keySet().containsAll(List.of("blur", "thumb", "preview")));
		}
		// A bare file name is rejected.
		assertEquals(400, Stack.admin("DELETE", "index/asset", "{\"argsQuoted\":\"x.png\"}").statusCode());
		assertEquals(200, Stack.admin("DELETE", "index/asset", body).statusCode());
		assertNull(doc("asset-" + depotFile + "#1"));
	}

	@Test
	void queuesAndJournalCompaction() throws Exception {
		// Reset first so the completed list holds only this test's tasks.
		assertEquals(200, Stack.admin("GET", "index/reset", null).statusCode());
		Stack.admin("GET", "index/change/" + Stack.change2, null);
		until(() -> {
			final String done = Stack.admin("GET", "index/completed", null).body();
			// Both the change task (c:) and at least one of its file tasks (f:<change>-...) must
			// reach COMPLETED.
			return done.contains("\"c:" + Stack.change2 + "\",\"state\":\"COMPLETED")
					&& done.matches("(?s).*\"f:" + Stack.change2 + "-[^\"]*\",\"state\":\"COMPLETED.*");
		});
		final JsonObject progress = data("index/progress");
		for (final QueueID q : QueueID.values()) {
			assertEquals(0, progress.get(q.getName()).getAsInt(), q.getName());
		}
		assertTrue(data("index/status").has("thread-status"));
		final Path jnl = Path.of(ServiceConfiguration.getJnlPath());
		// A finished task leaves a removal line, "-c:<change>", in the journal.
		assertTrue(Files.readString(jnl.resolve("IndexQueue.jnl")).contains("-c:" + Stack.change2 + "\n"));
		final RevisionIndexTask pending = new RevisionIndexTask(new PerforceAlias(QueueID.INDEX_QUEUE), revision("//depot/pending.txt", 3));
		// Added to the journal only, so it is still pending at compaction.
		QueueID.INDEX_QUEUE.getQueue().getJnl().add(pending); // journaled, never run
		// A threshold of 0 forces the compaction; the finally block sets it to 1000 afterwards.
		ServiceConfiguration.setProperty("com.telsalix.p4search.index.journal-threshold", "0");
		try {
			assertEquals(200, Stack.admin("GET", "index/journal/compact", null).statusCode());
		} finally {
			ServiceConfiguration.setProperty("com.telsalix.p4search.index.journal-threshold", "1000");
		}
		final String checkpoint = Files.readString(jnl.resolve("IndexQueue.ckp"));
		// The checkpoint keeps the pending revision and drops the finished change.
		assertTrue(checkpoint.contains("+r://depot/pending.txt#3:"), checkpoint);
		assertFalse(checkpoint.contains("c:" + Stack.change2 + ":"), checkpoint);
		assertEquals(200, Stack.admin("GET", "index/clear", null).statusCode());
		for (final Path file : List.of(jnl.resolve("IndexQueue.jnl"), jnl.resolve("IndexQueue.ckp"))) { // nothing left to replay
			assertFalse(Files.exists(file) && Files.readString(file).contains("pending.txt"), file.toString());
		}
		assertEquals(200, Stack.admin("GET", "index/reset", null).statusCode());
		// Reset also empties the completed list.
		assertFalse(data("index/completed").toString().contains("c:" + Stack.change2 + "\""));
	}

	@Test
	void aliasesListedAndDeleted() throws Exception {
		// The timestamp keeps the alias unique to this run.
		final String id = "jobsb" + System.currentTimeMillis();
		ElasticHelper.createPolicyTemplateIndex(id); // a throwaway alias, made as the program makes its own
		// Checks that looking up the first alias does not also match this one.
		ElasticHelper.createPolicyTemplateIndex(id + "2"); // and one whose id starts with the first one's
		assertEquals("index-" + id + "-000001", data("admin/aliases").getAsJsonArray("alias-" + id).get(0).getAsJsonObject().get("name").getAsString());
		final JsonObject one = data("admin/aliases/alias-" + id);
		assertEquals("index-" + id + "-000001", one.getAsJsonArray("Indices").get(0).getAsJsonObject().get("name").getAsString());
		// Only one index: the indices of the alias for id + "2" are not counted.
		assertEquals(1, one.getAsJsonArray("Indices").size(), one.toString());
		assertEquals("template-" + id, one.getAsJsonArray("Templates").get(0).getAsJsonObject().get("name").getAsString());
		assertEquals("policy-" + id, one.getAsJsonArray("Policies").get(0).getAsJsonObject().get("name").getAsString());
		final String es = "http://localhost:9200/";
		Stack.call("PUT", es + "index-" + id + "-000002", null); // the lifecycle rolled over, then deleted the first index
		Stack.call("POST", es + "_aliases", "{\"actions\":[{\"add\":{\"index\":\"index-" + id + "-000002\",\"alias\":\"alias-" + id
				+ "\",\"is_write_index\":true}}]}", "Content-Type", "application/json");
		Stack.call("DELETE", es + "index-" + id + "-000001", null);
		ElasticHelper.createPolicyTemplateIndex(id); // as at a restart
		// The rerun must not recreate the deleted first index.
		assertEquals(404, Stack.call("GET", es + "index-" + id + "-000001", null).statusCode());
		assertEquals(204, Stack.admin("DELETE", "admin/aliases/alias-" + id, null).statusCode());
		assertFalse(data("admin/aliases").has("alias-" + id));
		// Deleting the first alias leaves the second alias's index in place.
		assertEquals(200, Stack.call("GET", es + "index-" + id + "2-000001", null).statusCode());
		assertEquals(204, Stack.admin("DELETE", "admin/aliases/alias-" + id + "2", null).statusCode());
		// The first alias's template and policy go with it.
		assertEquals(404, Stack.call("GET", "http://localhost:9200/_index_template/template-" + id, null).statusCode());
		assertEquals(404, Stack.call("GET", "http://localhost:9200/_ilm/policy/policy-" + id, null).statusCode());
		// The run's own alias is untouched.
		assertTrue(data("admin/aliases").has("alias-" + ServiceConfiguration.getIndex()));
		assertEquals(400, Stack.admin("GET", "admin/aliases/x", null).statusCode());
	}

	@Test
	void indexAndTypeFilters() throws Exception {
		// Current filters and types are saved and restored in the finally block, since other tests
		// share them.
		final String filters = data("index/filter").toString();
		final JsonObject types = data("index/type");
		try {
			final IndexFilterModel filter = new Gson().fromJson(filters, IndexFilterModel.class);
			final String skip = Stack.DEPOT + "/filter/skip/...";
			// Because the repeated exclude is dropped, skip/back stays included under the excluded
			// skip folder.
			for (final String line : List.of("-" + skip, Stack.DEPOT + "/filter/skip/back/...", "-" + skip)) {
				filter.addFilter(line); // later lines win; a line already listed is not added again
			}
			assertEquals(200, Stack.admin("POST", "index/filter", filter.toJson()).statusCode());
			assertTrue(Files.readString(Path.of("etc/indexFilter.json")).contains("\"type\":\"EXCLUDE\",\"left\":\"" + skip + "\""));
			final JsonObject noImages = types.deepCopy();
			noImages.getAsJsonArray("categories").forEach(c -> {
				if ("IMAGE".equals(c.getAsJsonObject().get("id").getAsString())) {
					c.getAsJsonObject().addProperty("state", "EXCLUDE");
					c.getAsJsonObject().getAsJsonArray("types").forEach(t -> t.getAsJsonObject().addProperty("state", "EXCLUDE"));
				}
			});
			assertEquals(200, Stack.admin("POST", "index/type", noImages.toString()).statusCode());
			// Every IMAGE type is excluded along with the category.
			assertTrue(Files.readString(Path.of("etc/typesFilter.json")).contains("{\"state\":\"EXCLUDE\",\"category\":\"IMAGE\""));
			final long change = submit("filter", Map.of("keep.txt", "kept".getBytes(), "skip/hidden.txt", "hidden".getBytes(),
					"skip/back/again.txt", "again".getBytes(), "pic.png", png()));
			Stack.admin("GET", "index/change/" + change, null);
			final String asset = "asset-" + Stack.DEPOT + "/filter/";
			until(() -> doc("change-" + change) != null && doc(asset + "keep.txt#1") != null && doc(asset + "pic.png#1") != null
					&& doc(asset + "skip/back/again.txt#1") != null);
			// Excluded by its path.
			assertNull(doc(asset + "skip/hidden.txt#1"));
			assertFalse(doc(asset + "pic.png#1").has("metadata"), "image types are not parsed");
			assertTrue(doc(asset + "keep.txt#1").has("metadata"));
			// OVERLAY is not an accepted filter type.
			assertEquals(400, Stack.admin("POST", "index/filter", "{\"filters\":[{\"type\":\"OVERLAY\",\"left\":\"//...\"}]}").statusCode());
			// Only the first INCLUDE state is changed, to a value that is not accepted.
			assertEquals(400, Stack.admin("POST", "index/type", types.toString().replaceFirst("\"INCLUDE\"", "\"UNDEFINED\"")).statusCode());
			assertEquals(200, Stack.admin("DELETE", "index/filter", null).statusCode());
			assertNull(MapTableBuilder.buildFilteredMapTable().check(MapTableT.LHS, Stack.DEPOT + "/filter/keep.txt")); // nothing indexed
		} finally {
			Stack.admin("POST", "index/filter", filters);
			Stack.admin("POST", "index/type", types.toString());
		}
	}

	@Test
	void elasticClientsClosedWhenReplaced() throws Exception {
		final RestClient replaced = ElasticRestClient.getLowLevelClient();
		ElasticRestClient.refresh(); // as a configuration reload does
		assertFalse(replaced.isRunning());
		final String hosts = ServiceConfiguration.getElasticHosts();
		final Set<String> threads = restClientThreads();
		ServiceConfiguration.setProperty("com.telsalix.p4search.elastic.hosts", "http://localhost:1"); // nothing listens there
		try {
			assertThrows(HSElasticException.class, ElasticRestClient::refresh);
			assertTrue(threads.containsAll(restClientThreads()), "the client that could not connect is closed");
		} finally {
			ServiceConfiguration.setProperty("com.telsalix.p4search.elastic.hosts", hosts);
		}
	}

	private static Set<String> restClientThreads() {
		return Thread.getAllStackTraces().keySet().stream().map(Thread::getName)
				.filter(n -> n.startsWith("elasticsearch-rest-client-")).collect(Collectors.toSet());
	}

	@Test
	void journalReplaysPendingTasksAfterRestart() throws Exception {
		final String name = "JobsB" + System.currentTimeMillis();
		// A unique name gives this test its own journal file.
		final DefaultQueue before = new DefaultQueue(name, 100) { };
		final PerforceAlias alias = new PerforceAlias(QueueID.INDEX_QUEUE);
		final RevisionIndexTask revision = new RevisionIndexTask(alias, revision("//depot/a b/x.txt", 2));
		final UserIndexTask user = new UserIndexTask(alias, new UserSummary("zed", "Zed", "zed@example.com"));
		before.add(revision);
		before.add(user);
		// Only the revision task is left pending.
		before.getJnl().remove(user); // finished before the restart
		// an entry written by an older version: a plain index name and no queue ID, after a line that cannot be read
		final String old = "{\"index\":{\"index\":\"perforce1\"},\"change\":77,\"force\":true,\"taskID\":\"c:77\"}";
		Files.writeString(Path.of(ServiceConfiguration.getJnlPath(), name + ".jnl"),
				"+z:1:e30=\n+c:77:" + Base64.getEncoder().encodeToString(old.getBytes()) + "\n", StandardOpenOption.APPEND);
		// The second restart sees the same two tasks only because the first one journaled them
		// again.
		for (int restart = 0; restart < 2; restart++) { // replayed entries are journaled again for the next restart
			final DefaultQueue after = new DefaultQueue(name, 100) { };
			after.startJnl();
			final List<Task> tasks = after.list();
			assertEquals(2, tasks.size());
			assertEquals(revision.toData(), tasks.get(0).toData());
			// The old entry is read back with queue ID INDEX_QUEUE and the alias
			// "alias-perforce1".
			assertEquals("{\"index\":{\"queueID\":\"INDEX_QUEUE\",\"index\":\"alias-perforce1\"},\"change\":77,\"force\":true,"
					+ "\"taskID\":\"c:77\"}", tasks.get(1).toData());
			// The "c:" prefix yields a ChangeIndexTask.
			assertTrue(tasks.get(1) instanceof ChangeIndexTask);
		}
	}
}
