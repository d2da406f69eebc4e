package com.telsalix.search.controller;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import io.javalin.openapi.OpenApiExample;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * The JSON body of a raw search (Swarm), for example:
 * </p>
 * <pre>
 * {
 *   "query": {"term": {"type": "revision"}},
 *   "size": 10,
 *   "from": 0,
 *   "sortList": [{"field": "rev", "order": "desc", "unmappedType": "long"}],
 *   "headRev": true,
 *   "type": "revision",
 *   "collapseField": "depotFile.keyword",
 *   "aggsField": "total"
 * }
 * </pre>
 * Only "query" matters; the others have defaults. The query is an Elasticsearch query object (or a string holding one).
 */
public class RawSearchFilter {

    private final String query;
    private final int size;
    private final int from;
    private final List<SortOrderInfo> sortList;
    private final boolean headRev;
    private final String type;
    private final String collapseField;
    private final String aggsField;

    /**
     * Read the filter from a request body.
     *
     * @param body JSON body
     * @throws JsonSyntaxException if the body is not a JSON object
     */
    public RawSearchFilter(final String body) {
        // A null or blank body is read as {}, so every field takes its default and the query is
        // match_all.
        final JsonElement element = JsonParser.parseString(StringUtils.defaultIfBlank(body, "{}"));
        if (!element.isJsonObject()) {
            throw new JsonSyntaxException("Search body must be a JSON object");
        }
        final JsonObject json = element.getAsJsonObject();
        final JsonElement q = json.get("query");
        // A missing query matches everything. A string value is taken as JSON text as it stands,
        // and an object is written back to its JSON text; both give the same query string.
        query = (q == null) ? "{\"match_all\":{}}" : (q.isJsonPrimitive() ? q.getAsString() : q.toString());
        // Defaults to 10 hits from offset 0. getAsInt fails on a value Gson cannot read as a
        // number.
        size = json.has("size") ? json.get("size").getAsInt() : 10;
        from = json.has("from") ? json.get("from").getAsInt() : 0;
        // With no sortList the list is empty and mutable. A given list comes from Arrays.asList
        // and has a fixed size.
        sortList = json.has("sortList")
                ? Arrays.asList(new Gson().fromJson(json.get("sortList"), SortOrderInfo[].class))
                : new ArrayList<>();
        // False unless the key is present and true.
        headRev = json.has("headRev") && json.get("headRev").getAsBoolean();
        type = json.has("type") ? json.get("type").getAsString() : "";
        // Defaults to collapsing on depotFile.keyword and to an aggregation named "total".
        collapseField = json.has("collapseField") ? json.get("collapseField").getAsString() : "depotFile.keyword";
        aggsField = json.has("aggsField") ? json.get("aggsField").getAsString() : "total";
    }

    @OpenApiExample("{\"term\": {\"type\": \"revision\"}}")
    public String getQuery() {
        return query;
    }

    @OpenApiExample("10")
    public int getSize() {
        return size;
    }

    @OpenApiExample("0")
    public int getFrom() {
        return from;
    }

    public List<SortOrderInfo> getSortList() {
        return sortList;
    }

    @OpenApiExample("true to return only the head revision of each file (types revision and asset)")
    public boolean isHeadRev() {
        return headRev;
    }

    @OpenApiExample("E.g. revision")
    public String getType() {
        return type;
    }

    @OpenApiExample("depotFile.keyword")
    public String getCollapseField() {
        return collapseField;
    }

    @OpenApiExample("Name of the aggregation counting the distinct files, e.g. total")
    public String getAggsField() {
        return aggsField;
    }
}
