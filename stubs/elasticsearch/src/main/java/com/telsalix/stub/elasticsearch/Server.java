/*
 * Stand-in of the Elasticsearch server (and of its p4search-filter plugin) for P4Search's tests and local runs.
 */
package com.telsalix.stub.elasticsearch;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * An Elasticsearch 8.19.9 node on a localhost port, keeping its indices in memory, with the p4search-filter
 * plugin. Usage: {@code java -jar elasticsearch.jar [--port 9200]}.
 */
public final class Server {

	static final String NODE_ID = "stubnode";
	static final String VERSION = "8.19.9";
	/** The p4search-filter version: the program's release (year.release), the part of the build version its plugin check compares. */
	static final String PLUGIN_VERSION = "2025.2";

	private final Store store = new Store();

	private record Answer(int status, JsonNode body) {
	}

	public static void main(String[] args) throws IOException {
		int port = 9200;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--port") && i + 1 < args.length) {
				port = Integer.parseInt(args[++i]);
			} else if (args[i].startsWith("--port=")) {
				port = Integer.parseInt(args[i].substring(7));
			} else {
				System.err.println("usage: java -jar elasticsearch.jar [--port 9200]");
				System.exit(2);
			}
		}
		final Server server = new Server();
		final HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 64);
		http.createContext("/", server::handle);
		http.setExecutor(Executors.newFixedThreadPool(8));
		http.start();
		System.out.println("Elasticsearch stand-in " + VERSION + " listening on http://localhost:" + port);
	}

	private void handle(HttpExchange ex) throws IOException {
		final String method = ex.getRequestMethod();
		final String path = ex.getRequestURI().getRawPath();
		Answer answer;
		try {
			final List<String> seg = new ArrayList<>();
			for (String s : path.split("/")) {
				if (!s.isEmpty()) {
					seg.add(URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8));
				}
			}
			final Map<String, String> params = new HashMap<>();
			final String query = ex.getRequestURI().getRawQuery();
			if (query != null) {
				for (String p : query.split("&")) {
					final String[] kv = p.split("=", 2);
					params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
							kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "true");
				}
			}
			final String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			synchronized (store) {
				answer = route(method, seg, params, body);
			}
		} catch (EsException e) {
			answer = new Answer(e.status, e.toJson());
		} catch (IllegalArgumentException e) {
			answer = new Answer(400, EsException.badRequest("illegal_argument_exception", String.valueOf(e.getMessage())).toJson());
		} catch (RuntimeException e) {
			answer = new Answer(500, new EsException(500, "exception", String.valueOf(e)).toJson());
		}
		System.out.println(method + " " + ex.getRequestURI() + " " + answer.status());
		final String accept = String.valueOf(ex.getRequestHeaders().getFirst("Accept"));
		ex.getResponseHeaders().set("X-Elastic-Product", "Elasticsearch");
		ex.getResponseHeaders().set("Content-Type", accept.contains("compatible-with=8")
				? "application/vnd.elasticsearch+json;compatible-with=8" : "application/json; charset=UTF-8");
		final byte[] bytes = answer.body() == null ? new byte[0] : Store.JSON.writeValueAsBytes(answer.body());
		if (method.equals("HEAD") || bytes.length == 0) {
			ex.sendResponseHeaders(answer.status(), -1);
		} else {
			ex.sendResponseHeaders(answer.status(), bytes.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(bytes);
			}
		}
		ex.close();
	}

	static JsonNode parse(String text) {
		if (text == null || text.isBlank()) {
			return Store.JSON.createObjectNode();
		}
		try {
			return Store.JSON.readTree(text);
		} catch (JsonProcessingException e) {
			throw EsException.badRequest("x_content_parse_exception", "failed to parse the request body: " + e.getOriginalMessage());
		}
	}

	private static Answer ok(JsonNode body) {
		return new Answer(200, body);
	}

	private static ObjectNode acknowledged() {
		return Store.JSON.createObjectNode().put("acknowledged", true);
	}

	private static Answer noHandler(String method, List<String> seg) {
		throw EsException.badRequest("illegal_argument_exception",
				"no handler found for uri [/" + String.join("/", seg) + "] and method [" + method + "]");
	}

	// ---- routing -----------------------------------------------------------------------------------------------

	private Answer route(String method, List<String> seg, Map<String, String> params, String body) {
		final String first = seg.isEmpty() ? "" : seg.get(0);
		final String second = seg.size() > 1 ? seg.get(1) : null;
		final String third = seg.size() > 2 ? seg.get(2) : null;
		final boolean read = method.equals("GET") || method.equals("HEAD");
		switch (first) {
			case "":
				return read ? ok(info()) : noHandler(method, seg);
			case "_cluster":
				// Health is always green, with one node and every shard active, whatever the store
				// holds; Elasticsearch reports the cluster's real state.
				return "health".equals(second) ? ok(health()) : noHandler(method, seg);
			case "_cat":
				return ok(cat(second, third));
			case "_ilm":
				return "policy".equals(second) ? policy(method, third, body) : noHandler(method, seg);
			case "_index_template":
				return template(method, second, body);
			case "_aliases":
				// Only POST is routed here, unlike Elasticsearch, which also answers GET /_aliases
				// with the aliases of every index.
				return method.equals("POST") ? ok(aliases(parse(body))) : noHandler(method, seg);
			case "_bulk":
				return ok(store.bulk(body, null));
			case "_search":
				return ok(Search.search(store.resolve("*", true), parse(body), params));
			case "_refresh":
				// A refresh changes no state in this stub and only reports one shard per index; in
				// Elasticsearch a refresh is what makes recent writes visible to search.
				return ok(shards(store.indices.size()));
			case "_tasks": {
				final ObjectNode task = store.tasks.get(second);
				if (task == null) {
					throw EsException.notFound("task [" + second + "] isn't running and hasn't stored its results");
				}
				return ok(task);
			}
			default:
				if (first.startsWith("_")) {
					return noHandler(method, seg);
				}
		}
		final boolean lenient = "true".equals(params.get("ignore_unavailable"));
		if (second == null) {
			return index(method, first, params, body);
		}
		switch (second) {
			case "_search":
				return ok(Search.search(store.resolve(first, lenient), parse(body), params));
			case "_mapping":
			case "_settings": {
				final List<Store.Index> targets = store.resolve(first, lenient);
				if (!read) {
					for (Store.Index idx : targets) {
						if (second.equals("_mapping")) {
							store.putMapping(idx, parse(body));
						} else {
							Store.flattenSettings(parse(body), "", idx.settings);
						}
					}
					return ok(acknowledged());
				}
				final ObjectNode out = Store.JSON.createObjectNode();
				targets.forEach(i -> out.putObject(i.name).set(second.equals("_mapping") ? "mappings" : "settings",
						second.equals("_mapping") ? i.mappings : i.settingsJson()));
				return ok(out);
			}
			case "_refresh":
				return ok(shards(store.resolve(first, lenient).size()));
			case "_bulk":
				return ok(store.bulk(body, first));
			case "_doc":
			case "_create":
				return doc(method, first, second, third, params, body);
			case "_update": {
				final ObjectNode r = store.update(store.writeIndex(first), third, parse(body));
				return new Answer(r.remove("status").asInt(), r);
			}
			case "_delete_by_query":
			case "_update_by_query": {
				final boolean update = second.equals("_update_by_query");
				final ObjectNode r = store.byQuery(store.resolve(first, lenient), parse(body), update);
				// The byQuery call above has already done the whole job before a task is returned,
				// unlike Elasticsearch, which runs the request in the background and lets the
				// caller poll _tasks for its progress.
				if ("false".equals(params.get("wait_for_completion"))) {
					return ok(store.task("indices:data/write/" + (update ? "update" : "delete") + "/byquery",
							second.substring(1).replace('_', '-') + " [" + first + "]", r));
				}
				return ok(r);
			}
			default:
				return noHandler(method, seg);
		}
	}

	private Answer index(String method, String name, Map<String, String> params, String body) {
		switch (method) {
			case "PUT": {
				final Store.Index idx = store.createIndex(name, parse(body));
				return ok(acknowledged().put("shards_acknowledged", true).put("index", idx.name));
			}
			case "GET":
			case "HEAD": {
				final List<Store.Index> targets = store.resolve(name, "true".equals(params.get("ignore_unavailable")));
				if (targets.isEmpty() && "false".equals(params.get("allow_no_indices"))) {
					throw EsException.indexNotFound(name);
				}
				final ObjectNode out = Store.JSON.createObjectNode();
				for (Store.Index idx : targets) {
					final ObjectNode state = out.putObject(idx.name);
					final ObjectNode aliases = state.putObject("aliases");
					idx.aliases.forEach(aliases::set);
					state.set("mappings", idx.mappings);
					state.set("settings", idx.settingsJson());
				}
				return ok(out);
			}
			case "DELETE": {
				for (String n : name.split(",")) {
					if (n.contains("*") || n.equals("_all")) {
						throw EsException.badRequest("illegal_argument_exception", "Wildcard expressions or all indices are not allowed");
					}
					if (store.indices.remove(n) == null) {
						throw EsException.indexNotFound(n);
					}
				}
				return ok(acknowledged());
			}
			default:
				return noHandler(method, List.of(name));
		}
	}

	private Answer doc(String method, String index, String api, String id, Map<String, String> params, String body) {
		if (method.equals("GET") || method.equals("HEAD")) {
			for (Store.Index idx : store.resolve(index, false)) {
				final Store.Doc doc = idx.docs.get(id);
				if (doc != null) {
					final ObjectNode out = Store.JSON.createObjectNode().put("_index", idx.name).put("_id", id)
							.put("_version", doc.version).put("_seq_no", doc.seqNo).put("_primary_term", 1).put("found", true);
					final JsonNode source = Search.filterSource(params.containsKey("_source")
							? Store.JSON.getNodeFactory().textNode(params.get("_source")) : null, doc.source);
					if (source != null) {
						out.set("_source", source);
					}
					return ok(out);
				}
			}
			return new Answer(404, Store.JSON.createObjectNode().put("_index", index).put("_id", id).put("found", false));
		}
		final ObjectNode r;
		if (method.equals("DELETE")) {
			final Store.Index idx = store.resolve(index, false).stream().filter(i -> i.docs.containsKey(id)).findFirst()
					.orElseGet(() -> store.writeIndex(index));
			r = store.delete(idx, id);
		} else {
			r = store.index(store.writeIndex(index), id, parse(body), api.equals("_create") || "create".equals(params.get("op_type")));
		}
		return new Answer(r.remove("status").asInt(), r);
	}

	// ---- cluster -----------------------------------------------------------------------------------------------

	private static ObjectNode info() {
		final ObjectNode info = Store.JSON.createObjectNode().put("name", NODE_ID).put("cluster_name", "elasticsearch")
				.put("cluster_uuid", "p4search-stand-in-cluster");
		info.putObject("version").put("number", VERSION).put("build_flavor", "default").put("build_type", "tar")
				.put("build_hash", "0000000000000000000000000000000000000000").put("build_date", "2025-12-01T00:00:00.000Z")
				.put("build_snapshot", false).put("lucene_version", "9.12.2")
				.put("minimum_wire_compatibility_version", "7.17.0").put("minimum_index_compatibility_version", "7.0.0");
		return info.put("tagline", "You Know, for Search");
	}

	private ObjectNode health() {
		final int shards = store.indices.size();
		return Store.JSON.createObjectNode().put("cluster_name", "elasticsearch").put("status", "green")
				.put("timed_out", false).put("number_of_nodes", 1).put("number_of_data_nodes", 1)
				.put("active_primary_shards", shards).put("active_shards", shards).put("relocating_shards", 0)
				.put("initializing_shards", 0).put("unassigned_shards", 0).put("unassigned_primary_shards", 0)
				.put("delayed_unassigned_shards", 0).put("number_of_pending_tasks", 0).put("number_of_in_flight_fetch", 0)
				.put("task_max_waiting_in_queue_millis", 0).put("active_shards_percent_as_number", 100.0);
	}

	private static ObjectNode shards(int n) {
		final ObjectNode out = Store.JSON.createObjectNode();
		out.putObject("_shards").put("total", n).put("successful", n).put("failed", 0);
		return out;
	}

	private ArrayNode cat(String what, String expr) {
		// Rows always come back as a JSON array, while Elasticsearch's _cat APIs answer with a
		// plain-text table unless the request asks for format=json.
		final ArrayNode rows = Store.JSON.createArrayNode();
		if ("plugins".equals(what)) {
			rows.addObject().put("name", NODE_ID).put("component", "p4search-filter").put("version", PLUGIN_VERSION)
					.put("description", "P4Search permission filter: script query of lang p4");
		} else if ("aliases".equals(what)) {
			final List<Pattern> names = new ArrayList<>();
			for (String n : (expr == null ? "*" : expr).split(",")) {
				names.add(Store.glob(n));
			}
			store.indices.values().forEach(idx -> idx.aliases.forEach((alias, props) -> {
				if (names.stream().anyMatch(p -> p.matcher(alias).matches())) {
					// filter and both routing columns are always "-" here, even when the alias
					// properties carry a filter or routing, which Elasticsearch marks in these
					// columns.
					rows.addObject().put("alias", alias).put("index", idx.name).put("filter", "-")
							.put("routing.index", "-").put("routing.search", "-")
							.put("is_write_index", props.has("is_write_index") ? props.get("is_write_index").asText() : "-");
				}
			}));
		} else if ("indices".equals(what)) {
			for (Store.Index idx : store.resolve(expr, false)) {
				long bytes = 0;
				for (Store.Doc d : idx.docs.values()) {
					// The size is estimated from the length of each source's JSON text, not from
					// the bytes the index stores on disk as Elasticsearch reports.
					bytes += d.source.toString().length();
				}
				final String size = bytes < 1024 ? bytes + "b" : bytes < 1 << 20 ? String.format("%.1fkb", bytes / 1024.0)
						: String.format("%.1fmb", bytes / 1048576.0);
				// Health, status, one primary and no replicas are fixed values here rather than
				// the index's real state.
				rows.addObject().put("health", "green").put("status", "open").put("index", idx.name).put("uuid", idx.uuid)
						.put("pri", "1").put("rep", "0").put("docs.count", String.valueOf(idx.docs.size()))
						.put("docs.deleted", "0").put("store.size", size).put("pri.store.size", size).put("dataset.size", size);
			}
		} else {
			throw EsException.badRequest("illegal_argument_exception", "the stand-in has no _cat/" + what);
		}
		return rows;
	}

	// ---- ILM, templates, aliases -------------------------------------------------------------------------------

	private Answer policy(String method, String name, String body) {
		if (method.equals("PUT")) {
			store.putPolicy(name, parse(body));
			return ok(acknowledged());
		}
		if (name != null && !name.contains("*") && !store.policies.containsKey(name)) {
			throw EsException.notFound("Lifecycle policy not found: " + name);
		}
		if (method.equals("DELETE")) {
			store.policies.remove(name);
			return ok(acknowledged());
		}
		final ObjectNode out = Store.JSON.createObjectNode();
		final Pattern p = Store.glob(name == null ? "*" : name);
		store.policies.forEach((n, policy) -> {
			if (p.matcher(n).matches()) {
				out.set(n, policy);
			}
		});
		return ok(out);
	}

	private Answer template(String method, String name, String body) {
		if (method.equals("PUT") || method.equals("POST")) {
			store.putTemplate(name, parse(body));
			return ok(acknowledged());
		}
		if (name != null && !name.contains("*") && !store.templates.containsKey(name)) {
			throw EsException.notFound("index template matching [" + name + "] not found");
		}
		if (method.equals("DELETE")) {
			store.templates.remove(name);
			return ok(acknowledged());
		}
		final ObjectNode out = Store.JSON.createObjectNode();
		final ArrayNode list = out.putArray("index_templates");
		final Pattern p = Store.glob(name == null ? "*" : name);
		store.templates.forEach((n, t) -> {
			if (p.matcher(n).matches()) {
				list.addObject().put("name", n).set("index_template", t);
			}
		});
		return ok(out);
	}

	private ObjectNode aliases(JsonNode body) {
		for (JsonNode action : body.path("actions")) {
			final String type = action.fieldNames().next();
			final JsonNode a = action.get(type);
			final List<String> indices = Queries.strings(a.has("indices") ? a.get("indices") : a.path("index"), null);
			final List<String> names = Queries.strings(a.has("aliases") ? a.get("aliases") : a.path("alias"), null);
			if (indices.isEmpty()) {
				throw EsException.badRequest("action_request_validation_exception", "Validation Failed: 1: One of [index] or [indices] is required;");
			}
			for (Store.Index idx : store.resolve(String.join(",", indices), false)) {
				switch (type) {
					case "add" -> names.forEach(n -> {
						final ObjectNode props = a.deepCopy();
						props.remove(List.of("index", "indices", "alias", "aliases"));
						if (props.path("is_write_index").asBoolean(false)) {
							store.aliased(n).forEach(i -> i.aliases.get(n).put("is_write_index", false));
						}
						idx.aliases.put(n, props);
					});
					case "remove" -> names.forEach(n -> {
						if (idx.aliases.remove(n) == null) {
							throw new EsException(404, "aliases_not_found_exception", "aliases [" + n + "] missing", n);
						}
					});
					case "remove_index" -> store.indices.remove(idx.name);
					default -> throw EsException.badRequest("illegal_argument_exception", "unknown alias action [" + type + "]");
				}
			}
		}
		return acknowledged().put("errors", false);
	}
}
