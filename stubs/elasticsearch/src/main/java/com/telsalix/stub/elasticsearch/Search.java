/*
 * Stand-in of the Elasticsearch server (and of its p4search-filter plugin) for P4Search's tests and local runs.
 */
package com.telsalix.stub.elasticsearch;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.DoubleNode;
import com.fasterxml.jackson.databind.node.LongNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.telsalix.stub.elasticsearch.Queries.Row;
import com.telsalix.stub.elasticsearch.Store.Field;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * {@code _search}: query, terminate_after, sort (with unmapped_type), collapse, from/size, track_total_hits,
 * {@code _source} filtering, and the aggregations composite (terms sources), terms, max, sum and cardinality.
 */
final class Search {

	private record Sort(String field, boolean asc, String unmappedType) {
	}

	private Search() {
	}

	static ObjectNode search(List<Store.Index> targets, JsonNode body, Map<String, String> params) {
		final long start = System.currentTimeMillis();
		final Predicate<Row> query = Queries.compile(body.get("query"));
		final int from = number(body, params, "from", 0);
		final int size = number(body, params, "size", 10);
		final int terminateAfter = number(body, params, "terminate_after", 0);
		final boolean typed = "true".equals(params.get("typed_keys"));
		final List<Sort> sorts = sorts(body.get("sort"), targets);

		final List<Row> rows = new ArrayList<>();
		boolean early = false;
		for (Store.Index idx : targets) {
			int n = 0;
			for (Store.Doc doc : idx.docs.values()) {
				final Row r = new Row(idx, doc);
				if (query.test(r)) {
					rows.add(r);
					if (terminateAfter > 0 && ++n >= terminateAfter) {
						early = true;
						break;
					}
				}
			}
		}

		// sort, collapse, page
		final Map<Row, Object[]> keys = new LinkedHashMap<>();
		for (Row r : rows) {
			final Object[] k = new Object[sorts.size()];
			for (int i = 0; i < k.length; i++) {
				k[i] = sortKey(r, sorts.get(i));
			}
			keys.put(r, k);
		}
		final List<Row> sorted = new ArrayList<>(rows);
		sorted.sort((a, b) -> {
			for (int i = 0; i < sorts.size(); i++) {
				final int c = compareNullsLast(keys.get(a)[i], keys.get(b)[i], sorts.get(i).asc());
				if (c != 0) {
					return c;
				}
			}
			return 0;
		});
		final String collapse = body.path("collapse").path("field").asText(null);
		final Map<Object, Row> firsts = new LinkedHashMap<>();
		final Map<Row, Object> collapseKeys = new LinkedHashMap<>();
		if (collapse != null) {
			for (Row r : sorted) {
				final List<Object> v = docValues(r, collapse);
				final Object key = v.isEmpty() ? null : v.get(0);
				if (!firsts.containsKey(key)) {
					firsts.put(key, r);
					collapseKeys.put(r, key);
				}
			}
		}
		final List<Row> shown = collapse == null ? sorted : new ArrayList<>(firsts.values());
		final List<Row> page = shown.subList(Math.min(from, shown.size()), Math.min(from + size, shown.size()));

		// answer
		final boolean scored = sorts.isEmpty() || sorts.stream().anyMatch(s -> s.field().equals("_score"))
				|| body.path("track_scores").asBoolean(false);
		final ArrayNode hits = Store.JSON.createArrayNode();
		for (Row r : page) {
			final ObjectNode hit = hits.addObject().put("_index", r.index().name).put("_id", r.doc().id);
			if (scored) {
				// Every hit gets a score of 1.0 whatever the query, unlike Elasticsearch, which
				// scores each hit by relevance.
				hit.put("_score", 1.0);
			} else {
				hit.putNull("_score");
			}
			final JsonNode source = filterSource(body.has("_source") ? body.get("_source") : params.containsKey("_source")
					? TextNode.valueOf(params.get("_source")) : null, r.doc().source);
			if (source != null) {
				hit.set("_source", source);
			}
			if (collapse != null) {
				hit.putObject("fields").putArray(collapse).add(out(type(List.of(r), collapse), collapseKeys.get(r)));
			}
			if (!sorts.isEmpty()) {
				final ArrayNode sortValues = hit.putArray("sort");
				for (int i = 0; i < sorts.size(); i++) {
					sortValues.add(sortValue(r, sorts.get(i), keys.get(r)[i]));
				}
			}
		}

		final ObjectNode out = Store.JSON.createObjectNode().put("took", System.currentTimeMillis() - start).put("timed_out", false);
		if (terminateAfter > 0) {
			out.put("terminated_early", early);
		}
		// One shard per target index is reported and none is ever skipped or failed; Elasticsearch
		// counts the real shards each index has.
		out.putObject("_shards").put("total", targets.size()).put("successful", targets.size()).put("skipped", 0).put("failed", 0);
		final ObjectNode hitsNode = out.putObject("hits");
		final JsonNode track = body.has("track_total_hits") ? body.get("track_total_hits")
				: params.containsKey("track_total_hits") ? TextNode.valueOf(params.get("track_total_hits")) : null;
		if (track == null || !track.asText().equals("false")) {
			final long limit = track == null ? 10000 : track.asText().equals("true") ? Long.MAX_VALUE : track.asLong();
			final boolean over = limit >= 0 && rows.size() > limit;
			hitsNode.putObject("total").put("value", over ? limit : rows.size()).put("relation", over ? "gte" : "eq");
		}
		if (scored && !rows.isEmpty()) {
			// max_score is a fixed 1.0 whenever anything matched, not the best computed score as
			// in Elasticsearch.
			hitsNode.put("max_score", 1.0);
		} else {
			hitsNode.putNull("max_score");
		}
		hitsNode.set("hits", hits);
		final JsonNode aggs = body.has("aggs") ? body.get("aggs") : body.get("aggregations");
		if (aggs != null && aggs.size() > 0) {
			out.set("aggregations", aggregations(aggs, rows, typed));
		}
		return out;
	}

	private static int number(JsonNode body, Map<String, String> params, String name, int dflt) {
		return body.hasNonNull(name) ? body.get(name).asInt() : params.containsKey(name) ? Integer.parseInt(params.get(name)) : dflt;
	}

	// ---- sort --------------------------------------------------------------------------------------------------

	private static List<Sort> sorts(JsonNode spec, List<Store.Index> targets) {
		final List<Sort> out = new ArrayList<>();
		final List<JsonNode> items = new ArrayList<>();
		if (spec != null && spec.isArray()) {
			spec.forEach(items::add);
		} else if (spec != null) {
			items.add(spec);
		}
		for (JsonNode item : items) {
			final Iterator<Map.Entry<String, JsonNode>> fields = item.fields();
			final Map.Entry<String, JsonNode> e = item.isTextual() ? Map.entry(item.asText(), NullNode.getInstance()) : fields.next();
			final String name = e.getKey();
			final JsonNode v = e.getValue();
			final String order = v.isTextual() ? v.asText() : v.path("order").asText(name.equals("_score") ? "desc" : "asc");
			final String unmapped = v.path("unmapped_type").asText(null);
			if (!name.startsWith("_") && unmapped == null) {
				for (Store.Index idx : targets) {
					if (Queries.field(idx, name) == null) {
						throw new EsException(400, "query_shard_exception", "No mapping found for [" + name + "] in order to sort on", idx.name);
					}
				}
			}
			out.add(new Sort(name, order.equalsIgnoreCase("asc"), unmapped));
		}
		return out;
	}

	private static Object sortKey(Row r, Sort s) {
		if (s.field().equals("_score")) {
			// Sorting on _score gives every row the key 1.0 in this stub, so _score ties
			// everywhere and the stable sort keeps the order in which documents matched;
			// Elasticsearch sorts by each document's computed relevance score.
			return 1.0;
		}
		if (s.field().equals("_doc")) {
			return (double) r.doc().seqNo;
		}
		Object best = null;
		for (Object v : docValues(r, s.field())) {
			if (best == null || (s.asc() ? Queries.cmp(v, best) < 0 : Queries.cmp(v, best) > 0)) {
				best = v;
			}
		}
		return best;
	}

	private static int compareNullsLast(Object a, Object b, boolean asc) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : 1) : -1;
		}
		final int c = Queries.cmp(a, b);
		return asc ? c : -c;
	}

	private static JsonNode sortValue(Row r, Sort s, Object key) {
		final Store.Field f = s.field().startsWith("_") ? null : Queries.field(r.index(), s.field());
		final String type = f != null ? f.type() : s.unmappedType() != null ? s.unmappedType() : "double";
		if (key == null) {
			return Queries.isNumeric(type) || Queries.isDate(type)
					? LongNode.valueOf(s.asc() ? Long.MAX_VALUE : Long.MIN_VALUE) : NullNode.getInstance();
		}
		if (type.equals("boolean")) {
			return LongNode.valueOf(key.equals("true") ? 1 : 0);
		}
		return out(type, key);
	}

	// ---- values ------------------------------------------------------------------------------------------------

	/** The values of a field for sorting and aggregating; text fields have no doc values, as in Elasticsearch. */
	private static List<Object> docValues(Row r, String name) {
		final Field f = Queries.field(r.index(), name);
		if (f == null) {
			return List.of();
		}
		if (Queries.isText(f.type())) {
			throw EsException.badRequest("illegal_argument_exception", "Fielddata is disabled on [" + name + "] in ["
					+ r.index().name + "]. Text fields are not optimised for operations that require per-document field"
					+ " data like aggregations and sorting, so these operations are disabled by default. Please use a"
					+ " keyword field instead.");
		}
		return Queries.terms(r, f);
	}

	private static String type(List<Row> rows, String name) {
		for (Row r : rows) {
			final Field f = Queries.field(r.index(), name);
			if (f != null) {
				return f.type();
			}
		}
		return null;
	}

	/** A term as Elasticsearch writes it for the field type. */
	private static JsonNode out(String type, Object v) {
		if (v == null) {
			return NullNode.getInstance();
		}
		if (v instanceof Double d) {
			final boolean floating = type != null && type.matches("double|float|half_float|scaled_float");
			return !floating && d == Math.rint(d) ? LongNode.valueOf(d.longValue()) : DoubleNode.valueOf(d);
		}
		if ("boolean".equals(type)) {
			return BooleanNode.valueOf(v.equals("true"));
		}
		return TextNode.valueOf(v.toString());
	}

	// ---- _source -----------------------------------------------------------------------------------------------

	/** The source as {@code _source} asks: true/false, a pattern, a list, or includes/excludes; null for none. */
	static JsonNode filterSource(JsonNode spec, JsonNode source) {
		if (spec == null || spec.isBoolean() && spec.asBoolean() || spec.asText().equals("true")) {
			return source;
		}
		if (spec.isBoolean() || spec.asText().equals("false")) {
			return null;
		}
		final List<Pattern> includes = patterns(spec.isObject() ? (spec.has("includes") ? spec.get("includes") : spec.path("include")) : spec);
		final List<Pattern> excludes = patterns(spec.isObject() ? (spec.has("excludes") ? spec.get("excludes") : spec.path("exclude")) : null);
		return filter(source, "", includes, excludes);
	}

	private static List<Pattern> patterns(JsonNode node) {
		return node == null ? List.of() : Queries.strings(node, null).stream().flatMap(s -> List.of(s.split(",")).stream())
				.map(Store::glob).toList();
	}

	private static JsonNode filter(JsonNode node, String path, List<Pattern> inc, List<Pattern> exc) {
		if (node.isArray()) {
			final ArrayNode out = Store.JSON.createArrayNode();
			for (JsonNode n : node) {
				if (n.isContainerNode()) {
					final JsonNode f = filter(n, path, inc, exc);
					if (f.size() > 0) {
						out.add(f);
					}
				} else if (inc.isEmpty()) {
					out.add(n);
				}
			}
			return out;
		}
		final ObjectNode out = Store.JSON.createObjectNode();
		node.fields().forEachRemaining(e -> {
			final String p = path.isEmpty() ? e.getKey() : path + "." + e.getKey();
			if (matches(exc, p)) {
				return;
			}
			final List<Pattern> below = matches(inc, p) ? List.of() : inc;
			if (e.getValue().isContainerNode()) {
				final JsonNode f = filter(e.getValue(), p, below, exc);
				if (f.size() > 0 || below.isEmpty() && e.getValue().size() == 0) {
					out.set(e.getKey(), f);
				}
			} else if (below.isEmpty()) {
				out.set(e.getKey(), e.getValue());
			}
		});
		return out;
	}

	private static boolean matches(List<Pattern> patterns, String path) {
		return patterns.stream().anyMatch(p -> p.matcher(path).matches());
	}

	// ---- aggregations ------------------------------------------------------------------------------------------

	private static ObjectNode aggregations(JsonNode spec, List<Row> rows, boolean typed) {
		final ObjectNode out = Store.JSON.createObjectNode();
		spec.fields().forEachRemaining(e -> {
			final JsonNode agg = e.getValue();
			String type = null;
			for (Iterator<String> it = agg.fieldNames(); it.hasNext(); ) {
				final String n = it.next();
				if (!n.matches("aggs|aggregations|meta")) {
					type = n;
				}
			}
			if (type == null) {
				throw EsException.badRequest("parsing_exception", "Missing definition for aggregation [" + e.getKey() + "]");
			}
			final JsonNode body = agg.get(type);
			final JsonNode sub = agg.has("aggs") ? agg.get("aggs") : agg.get("aggregations");
			final String field = body.path("field").asText();
			final ObjectNode result = Store.JSON.createObjectNode();
			String key = type;
			switch (type) {
				case "composite" -> composite(body, sub, rows, typed, result);
				case "terms" -> key = terms(body, sub, rows, typed, result);
				case "max", "sum" -> {
					Double value = type.equals("sum") ? 0.0 : null;
					for (Row r : rows) {
						for (Object v : docValues(r, field)) {
							if (v instanceof Double d) {
								value = type.equals("sum") ? value + d : value == null ? d : Math.max(value, d);
							}
						}
					}
					result.put("value", value);
					if (value != null && Queries.isDate(String.valueOf(type(rows, field)))) {
						result.put("value_as_string", Queries.isoDate(value));
					}
				}
				case "cardinality" -> {
					final Set<Object> distinct = new HashSet<>();
					rows.forEach(r -> distinct.addAll(docValues(r, field)));
					// The count here is exact; Elasticsearch's cardinality is an approximate
					// HyperLogLog++ count, which can differ from the true count above its
					// precision_threshold.
					result.put("value", distinct.size());
				}
				// Only composite, terms, max, sum and cardinality are handled here; Elasticsearch
				// accepts many more types, such as avg, min, histogram and date_histogram, which
				// this stub rejects as unknown.
				default -> throw EsException.badRequest("parsing_exception", "Unknown aggregation type [" + type + "]");
			}
			if (agg.has("meta")) {
				result.set("meta", agg.get("meta"));
			}
			out.set(typed ? key + "#" + e.getKey() : e.getKey(), result);
		});
		return out;
	}

	private static void composite(JsonNode body, JsonNode sub, List<Row> rows, boolean typed, ObjectNode result) {
		final List<String> names = new ArrayList<>();
		final List<String> fields = new ArrayList<>();
		final List<Boolean> asc = new ArrayList<>();
		final List<Boolean> missing = new ArrayList<>();
		for (JsonNode source : body.path("sources")) {
			final Map.Entry<String, JsonNode> e = source.fields().next();
			final JsonNode terms = e.getValue().get("terms");
			if (terms == null) {
				// Only terms sources are taken here, while Elasticsearch's composite aggregation
				// also takes histogram, date_histogram and geotile_grid sources.
				throw EsException.badRequest("parsing_exception", "the stand-in's composite takes terms sources only");
			}
			names.add(e.getKey());
			fields.add(terms.path("field").asText());
			asc.add(!terms.path("order").asText("asc").equals("desc"));
			missing.add(terms.path("missing_bucket").asBoolean(false));
		}
		final Comparator<List<Object>> order = (x, y) -> {
			for (int i = 0; i < x.size(); i++) {
				final Object a = x.get(i);
				final Object b = y.get(i);
				final int c = a == null || b == null ? (a == null ? (b == null ? 0 : -1) : 1) : Queries.cmp(a, b);
				if (c != 0) {
					return asc.get(i) ? c : -c;
				}
			}
			return 0;
		};
		final TreeMap<List<Object>, List<Row>> buckets = new TreeMap<>(order);
		for (Row r : rows) {
			List<List<Object>> combos = List.of(List.of());
			for (int i = 0; i < fields.size() && !combos.isEmpty(); i++) {
				final List<Object> values = new ArrayList<>(docValues(r, fields.get(i)).stream().distinct().toList());
				if (values.isEmpty() && missing.get(i)) {
					values.add(null);
				}
				final List<List<Object>> next = new ArrayList<>();
				for (List<Object> c : combos) {
					for (Object v : values) {
						final List<Object> k = new ArrayList<>(c);
						k.add(v);
						next.add(k);
					}
				}
				combos = next;
			}
			combos.forEach(k -> buckets.computeIfAbsent(k, x -> new ArrayList<>()).add(r));
		}
		Map<List<Object>, List<Row>> page = buckets;
		if (body.path("after").isObject()) {
			final List<Object> after = new ArrayList<>();
			for (int i = 0; i < names.size(); i++) {
				final JsonNode v = body.get("after").path(names.get(i));
				final String type = type(rows, fields.get(i));
				after.add(v.isNull() || v.isMissingNode() ? null
						: type != null ? Queries.coerce(new Field(type, ""), v) : v.isNumber() ? (Object) v.asDouble() : v.asText());
			}
			page = buckets.tailMap(after, false);
		}
		final int size = body.path("size").asInt(10);
		final ArrayNode out = result.putArray("buckets");
		ObjectNode afterKey = null;
		for (Map.Entry<List<Object>, List<Row>> b : page.entrySet()) {
			if (out.size() >= size) {
				break;
			}
			afterKey = Store.JSON.createObjectNode();
			for (int i = 0; i < names.size(); i++) {
				afterKey.set(names.get(i), out(type(b.getValue(), fields.get(i)), b.getKey().get(i)));
			}
			final ObjectNode bucket = out.addObject();
			bucket.set("key", afterKey);
			bucket.put("doc_count", b.getValue().size());
			if (sub != null) {
				bucket.setAll(aggregations(sub, b.getValue(), typed));
			}
		}
		if (afterKey != null) {
			result.set("after_key", afterKey.deepCopy());
		}
	}

	/** A terms aggregation; answers its typed name (sterms, lterms or dterms). */
	private static String terms(JsonNode body, JsonNode sub, List<Row> rows, boolean typed, ObjectNode result) {
		final String field = body.path("field").asText();
		final String type = type(rows, field);
		final Map<Object, List<Row>> groups = new LinkedHashMap<>();
		for (Row r : rows) {
			final List<Object> values = docValues(r, field).stream().distinct().toList();
			if (values.isEmpty() && body.has("missing")) {
				groups.computeIfAbsent(body.get("missing").asText(), x -> new ArrayList<>()).add(r);
			}
			values.forEach(v -> groups.computeIfAbsent(v, x -> new ArrayList<>()).add(r));
		}
		final JsonNode orderSpec = body.path("order").isArray() ? body.path("order").path(0) : body.path("order");
		final boolean byKey = orderSpec.has("_key") || orderSpec.has("_term");
		final boolean asc = orderSpec.path(byKey ? (orderSpec.has("_key") ? "_key" : "_term") : "_count").asText(byKey ? "asc" : "desc").equals("asc");
		final List<Map.Entry<Object, List<Row>>> entries = new ArrayList<>(groups.entrySet());
		entries.removeIf(e -> e.getValue().size() < body.path("min_doc_count").asInt(1));
		entries.sort((a, b) -> {
			final int c = byKey ? Queries.cmp(a.getKey(), b.getKey()) : Integer.compare(a.getValue().size(), b.getValue().size());
			return c != 0 ? (asc ? c : -c) : Queries.cmp(a.getKey(), b.getKey());
		});
		final int size = body.path("size").asInt(10);
		long other = 0;
		final ArrayNode buckets = Store.JSON.createArrayNode();
		for (int i = 0; i < entries.size(); i++) {
			final Map.Entry<Object, List<Row>> e = entries.get(i);
			if (i >= size) {
				other += e.getValue().size();
				continue;
			}
			final ObjectNode bucket = buckets.addObject();
			if ("boolean".equals(type)) {
				bucket.put("key", e.getKey().equals("true") ? 1 : 0).put("key_as_string", e.getKey().toString());
			} else {
				bucket.set("key", out(type, e.getKey()));
				if (Queries.isDate(String.valueOf(type)) && e.getKey() instanceof Double d) {
					bucket.put("key_as_string", Queries.isoDate(d));
				}
			}
			bucket.put("doc_count", e.getValue().size());
			if (sub != null) {
				bucket.setAll(aggregations(sub, e.getValue(), typed));
			}
		}
		result.put("doc_count_error_upper_bound", 0).put("sum_other_doc_count", other);
		result.set("buckets", buckets);
		if (type == null || !(Queries.isNumeric(type) || Queries.isDate(type) || type.equals("boolean"))) {
			return "sterms";
		}
		return type.matches("double|float|half_float|scaled_float") ? "dterms" : "lterms";
	}
}
