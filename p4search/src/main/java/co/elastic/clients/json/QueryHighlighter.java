package co.elastic.clients.json;

import co.elastic.clients.elasticsearch._types.query_dsl.Query;
import co.elastic.clients.elasticsearch.core.search.Highlight;

import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;
import jakarta.json.spi.JsonProvider;

import java.io.StringReader;

/**
 * Reads the query of a native search request and adds a highlighter to the inner hits of its nested queries:
 * the highlight of the request does not reach the matches inside nested documents.
 */
public class QueryHighlighter {
    private static final JsonProvider PROVIDER = JsonpUtils.provider();

    /**
     * The highlighter is held as a JSON-P object so it can be inserted straight into the raw query
     * tree.
     */
    private final JsonObject highlight;

    public QueryHighlighter(Highlight highlight) {
        // The client's own mapper writes the highlight, and the text is read back. The inserted
        // JSON then matches what the request would carry.
        String json = JsonpUtils.toJsonString(highlight, SimpleJsonpMapper.INSTANCE);
        this.highlight = PROVIDER.createReader(new StringReader(json)).readObject();
    }

    /**
     * @param json a native search request body
     * @return its query, with the highlighter in the inner hits of every nested query that has none; null if it has no query
     */
    public Query withJson(String json) {
        JsonObject request = PROVIDER.createReader(new StringReader(json)).readObject();
        JsonValue query = addHighlight(request.get("query"));
        // A body without "query" gives null from get, which passes through addHighlight unchanged,
        // so the result is null.
        return query == null ? null : Query.of(q -> q.withJson(new StringReader(query.toString())));
    }

    /**
     * JSON-P values are immutable, so arrays and objects are rebuilt. Strings, numbers, booleans
     * and null are returned as they are.
     */
    private JsonValue addHighlight(JsonValue value) {
        if (value instanceof JsonArray) {
            JsonArrayBuilder array = PROVIDER.createArrayBuilder();
            for (JsonValue item : (JsonArray) value) {
                array.add(addHighlight(item));
            }
            return array.build();
        }
        if (!(value instanceof JsonObject)) {
            return value;
        }
        JsonObjectBuilder object = PROVIDER.createObjectBuilder();
        ((JsonObject) value).forEach((key, child) -> {
            // Children are handled first, so a nested query inside another nested query gets its
            // own highlighter too.
            JsonValue newChild = addHighlight(child);
            // A "path" key is required so that a field or option merely named "nested" without one
            // is left alone.
            if ("nested".equals(key) && newChild instanceof JsonObject && ((JsonObject) newChild).containsKey("path")) {
                JsonObject nested = (JsonObject) newChild;
                // Existing inner_hits settings are kept; only "highlight" is added.
                JsonObject innerHits = nested.containsKey("inner_hits") ? nested.getJsonObject("inner_hits") : JsonValue.EMPTY_JSON_OBJECT;
                // A highlight the caller already set in inner_hits is never replaced.
                if (!innerHits.containsKey("highlight")) {
                    newChild = PROVIDER.createObjectBuilder(nested)
                            .add("inner_hits", PROVIDER.createObjectBuilder(innerHits).add("highlight", highlight))
                            .build();
                }
            }
            object.add(key, newChild);
        });
        return object.build();
    }
}
