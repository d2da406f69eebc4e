/*
 * Stand-in of the Elasticsearch server (and of its p4search-filter plugin) for P4Search's tests and local runs.
 */
package com.telsalix.stub.elasticsearch;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The in-memory cluster: indices with their mappings, settings, aliases and documents, index templates, ILM
 * policies and finished tasks, and the write operations on them.
 */
final class Store {

	static final ObjectMapper JSON = new ObjectMapper();

	private static final Pattern DATE = Pattern.compile(
			"\\d{4}-\\d{2}-\\d{2}([T ]\\d{2}:\\d{2}(:\\d{2}(\\.\\d+)?)?(Z|[+-]\\d{2}:?\\d{2})?)?|\\d{4}/\\d{2}/\\d{2}( \\d{2}:\\d{2}:\\d{2})?");
	private static final Pattern ASSIGN = Pattern.compile("ctx\\._source\\.([\\w.]+)\\s*=\\s*(.+)");

	/** A mapped field: its type and the path of its values in the source (a multi-field reads its parent's). */
	record Field(String type, String source) {
	}

	static final class Doc {
		final String id;
		ObjectNode source;
		long version;
		long seqNo;

		Doc(String id) {
			this.id = id;
		}
	}

	static final class Index {
		final String name;
		final String uuid = UUID.randomUUID().toString().replace("-", "").substring(0, 22);
		ObjectNode mappings = JSON.createObjectNode();
		/** Settings by dotted name without the {@code index.} prefix. */
		final Map<String, JsonNode> settings = new TreeMap<>();
		final Map<String, ObjectNode> aliases = new TreeMap<>();
		final Map<String, Doc> docs = new LinkedHashMap<>();
		long seqNo;
		private Map<String, Field> fields;

		Index(String name) {
			this.name = name;
		}

		Map<String, Field> fields() {
			if (fields == null) {
				fields = new HashMap<>();
				flattenFields(mappings.path("properties"), "", fields);
			}
			return fields;
		}

		void mappingChanged() {
			fields = null;
		}

		ObjectNode settingsJson() {
			return nestSettings(settings);
		}
	}

	final Map<String, Index> indices = new TreeMap<>();
	final Map<String, ObjectNode> templates = new TreeMap<>();
	final Map<String, ObjectNode> policies = new TreeMap<>();
	final Map<String, ObjectNode> tasks = new HashMap<>();
	private long taskCount;

	// ---- index names -------------------------------------------------------------------------------------------

	/** Indices named by a comma list of names, aliases and {@code *} patterns; a missing name is a 404. */
	List<Index> resolve(String expr, boolean ignoreUnavailable) {
		final Map<String, Index> out = new TreeMap<>();
		final String all = expr == null || expr.isEmpty() || expr.equals("_all") ? "*" : expr;
		for (String part : all.split(",")) {
			if (part.contains("*")) {
				final Pattern p = glob(part);
				for (Index idx : indices.values()) {
					if (p.matcher(idx.name).matches() || idx.aliases.keySet().stream().anyMatch(a -> p.matcher(a).matches())) {
						out.put(idx.name, idx);
					}
				}
			} else if (indices.containsKey(part)) {
				out.put(part, indices.get(part));
			} else {
				final List<Index> aliased = aliased(part);
				if (aliased.isEmpty() && !ignoreUnavailable) {
					throw EsException.indexNotFound(part);
				}
				aliased.forEach(i -> out.put(i.name, i));
			}
		}
		return new ArrayList<>(out.values());
	}

	List<Index> aliased(String alias) {
		return indices.values().stream().filter(i -> i.aliases.containsKey(alias)).toList();
	}

	/** The index a write to {@code name} goes to: the index, the alias's write index, or a new index. */
	Index writeIndex(String name) {
		final Index idx = indices.get(name);
		if (idx != null) {
			return idx;
		}
		final List<Index> aliased = aliased(name);
		for (Index i : aliased) {
			if (i.aliases.get(name).path("is_write_index").asBoolean(false)) {
				return i;
			}
		}
		if (aliased.size() == 1) {
			return aliased.get(0);
		}
		if (!aliased.isEmpty()) {
			throw EsException.badRequest("illegal_argument_exception", "no write index is defined for alias [" + name
					+ "]. The write index may be explicitly disabled using is_write_index=false or the alias points to"
					+ " multiple indices without one being designated as a write index");
		}
		return createIndex(name, JSON.createObjectNode());
	}

	static Pattern glob(String pattern) {
		final StringBuilder sb = new StringBuilder();
		for (char c : pattern.toCharArray()) {
			sb.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
		}
		return Pattern.compile(sb.toString(), Pattern.DOTALL);
	}

	// ---- indices -----------------------------------------------------------------------------------------------

	/** Creates an index from the matching index template (highest priority) and the request body. */
	Index createIndex(String name, JsonNode body) {
		// Names are checked only for case, leading characters and forbidden characters, so "." and
		// "..", and names longer than 255 bytes, are accepted here, while Elasticsearch rejects
		// them.
		if (!name.equals(name.toLowerCase()) || name.startsWith("_") || name.startsWith("-") || name.startsWith("+")
				|| name.matches(".*[\\\\/*?\"<>| ,#:].*")) {
			throw new EsException(400, "invalid_index_name_exception", "Invalid index name [" + name + "]", name);
		}
		if (indices.containsKey(name)) {
			throw new EsException(400, "resource_already_exists_exception",
					"index [" + name + "/" + indices.get(name).uuid + "] already exists", name);
		}
		if (!aliased(name).isEmpty()) {
			throw new EsException(400, "invalid_index_name_exception",
					"Invalid index name [" + name + "], already exists as alias", name);
		}
		final Index idx = new Index(name);
		// Only the chosen template's own body is applied: the component templates listed in its
		// composed_of are never merged in, unlike Elasticsearch, which builds the index from those
		// components and then the template itself.
		final JsonNode template = matchTemplate(name).path("template");
		final ObjectNode mappings = JSON.createObjectNode();
		for (JsonNode part : List.of(template, body)) {
			flattenSettings(part.path("settings"), "", idx.settings);
			if (part.path("mappings").isObject()) {
				merge(mappings, part.get("mappings").deepCopy());
			}
			part.path("aliases").fields().forEachRemaining(a -> idx.aliases.put(a.getKey(), a.getValue().deepCopy()));
		}
		idx.mappings = expand(mappings);
		idx.settings.putIfAbsent("number_of_shards", new TextNode("1"));
		idx.settings.putIfAbsent("number_of_replicas", new TextNode("1"));
		idx.settings.put("uuid", new TextNode(idx.uuid));
		idx.settings.put("provided_name", new TextNode(name));
		idx.settings.put("creation_date", new TextNode(String.valueOf(System.currentTimeMillis())));
		idx.settings.put("version.created", new TextNode("8536000"));
		indices.put(name, idx);
		return idx;
	}

	private JsonNode matchTemplate(String name) {
		JsonNode best = JSON.missingNode();
		int priority = Integer.MIN_VALUE;
		for (ObjectNode t : templates.values()) {
			for (JsonNode p : t.path("index_patterns")) {
				// The strict greater-than means that with equal priorities the first matching
				// template in name order wins; Elasticsearch refuses to store two composable
				// templates with overlapping patterns and the same priority, and putTemplate makes
				// no such check.
				if (glob(p.asText()).matcher(name).matches() && t.path("priority").asInt(0) > priority) {
					best = t;
					priority = t.path("priority").asInt(0);
				}
			}
		}
		return best;
	}

	void putMapping(Index idx, JsonNode body) {
		final ObjectNode mapping = idx.mappings.deepCopy();
		merge(mapping, body.deepCopy());
		idx.mappings = expand(mapping);
		idx.mappingChanged();
	}

	/** Deep-merges {@code src} into {@code target}; {@code _meta} is replaced whole, as Elasticsearch does. */
	static void merge(ObjectNode target, JsonNode src) {
		src.fields().forEachRemaining(e -> {
			final JsonNode old = target.get(e.getKey());
			if (old instanceof ObjectNode o && e.getValue().isObject() && !e.getKey().equals("_meta")) {
				merge(o, e.getValue());
			} else {
				target.set(e.getKey(), e.getValue());
			}
		});
	}

	/** Turns dotted property names ({@code gps.location}) into object mappings, as an index stores them. */
	static ObjectNode expand(ObjectNode mapping) {
		if (mapping.path("properties").isObject()) {
			final ObjectNode out = JSON.createObjectNode();
			mapping.get("properties").fields().forEachRemaining(e -> {
				final String[] parts = e.getKey().split("\\.");
				ObjectNode props = out;
				for (int i = 0; i < parts.length - 1; i++) {
					props = child(child(props, parts[i]), "properties");
				}
				final JsonNode def = e.getValue() instanceof ObjectNode o ? expand(o) : e.getValue();
				final JsonNode old = props.get(parts[parts.length - 1]);
				if (old instanceof ObjectNode o && def.isObject()) {
					merge(o, def);
				} else {
					props.set(parts[parts.length - 1], def);
				}
			});
			mapping.set("properties", out);
		}
		return mapping;
	}

	private static ObjectNode child(ObjectNode node, String name) {
		if (!(node.get(name) instanceof ObjectNode)) {
			node.putObject(name);
		}
		return (ObjectNode) node.get(name);
	}

	private static void flattenFields(JsonNode props, String prefix, Map<String, Field> out) {
		props.fields().forEachRemaining(e -> {
			final String path = prefix + e.getKey();
			final JsonNode def = e.getValue();
			out.put(path, new Field(def.path("type").asText("object"), path));
			flattenFields(def.path("properties"), path + ".", out);
			def.path("fields").fields().forEachRemaining(
					f -> out.put(path + "." + f.getKey(), new Field(f.getValue().path("type").asText("keyword"), path)));
		});
	}

	/** Adds dynamic mappings for the new fields of a document. */
	void dynamic(Index idx, JsonNode source) {
		if (addDynamic(idx.mappings, source)) {
			idx.mappingChanged();
		}
	}

	private static boolean addDynamic(ObjectNode mapping, JsonNode obj) {
		final String dynamic = mapping.path("dynamic").asText("true");
		// With dynamic set to strict, the new fields are skipped and the document is still stored;
		// Elasticsearch instead rejects the document with a strict_dynamic_mapping_exception. The
		// runtime setting is treated here like true, so it adds ordinary mapped fields rather than
		// runtime fields.
		if (!obj.isObject() || dynamic.equals("false") || dynamic.equals("strict")) {
			return false;
		}
		boolean changed = false;
		for (Iterator<Map.Entry<String, JsonNode>> it = obj.fields(); it.hasNext(); ) {
			final Map.Entry<String, JsonNode> e = it.next();
			final String[] parts = e.getKey().split("\\.");
			ObjectNode m = mapping;
			for (int i = 0; i < parts.length - 1 && m != null; i++) {
				final JsonNode next = m.path("properties").get(parts[i]);
				if (next == null) {
					changed = true;
				} else if (next.has("type") && !next.get("type").asText().matches("object|nested")) {
					m = null;
					break;
				}
				m = child(child(m, "properties"), parts[i]);
			}
			if (m == null) {
				continue;
			}
			final String name = parts[parts.length - 1];
			final List<JsonNode> values = new ArrayList<>();
			if (e.getValue().isArray()) {
				e.getValue().forEach(values::add);
			} else {
				values.add(e.getValue());
			}
			for (JsonNode v : values) {
				JsonNode def = m.path("properties").get(name);
				if (def == null) {
					final ObjectNode type = dynamicType(v);
					if (type == null) {
						continue;
					}
					child(m, "properties").set(name, type);
					def = type;
					changed = true;
				}
				if (v.isObject() && def instanceof ObjectNode o && (!def.has("type") || def.get("type").asText().matches("object|nested"))) {
					changed |= addDynamic(o, v);
				}
			}
		}
		return changed;
	}

	private static ObjectNode dynamicType(JsonNode v) {
		final ObjectNode def = JSON.createObjectNode();
		if (v.isObject()) {
			def.putObject("properties");
		} else if (v.isTextual() && DATE.matcher(v.asText()).matches()) {
			def.put("type", "date");
		} else if (v.isTextual()) {
			def.put("type", "text").putObject("fields").putObject("keyword").put("type", "keyword").put("ignore_above", 256);
		} else if (v.isBoolean()) {
			def.put("type", "boolean");
		} else if (v.isIntegralNumber()) {
			def.put("type", "long");
		} else if (v.isNumber()) {
			def.put("type", "float");
		} else {
			return null;
		}
		return def;
	}

	/** Flattens settings to dotted names without the {@code index.} prefix; values become strings. */
	static void flattenSettings(JsonNode node, String prefix, Map<String, JsonNode> out) {
		node.fields().forEachRemaining(e -> {
			String key = prefix + e.getKey();
			key = key.startsWith("index.") ? key.substring(6) : key;
			if (e.getValue().isObject()) {
				flattenSettings(e.getValue(), key + ".", out);
			} else if (e.getValue().isNull()) {
				out.remove(key);
			} else {
				out.put(key, e.getValue().isArray() ? e.getValue() : new TextNode(e.getValue().asText()));
			}
		});
	}

	/** Settings as Elasticsearch answers them: {@code {"index":{...}}}, nested by name. */
	static ObjectNode nestSettings(Map<String, JsonNode> flat) {
		final ObjectNode out = JSON.createObjectNode();
		final ObjectNode index = out.putObject("index");
		flat.forEach((key, value) -> {
			final String[] parts = key.split("\\.");
			ObjectNode node = index;
			for (int i = 0; i < parts.length - 1; i++) {
				node = child(node, parts[i]);
			}
			node.set(parts[parts.length - 1], value);
		});
		return out;
	}

	// ---- templates and policies --------------------------------------------------------------------------------

	void putTemplate(String name, JsonNode body) {
		final ObjectNode t = body.deepCopy();
		if (t.path("index_patterns").isTextual()) {
			t.putArray("index_patterns").add(body.get("index_patterns").asText());
		}
		if (!t.has("composed_of")) {
			t.putArray("composed_of");
		}
		if (t.path("template").path("settings").isObject()) {
			final Map<String, JsonNode> flat = new TreeMap<>();
			flattenSettings(t.get("template").get("settings"), "", flat);
			((ObjectNode) t.get("template")).set("settings", nestSettings(flat));
		}
		templates.put(name, t);
	}

	void putPolicy(String name, JsonNode body) {
		final ObjectNode p = JSON.createObjectNode();
		p.put("version", policies.containsKey(name) ? policies.get(name).get("version").asLong() + 1 : 1);
		p.put("modified_date", Instant.now().toString());
		p.set("policy", body.path("policy").deepCopy());
		final ObjectNode inUse = p.putObject("in_use_by");
		inUse.putArray("indices");
		inUse.putArray("data_streams");
		inUse.putArray("composable_templates");
		policies.put(name, p);
	}

	// ---- documents ---------------------------------------------------------------------------------------------

	/** Indexes a document; the answer carries {@code status}. */
	ObjectNode index(Index idx, String id, JsonNode source, boolean create) {
		if (!source.isObject()) {
			throw new EsException(400, "mapper_parsing_exception", "failed to parse", idx.name);
		}
		final String docId = id != null ? id : UUID.randomUUID().toString().replace("-", "").substring(0, 20);
		Doc doc = idx.docs.get(docId);
		if (doc != null && create) {
			throw new EsException(409, "version_conflict_engine_exception", "[" + docId
					+ "]: version conflict, document already exists (current version [" + doc.version + "])", idx.name);
		}
		dynamic(idx, source);
		final boolean created = doc == null;
		if (created) {
			doc = new Doc(docId);
			idx.docs.put(docId, doc);
		}
		write(idx, doc, (ObjectNode) source.deepCopy());
		return result(idx, doc, created ? "created" : "updated", created ? 201 : 200);
	}

	/** Updates a document with a partial {@code doc} (or {@code doc_as_upsert}, {@code upsert}, a script). */
	ObjectNode update(Index idx, String id, JsonNode body) {
		final Doc doc = idx.docs.get(id);
		if (doc == null) {
			if (body.path("doc_as_upsert").asBoolean(false) && body.has("doc")) {
				return index(idx, id, body.get("doc"), false);
			}
			if (body.has("upsert")) {
				return index(idx, id, body.get("upsert"), false);
			}
			throw new EsException(404, "document_missing_exception", "[" + id + "]: document missing", idx.name);
		}
		final ObjectNode source = doc.source.deepCopy();
		if (body.has("doc")) {
			mergeDoc(source, body.get("doc"));
		}
		if (body.has("script")) {
			painless(source, body.get("script"));
		}
		if (source.equals(doc.source) && body.path("detect_noop").asBoolean(true)) {
			return result(idx, doc, "noop", 200);
		}
		dynamic(idx, source);
		write(idx, doc, source);
		return result(idx, doc, "updated", 200);
	}

	ObjectNode delete(Index idx, String id) {
		final Doc doc = idx.docs.remove(id);
		if (doc == null) {
			final Doc gone = new Doc(id);
			gone.version = 1;
			return result(idx, gone, "not_found", 404);
		}
		write(idx, doc, doc.source);
		return result(idx, doc, "deleted", 200);
	}

	private static void write(Index idx, Doc doc, ObjectNode source) {
		doc.source = source;
		doc.version++;
		doc.seqNo = idx.seqNo++;
	}

	private static ObjectNode result(Index idx, Doc doc, String result, int status) {
		final ObjectNode r = JSON.createObjectNode().put("_index", idx.name).put("_id", doc.id)
				.put("_version", doc.version).put("result", result);
		final int shards = result.equals("noop") ? 0 : 1;
		r.putObject("_shards").put("total", shards).put("successful", shards).put("failed", 0);
		return r.put("_seq_no", doc.seqNo).put("_primary_term", 1).put("status", status);
	}

	private static void mergeDoc(ObjectNode target, JsonNode src) {
		src.fields().forEachRemaining(e -> {
			if (target.get(e.getKey()) instanceof ObjectNode o && e.getValue().isObject()) {
				mergeDoc(o, e.getValue());
			} else {
				target.set(e.getKey(), e.getValue());
			}
		});
	}

	/** Runs the painless the program sends: statements {@code ctx._source.<field> = <literal>}. */
	static void painless(ObjectNode source, JsonNode script) {
		final String code = script.isTextual() ? script.asText() : script.path("source").asText();
		// The script is split at every semicolon with no regard for quotes, so a semicolon inside
		// a quoted literal such as 'a;b' cuts the statement in two and fails to compile here,
		// though Painless would accept it.
		for (String statement : code.split(";")) {
			if (statement.isBlank()) {
				continue;
			}
			final Matcher m = ASSIGN.matcher(statement.trim());
			if (!m.matches()) {
				throw EsException.badRequest("script_exception", "compile error: the stand-in runs only"
						+ " 'ctx._source.<field> = <literal>' statements, not [" + statement.trim() + "]");
			}
			final String literal = m.group(2).trim();
			final JsonNode value;
			if (literal.startsWith("params.")) {
				value = script.path("params").path(literal.substring(7));
			} else if (literal.startsWith("'") && literal.endsWith("'") && literal.length() > 1) {
				value = new TextNode(literal.substring(1, literal.length() - 1));
			} else {
				try {
					value = JSON.readTree(literal);
				} catch (JsonProcessingException e) {
					throw EsException.badRequest("script_exception", "compile error: cannot read [" + literal + "]");
				}
			}
			final String[] path = m.group(1).split("\\.");
			ObjectNode node = source;
			for (int i = 0; i < path.length - 1; i++) {
				node = child(node, path[i]);
			}
			node.set(path[path.length - 1], value);
		}
	}

	/** Runs {@code _bulk}: NDJSON lines of index, create, update and delete actions, each answered on its own. */
	ObjectNode bulk(String body, String defaultIndex) {
		final long start = System.currentTimeMillis();
		final ArrayNode items = JSON.createArrayNode();
		boolean errors = false;
		final String[] lines = body.split("\n");
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].isBlank()) {
				continue;
			}
			final JsonNode action = Server.parse(lines[i]);
			final String op = action.fieldNames().hasNext() ? action.fieldNames().next() : "";
			final JsonNode meta = action.path(op);
			final String index = meta.path("_index").asText(defaultIndex);
			final String id = meta.hasNonNull("_id") ? meta.get("_id").asText() : null;
			if (!op.matches("index|create|update|delete")) {
				throw EsException.badRequest("illegal_argument_exception", "Malformed action/metadata line [" + (i + 1)
						+ "], expected one of [create, delete, index, update] but found [" + op + "]");
			}
			final JsonNode source = op.equals("delete") ? null : Server.parse(++i < lines.length ? lines[i] : "");
			ObjectNode item;
			try {
				if (index == null) {
					throw EsException.badRequest("action_request_validation_exception", "Validation Failed: 1: index is missing;");
				}
				final Index idx = writeIndex(index);
				item = switch (op) {
					case "index" -> index(idx, id, source, "create".equals(meta.path("op_type").asText()));
					case "create" -> index(idx, id, source, true);
					case "update" -> update(idx, id, source);
					default -> delete(idx, id);
				};
				errors |= item.get("status").asInt() >= 400;
			} catch (EsException e) {
				errors = true;
				item = JSON.createObjectNode().put("_index", index).put("_id", id).put("status", e.status);
				item.set("error", e.cause().put("index", index));
			}
			items.addObject().set(op, item);
		}
		final ObjectNode out = JSON.createObjectNode().put("errors", errors).put("took", System.currentTimeMillis() - start);
		out.set("items", items);
		return out;
	}

	/** Runs {@code _delete_by_query} or {@code _update_by_query} (with its painless, if any). */
	ObjectNode byQuery(List<Index> targets, JsonNode body, boolean update) {
		final long start = System.currentTimeMillis();
		final Predicate<Queries.Row> query = Queries.compile(body.get("query"));
		long total = 0;
		for (Index idx : targets) {
			for (Doc doc : new ArrayList<>(idx.docs.values())) {
				if (!query.test(new Queries.Row(idx, doc))) {
					continue;
				}
				total++;
				if (update) {
					final ObjectNode source = doc.source.deepCopy();
					if (body.has("script")) {
						painless(source, body.get("script"));
					}
					dynamic(idx, source);
					write(idx, doc, source);
				} else {
					idx.docs.remove(doc.id);
					idx.seqNo++;
				}
			}
		}
		final ObjectNode out = JSON.createObjectNode().put("took", System.currentTimeMillis() - start)
				.put("timed_out", false).put("total", total).put(update ? "updated" : "deleted", total)
				.put("batches", total > 0 ? 1 : 0).put("version_conflicts", 0).put("noops", 0);
		out.putObject("retries").put("bulk", 0).put("search", 0);
		out.put("throttled_millis", 0).put("requests_per_second", -1.0).put("throttled_until_millis", 0);
		out.putArray("failures");
		return out;
	}

	/** Keeps the answer of a finished task for {@code GET _tasks/{id}} and answers its id. */
	ObjectNode task(String action, String description, ObjectNode response) {
		// The operation has already run to the end when this is called, so the stored task is
		// complete from the start; in Elasticsearch a request sent with wait_for_completion=false
		// returns at once, and the task may still be running when it is first read.
		final long id = ++taskCount;
		final ObjectNode task = JSON.createObjectNode().put("completed", true);
		task.putObject("task").put("node", Server.NODE_ID).put("id", id).put("type", "transport").put("action", action)
				.put("description", description).put("start_time_in_millis", System.currentTimeMillis())
				.put("running_time_in_nanos", 0).put("cancellable", true).put("cancelled", false)
				.putObject("headers");
		((ObjectNode) task.get("task")).set("status", response.deepCopy());
		task.set("response", response);
		tasks.put(Server.NODE_ID + ":" + id, task);
		return JSON.createObjectNode().put("task", Server.NODE_ID + ":" + id);
	}
}
