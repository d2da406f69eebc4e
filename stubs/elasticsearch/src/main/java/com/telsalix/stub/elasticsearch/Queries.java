/*
 * Stand-in of the Elasticsearch server (and of its p4search-filter plugin) for P4Search's tests and local runs.
 */
package com.telsalix.stub.elasticsearch;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.telsalix.p4java.mapapi.MapFlag;
import com.telsalix.p4java.mapapi.MapTable;
import com.telsalix.p4java.mapapi.MapTableT;
import com.telsalix.stub.elasticsearch.Store.Field;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The query DSL: compiles a query to a predicate on documents, and reads the values of a field the way each
 * field type indexes them (text: lowercased word tokens; keyword: the whole value; numbers and dates: doubles).
 */
final class Queries {

	private static final Pattern TOKEN = Pattern.compile("[\\p{L}\\p{N}_]+(?:['.][\\p{L}\\p{N}_]+)*");
	private static final Pattern DATE_MATH = Pattern.compile("now((?:[+-]\\d+[yMwdhHms])*)(?:/([yMwdhHms]))?");
	private static final Pattern DATE_STEP = Pattern.compile("([+-]\\d+)([yMwdhHms])");
	private static final Set<String> NUMERIC = Set.of("long", "integer", "short", "byte", "double", "float", "half_float",
			"scaled_float", "unsigned_long");
	private static final Set<String> NO_TERMS = Set.of("object", "nested", "geo_point", "binary");

	/** A document of an index, as queries see it. */
	record Row(Store.Index index, Store.Doc doc) {
	}

	private Queries() {
	}

	// ---- compiling ---------------------------------------------------------------------------------------------

	static Predicate<Row> compile(JsonNode query) {
		if (query == null || query.isNull()) {
			return r -> true;
		}
		if (!query.isObject() || query.size() == 0) {
			throw EsException.badRequest("parsing_exception", "query malformed, empty clause found");
		}
		// Only the first key of the query object is read in this stub and any further keys are
		// ignored, while Elasticsearch rejects an object holding two clauses with a
		// parsing_exception.
		final String type = query.fieldNames().next();
		final JsonNode body = query.get(type);
		switch (type) {
			case "match_all":
				return r -> true;
			case "bool":
				return bool(body);
			case "wrapper":
				return wrapper(body.path("query").asText());
			case "ids": {
				final Set<String> ids = new HashSet<>();
				body.path("values").forEach(v -> ids.add(v.asText()));
				return r -> ids.contains(r.doc().id);
			}
			case "exists": {
				final String name = body.path("field").asText();
				return r -> exists(r, name);
			}
			case "terms": {
				final Map.Entry<String, JsonNode> e = fieldEntry(body);
				final List<JsonNode> values = new ArrayList<>();
				e.getValue().forEach(values::add);
				return r -> {
					final Field f = field(r.index(), e.getKey());
					return f != null && values.stream().anyMatch(v -> anyTerm(r, f, coerce(f, v), false));
				};
			}
			case "term": {
				final Map.Entry<String, JsonNode> e = fieldEntry(body);
				final JsonNode v = e.getValue().isObject() ? e.getValue().path("value") : e.getValue();
				final boolean ci = e.getValue().path("case_insensitive").asBoolean(false);
				return r -> {
					final Field f = field(r.index(), e.getKey());
					return f != null && anyTerm(r, f, coerce(f, v), ci);
				};
			}
			case "range":
				return range(fieldEntry(body));
			case "match":
			case "match_phrase": {
				final Map.Entry<String, JsonNode> e = fieldEntry(body);
				final JsonNode spec = e.getValue();
				// Only query and operator are read from a match spec here, so fuzziness,
				// minimum_should_match, analyzer and, for match_phrase, slop are ignored, unlike
				// in Elasticsearch; a phrase here must have its tokens adjacent and in order.
				final String text = spec.isObject() ? spec.path("query").asText() : spec.asText();
				final boolean and = "and".equalsIgnoreCase(spec.path("operator").asText());
				final boolean phrase = type.equals("match_phrase");
				return r -> {
					final Field f = field(r.index(), e.getKey());
					return f != null && match(r, f, text, phrase, and);
				};
			}
			case "multi_match": {
				final String text = body.path("query").asText();
				final boolean and = "and".equalsIgnoreCase(body.path("operator").asText());
				// Both phrase and phrase_prefix become an exact phrase in this stub, so with
				// phrase_prefix the last word must be a whole token, while Elasticsearch matches
				// it as a prefix.
				final boolean phrase = body.path("type").asText().startsWith("phrase");
				final List<String> names = strings(body.path("fields"), "*");
				return r -> expand(r.index(), names).stream().anyMatch(f -> match(r, f, text, phrase, and));
			}
			case "prefix":
			case "wildcard": {
				final Map.Entry<String, JsonNode> e = fieldEntry(body);
				final JsonNode spec = e.getValue();
				final String value = !spec.isObject() ? spec.asText()
						: spec.has("value") ? spec.get("value").asText() : spec.path("wildcard").asText();
				final boolean ci = spec.path("case_insensitive").asBoolean(false);
				final String v = ci ? value.toLowerCase(Locale.ROOT) : value;
				final Pattern p = type.equals("prefix") ? Pattern.compile(Pattern.quote(v) + ".*", Pattern.DOTALL) : Store.glob(v);
				return r -> {
					final Field f = field(r.index(), e.getKey());
					return f != null && terms(r, f).stream()
							.anyMatch(t -> p.matcher(ci ? t.toString().toLowerCase(Locale.ROOT) : t.toString()).matches());
				};
			}
			case "query_string":
				return new QueryString(body).parse();
			case "script": {
				final JsonNode script = body.path("script");
				if (!"p4".equals(script.path("lang").asText())) {
					throw EsException.badRequest("illegal_argument_exception",
							"script_lang not supported [" + script.path("lang").asText("painless") + "]");
				}
				return p4(script.path("params").path("permissions"));
			}
			default:
				throw EsException.badRequest("parsing_exception", "unknown query [" + type + "]");
		}
	}

	private static Predicate<Row> bool(JsonNode body) {
		final List<Predicate<Row>> must = clauses(body, "must");
		must.addAll(clauses(body, "filter"));
		final List<Predicate<Row>> mustNot = clauses(body, "must_not");
		final List<Predicate<Row>> should = clauses(body, "should");
		final JsonNode msm = body.get("minimum_should_match");
		int min = should.isEmpty() || !must.isEmpty() ? 0 : 1;
		if (msm != null && !should.isEmpty()) {
			final String s = msm.asText().trim();
			final int n = s.endsWith("%") ? should.size() * Integer.parseInt(s.substring(0, s.length() - 1).replace("-", "")) / 100
					: Math.abs(Integer.parseInt(s));
			min = s.startsWith("-") ? should.size() - n : n;
		}
		final int needed = min;
		return r -> must.stream().allMatch(q -> q.test(r)) && mustNot.stream().noneMatch(q -> q.test(r))
				&& (needed <= 0 || should.stream().filter(q -> q.test(r)).limit(needed).count() >= needed);
	}

	private static List<Predicate<Row>> clauses(JsonNode body, String occur) {
		final List<Predicate<Row>> out = new ArrayList<>();
		final JsonNode node = body.path(occur);
		if (node.isArray()) {
			node.forEach(q -> out.add(compile(q)));
		} else if (node.isObject()) {
			out.add(compile(node));
		}
		return out;
	}

	private static Predicate<Row> wrapper(String base64) {
		try {
			return compile(Store.JSON.readTree(new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8)));
		} catch (JsonProcessingException | IllegalArgumentException e) {
			throw EsException.badRequest("parsing_exception", "[wrapper] failed to read the query: " + e.getMessage());
		}
	}

	/** The p4search-filter plugin: keeps a document when its depotFile is readable under the permission lines. */
	private static Predicate<Row> p4(JsonNode permissions) {
		JsonNode lines = permissions;
		if (lines.isTextual()) {
			try {
				lines = Store.JSON.readTree(lines.asText());
			} catch (JsonProcessingException e) {
				throw EsException.badRequest("illegal_argument_exception", "p4search-filter: permissions are not a JSON array");
			}
		}
		final MapTable table = new MapTable();
		for (JsonNode line : lines) {
			final String s = line.asText();
			final char c = s.isEmpty() ? ' ' : s.charAt(0);
			final MapFlag flag = c == '-' ? MapFlag.MfUnmap : c == '+' ? MapFlag.MfRemap : c == '&' ? MapFlag.MfAndmap : MapFlag.MfMap;
			final String path = flag == MapFlag.MfMap ? s : s.substring(1);
			table.insert(path, path, flag);
		}
		table.disambiguate();
		return r -> {
			final List<JsonNode> v = values(r.doc().source, "depotFile");
			return table.check(MapTableT.LHS, v.isEmpty() ? "" : v.get(0).asText()) != null;
		};
	}

	private static Predicate<Row> range(Map.Entry<String, JsonNode> e) {
		return r -> {
			final Field f = field(r.index(), e.getKey());
			return f != null && inRange(r, f, e.getValue());
		};
	}

	/**
	 * The format and time_zone of a range are not read in this stub, so date bounds are taken only
	 * in the forms date accepts and as UTC, while Elasticsearch applies the given ones.
	 */
	private static boolean inRange(Row r, Field f, JsonNode spec) {
		final JsonNode from = first(spec, "gt", "gte", "from");
		final JsonNode to = first(spec, "lt", "lte", "to");
		final boolean fromIncl = !spec.has("gt") && (spec.has("gte") || spec.path("include_lower").asBoolean(true));
		final boolean toIncl = !spec.has("lt") && (spec.has("lte") || spec.path("include_upper").asBoolean(true));
		final Object lo = from == null ? null : coerce(f, from);
		final Object hi = to == null ? null : coerce(f, to);
		if (from != null && lo == null || to != null && hi == null) {
			return false;
		}
		return terms(r, f).stream().anyMatch(t -> (lo == null || cmp(t, lo) > 0 || fromIncl && cmp(t, lo) == 0)
				&& (hi == null || cmp(t, hi) < 0 || toIncl && cmp(t, hi) == 0));
	}

	private static JsonNode first(JsonNode spec, String... names) {
		for (String n : names) {
			if (spec.hasNonNull(n)) {
				return spec.get(n);
			}
		}
		return null;
	}

	/** The single field entry of a field query ({@code {"term":{"field":...}}}), skipping boost and _name. */
	private static Map.Entry<String, JsonNode> fieldEntry(JsonNode body) {
		for (Iterator<Map.Entry<String, JsonNode>> it = body.fields(); it.hasNext(); ) {
			final Map.Entry<String, JsonNode> e = it.next();
			if (!e.getKey().equals("boost") && !e.getKey().equals("_name")) {
				return e;
			}
		}
		throw EsException.badRequest("parsing_exception", "query does not name a field");
	}

	static List<String> strings(JsonNode node, String dflt) {
		final List<String> out = new ArrayList<>();
		if (node.isArray()) {
			node.forEach(n -> out.add(n.asText()));
		} else if (node.isTextual()) {
			out.add(node.asText());
		}
		if (out.isEmpty() && dflt != null) {
			out.add(dflt);
		}
		return out;
	}

	// ---- matching ----------------------------------------------------------------------------------------------

	private static boolean anyTerm(Row r, Field f, Object value, boolean ci) {
		return value != null && terms(r, f).stream().anyMatch(t -> eq(t, value, ci));
	}

	/** match / match_phrase: analysed on text fields, the whole value elsewhere. */
	static boolean match(Row r, Field f, String text, boolean phrase, boolean and) {
		if (!isText(f.type())) {
			return anyTerm(r, f, coerce(f, Store.JSON.getNodeFactory().textNode(text)), false);
		}
		final List<String> tokens = analyze(text);
		if (tokens.isEmpty()) {
			return false;
		}
		if (phrase) {
			return values(r.doc().source, f.source()).stream()
					.anyMatch(v -> Collections.indexOfSubList(analyze(v.asText()), tokens) >= 0);
		}
		final List<Object> have = terms(r, f);
		return and ? have.containsAll(tokens) : tokens.stream().anyMatch(have::contains);
	}

	static boolean exists(Row r, String name) {
		final Field f = field(r.index(), name);
		return f != null && (f.type().startsWith("_") || !values(r.doc().source, f.source()).isEmpty());
	}

	/** The mapped fields matching the names (which may be patterns, may carry a ^boost). */
	static List<Field> expand(Store.Index idx, List<String> names) {
		final List<Field> out = new ArrayList<>();
		for (String n : names) {
			final String name = n.replaceAll("\\^.*$", "");
			if (!name.contains("*")) {
				final Field f = field(idx, name);
				if (f != null) {
					out.add(f);
				}
				continue;
			}
			final Pattern p = Store.glob(name);
			idx.fields().forEach((k, f) -> {
				if (p.matcher(k).matches() && !NO_TERMS.contains(f.type()) && !f.type().equals("flattened")) {
					out.add(f);
				}
			});
		}
		return out;
	}

	// ---- field values ------------------------------------------------------------------------------------------

	static Field field(Store.Index idx, String name) {
		if (name.equals("_id") || name.equals("_index")) {
			return new Field(name, name);
		}
		final Field f = idx.fields().get(name);
		if (f != null) {
			return f;
		}
		for (int i = name.lastIndexOf('.'); i > 0; i = name.lastIndexOf('.', i - 1)) {
			final Field parent = idx.fields().get(name.substring(0, i));
			if (parent != null && parent.type().equals("flattened")) {
				return new Field("keyword", name);
			}
		}
		return null;
	}

	/** The non-null values at a dotted path of the source; arrays are flattened, dotted keys are followed. */
	static List<JsonNode> values(JsonNode node, String path) {
		final List<JsonNode> out = new ArrayList<>();
		collect(node, path, out);
		return out;
	}

	private static void collect(JsonNode node, String path, List<JsonNode> out) {
		if (node.isArray()) {
			node.forEach(n -> collect(n, path, out));
		} else if (path.isEmpty()) {
			if (!node.isNull()) {
				out.add(node);
			}
		} else if (node.isObject()) {
			node.fields().forEachRemaining(e -> {
				if (path.equals(e.getKey())) {
					collect(e.getValue(), "", out);
				} else if (path.startsWith(e.getKey() + ".")) {
					collect(e.getValue(), path.substring(e.getKey().length() + 1), out);
				}
			});
		}
	}

	/** The indexed terms of a field: tokens (text), strings (keyword, boolean) or doubles (numbers, dates). */
	static List<Object> terms(Row r, Field f) {
		final String type = f.type();
		if (type.equals("_id")) {
			return List.of(r.doc().id);
		}
		if (type.equals("_index")) {
			return List.of(r.index().name);
		}
		final List<Object> out = new ArrayList<>();
		if (NO_TERMS.contains(type)) {
			return out;
		}
		for (JsonNode v : values(r.doc().source, f.source())) {
			if (v.isContainerNode()) {
				continue;
			}
			if (isText(type)) {
				out.addAll(analyze(v.asText()));
			} else {
				final Object t = coerce(f, v);
				if (t != null) {
					out.add(t);
				}
			}
		}
		return out;
	}

	/** A query value in the domain of the field's terms; null when it cannot be read as such. */
	static Object coerce(Field f, JsonNode v) {
		final String type = f.type();
		if (isNumeric(type)) {
			try {
				return v.isNumber() ? v.asDouble() : Double.valueOf(v.asText().trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}
		if (isDate(type)) {
			return v.isNumber() ? Double.valueOf(v.asDouble()) : date(v.asText());
		}
		if (type.equals("boolean")) {
			final String b = v.asText().toLowerCase(Locale.ROOT);
			return b.equals("true") || b.equals("false") ? b : null;
		}
		return v.asText();
	}

	static boolean isText(String type) {
		return type.equals("text") || type.equals("match_only_text");
	}

	static boolean isNumeric(String type) {
		return NUMERIC.contains(type);
	}

	static boolean isDate(String type) {
		return type.equals("date") || type.equals("date_nanos");
	}

	static boolean eq(Object a, Object b, boolean ci) {
		if (a instanceof Double x && b instanceof Double y) {
			return x.doubleValue() == y.doubleValue();
		}
		return ci ? a.toString().equalsIgnoreCase(b.toString()) : a.toString().equals(b.toString());
	}

	/** Orders terms: numbers by value before strings. */
	static int cmp(Object a, Object b) {
		if (a instanceof Double x && b instanceof Double y) {
			return Double.compare(x, y);
		}
		if (a instanceof Double || b instanceof Double) {
			return a instanceof Double ? -1 : 1;
		}
		return a.toString().compareTo(b.toString());
	}

	/** The standard analyser, roughly: lowercased runs of letters and digits (dots and apostrophes inside kept). */
	static List<String> analyze(String text) {
		final List<String> out = new ArrayList<>();
		// Each run of letters becomes one token here, while Elasticsearch's standard tokenizer,
		// following Unicode word breaking, emits every Han ideograph as a token of its own.
		final Matcher m = TOKEN.matcher(text.toLowerCase(Locale.ROOT));
		while (m.find()) {
			out.add(m.group());
		}
		return out;
	}

	/** Epoch milliseconds of a date: epoch digits, ISO forms, yyyy/MM/dd[ HH:mm:ss] or now[+-N unit][/unit]. */
	static Double date(String s) {
		final String t = s.trim();
		if (t.matches("-?\\d+")) {
			return Double.valueOf(t);
		}
		// Only now-anchored date math is recognised in this stub; Elasticsearch also takes math
		// anchored on a date, such as 2014-11-18||+1M, which here fails to parse and gives null.
		final Matcher math = DATE_MATH.matcher(t);
		if (math.matches()) {
			LocalDateTime d = LocalDateTime.now(ZoneOffset.UTC);
			final Matcher step = DATE_STEP.matcher(math.group(1));
			while (step.find()) {
				d = d.plus(Long.parseLong(step.group(1)), unit(step.group(2)));
			}
			// Rounding always truncates down in this stub; Elasticsearch rounds up for lte and gt
			// bounds, so lte now/d covers the whole current day there but only up to its first
			// millisecond here.
			if (math.group(2) != null) {
				d = switch (math.group(2)) {
					case "y" -> d.withDayOfYear(1).truncatedTo(ChronoUnit.DAYS);
					case "M" -> d.withDayOfMonth(1).truncatedTo(ChronoUnit.DAYS);
					case "w" -> d.minusDays(d.getDayOfWeek().getValue() - 1).truncatedTo(ChronoUnit.DAYS);
					default -> d.truncatedTo(unit(math.group(2)));
				};
			}
			return (double) d.toInstant(ZoneOffset.UTC).toEpochMilli();
		}
		try {
			if (t.length() == 10) {
				return (double) LocalDate.parse(t.replace('/', '-')).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
			}
			if (t.matches(".*(Z|[+-]\\d{2}:?\\d{2})$")) {
				return (double) OffsetDateTime.parse(t.replace(' ', 'T'), DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant().toEpochMilli();
			}
			return (double) LocalDateTime.parse(t.replace('/', '-').replace(' ', 'T')).toInstant(ZoneOffset.UTC).toEpochMilli();
		} catch (RuntimeException e) {
			return null;
		}
	}

	static String isoDate(double millis) {
		return Instant.ofEpochMilli((long) millis).toString();
	}

	private static ChronoUnit unit(String u) {
		return switch (u) {
			case "y" -> ChronoUnit.YEARS;
			case "M" -> ChronoUnit.MONTHS;
			case "w" -> ChronoUnit.WEEKS;
			case "d" -> ChronoUnit.DAYS;
			case "h", "H" -> ChronoUnit.HOURS;
			case "m" -> ChronoUnit.MINUTES;
			default -> ChronoUnit.SECONDS;
		};
	}

	// ---- query_string ------------------------------------------------------------------------------------------

	/**
	 * The Lucene syntax of query_string: terms, "phrases", field:value, wildcards, [a TO b] / {a TO b} / >=x ranges,
	 * (groups), AND / OR / NOT / && / || / !, + and - prefixes, and _exists_:field.
	 */
	private static final class QueryString {
		private final List<String> tokens = new ArrayList<>();
		private final List<String> defaults;
		private final boolean and;
		private int pos;

		QueryString(JsonNode body) {
			and = "and".equalsIgnoreCase(body.path("default_operator").asText());
			defaults = body.has("fields") ? strings(body.get("fields"), "*") : strings(body.path("default_field"), "*");
			final String q = body.path("query").asText();
			final Matcher m = Pattern.compile("\"(?:\\\\.|[^\"])*\"|[\\[{][^\\]}]*[\\]}]|[()]|(?:\\\\.|[^\\s()\"])+?:(?=\\S)|(?:\\\\.|[^\\s()\"])+")
					.matcher(q);
			while (m.find()) {
				tokens.add(m.group());
			}
		}

		Predicate<Row> parse() {
			final Predicate<Row> q = group(defaults);
			if (pos < tokens.size()) {
				throw EsException.badRequest("query_shard_exception", "Failed to parse query [" + String.join(" ", tokens) + "]");
			}
			return q;
		}

		/** A sequence of clauses up to ')' or the end, with Lucene's occur rules. */
		private Predicate<Row> group(List<String> fields) {
			final List<Predicate<Row>> must = new ArrayList<>();
			final List<Predicate<Row>> mustNot = new ArrayList<>();
			final List<Predicate<Row>> should = new ArrayList<>();
			List<Predicate<Row>> last = null;
			Predicate<Row> lastQuery = null;
			String conj = null;
			while (pos < tokens.size() && !tokens.get(pos).equals(")")) {
				final String t = tokens.get(pos);
				if (t.equals("AND") || t.equals("&&") || t.equals("OR") || t.equals("||")) {
					conj = t.startsWith("A") || t.startsWith("&") ? "AND" : "OR";
					pos++;
					continue;
				}
				boolean not = false;
				boolean plus = false;
				if (t.equals("NOT") || t.equals("!")) {
					not = true;
					pos++;
				}
				String tok = tokens.get(Math.min(pos, tokens.size() - 1));
				if (tok.length() > 1 && (tok.startsWith("+") || tok.startsWith("-") || tok.startsWith("!"))) {
					plus = tok.startsWith("+");
					not |= !plus;
					tokens.set(pos, tok.substring(1));
				}
				final Predicate<Row> q = clause(fields);
				// With default_operator and, an OR here only puts the next clause among should and
				// leaves the one before it required, so a OR b needs a; Lucene's parser, used by
				// Elasticsearch, makes the preceding clause optional too.
				if ("AND".equals(conj) && last == should && lastQuery != null) {
					should.remove(lastQuery);
					must.add(lastQuery);
				}
				last = not ? mustNot : plus || "AND".equals(conj) || and && !"OR".equals(conj) ? must : should;
				last.add(q);
				lastQuery = q;
				conj = null;
			}
			return r -> must.stream().allMatch(q -> q.test(r)) && mustNot.stream().noneMatch(q -> q.test(r))
					&& (should.isEmpty() || !must.isEmpty() || should.stream().anyMatch(q -> q.test(r)))
					&& (!must.isEmpty() || !should.isEmpty() || !mustNot.isEmpty());
		}

		private Predicate<Row> clause(List<String> fields) {
			if (pos >= tokens.size()) {
				throw EsException.badRequest("query_shard_exception", "Failed to parse query: it ends early");
			}
			final String t = tokens.get(pos++);
			if (t.equals("(")) {
				final Predicate<Row> q = group(fields);
				pos++;
				return q;
			}
			if (t.endsWith(":") && t.length() > 1) {
				final String name = t.substring(0, t.length() - 1).replace("\\", "");
				if (name.equals("_exists_")) {
					final String field = tokens.get(pos++);
					return r -> exists(r, field);
				}
				return clause(List.of(name));
			}
			if (t.startsWith("\"")) {
				final String phrase = t.substring(1, t.length() - 1).replace("\\", "");
				return onFields(fields, (r, f) -> match(r, f, phrase, true, true));
			}
			if (t.startsWith("[") || t.startsWith("{")) {
				final String[] b = t.substring(1, t.length() - 1).trim().split("\\s+TO\\s+");
				return range(fields, b[0], t.startsWith("["), b.length > 1 ? b[1] : "*", t.endsWith("]"));
			}
			if (t.matches("[<>]=?.+")) {
				final boolean incl = t.charAt(1) == '=';
				final String v = t.substring(incl ? 2 : 1);
				return t.startsWith(">") ? range(fields, v, incl, "*", false) : range(fields, "*", false, v, incl);
			}
			final String term = t.replace("\\", "");
			if (t.matches(".*(?<!\\\\)[*?].*")) {
				return onFields(fields, (r, f) -> {
					final Pattern p = Store.glob(isText(f.type()) ? term.toLowerCase(Locale.ROOT) : term);
					return terms(r, f).stream().anyMatch(x -> p.matcher(x.toString()).matches());
				});
			}
			// The fuzzy (~), proximity, boost (^) and /regex/ syntax of Lucene gets no special
			// meaning in this stub and is read as ordinary term text, unlike in Elasticsearch.
			return onFields(fields, (r, f) -> match(r, f, term, false, and));
		}

		private Predicate<Row> range(List<String> fields, String lo, boolean loIncl, String hi, boolean hiIncl) {
			final var node = Store.JSON.createObjectNode();
			node.put(loIncl ? "gte" : "gt", lo.equals("*") ? null : lo).put(hiIncl ? "lte" : "lt", hi.equals("*") ? null : hi);
			return onFields(fields, (r, f) -> inRange(r, f, node));
		}

		private static Predicate<Row> onFields(List<String> names, BiPredicate<Row, Field> test) {
			return r -> expand(r.index(), names).stream().anyMatch(f -> test.test(r, f));
		}
	}
}
