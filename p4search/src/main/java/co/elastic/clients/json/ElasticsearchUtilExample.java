/*
 * Builds in-memory inputs for ElasticsearchUtil and prints what its public calls return, so no
 * server is needed. Two MasterResultIterator instances go through
 * searchBuilderWithCustomParameters, and each built request is printed with parseAsJson. One
 * carries a query string and the other a native JSON body. The remaining sections pass JSON
 * settings to parseJson, mapping definitions to buildProperty, and a locally made BulkResponse to
 * buildFailureMessage.
 */
package co.elastic.clients.json;

import co.elastic.clients.elasticsearch._types.mapping.Property;
import co.elastic.clients.elasticsearch.core.BulkResponse;
import co.elastic.clients.elasticsearch.core.SearchRequest;
import co.elastic.clients.elasticsearch.core.bulk.OperationType;

import com.ontotext.trree.plugin.externalsync.SearchOptions;
import com.ontotext.trree.plugin.externalsync.iterators.master.MasterResultIterator;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows what the public calls of {@link ElasticsearchUtil} return for real input; needs no server.
 */
public class ElasticsearchUtilExample {

    public static void main(String[] args) {
        // Entity ids map to values in N-Triples form; id 42 is the same id passed as the subject
        // filter below.
        Map<Long, String> entities = Map.of(42L, "<http://example.com/asset/42>");

        // A plain query string, with snippets, total hits and a subject filter (entity 42)
        SearchOptions options = new SearchOptions();
        // After the options come snippets on, total hits tracked and subject filter 42; a text
        // that does not start with '{' is a query string, not a native request.
        MasterResultIterator plain = new MasterResultIterator("user:bruno AND ext:png", options, true, true, 42L, entities);
        SearchRequest request = ElasticsearchUtil.searchBuilderWithCustomParameters("index-1", plain).build();
        System.out.println("plain query request:\n  " + ElasticsearchUtil.parseAsJson(request));

        // A native query: size/from move into the search options, nested queries get a highlighter
        SearchOptions nativeOptions = new SearchOptions();
        String json = "{\"size\": 5, \"from\": 10, \"query\": {\"bool\": {\"must\": ["
                + "{\"nested\": {\"path\": \"detected\", \"query\": {\"match\": {\"detected.tag\": \"logo\"}}}},"
                + "{\"term\": {\"user\": \"bruno\"}}]}}}";
        // The body starts with '{', so it is taken as a native request; total hits are not
        // tracked, and filter 0 means no subject restriction.
        MasterResultIterator nativeQuery = new MasterResultIterator(json, nativeOptions, true, false, 0L, entities);
        request = ElasticsearchUtil.searchBuilderWithCustomParameters("index-1", nativeQuery).build();
        System.out.println("native query request:\n  " + ElasticsearchUtil.parseAsJson(request));
        // Read after the build, because that is where the size and from of the body would land;
        // both are strings and print as null if nothing set them.
        System.out.println("  limit=" + nativeOptions.getLimit() + " offset=" + nativeOptions.getOffset());

        // JSON settings, as a string and as a map of JSON texts
        System.out.println("parseJson(string): "
                + ElasticsearchUtil.parseJson("{\"ignore_above\": 256, \"meta\": {\"unit\": \"ms\"}, \"store\": true}"));
        // The map values are JSON texts, not Java values: "2.5" is a number and the second value
        // is an array of two strings.
        System.out.println("parseJson(map): " + ElasticsearchUtil.parseJson(Map.of("boost", "2.5", "fields", "[\"a\",\"b\"]")));

        // Mapping properties
        Map<String, Property> tagFields = new HashMap<>();
        // The last argument carries extra mapping settings; ignore_above is given here as an
        // Integer, not as JSON text.
        tagFields.put("tag", ElasticsearchUtil.buildProperty("keyword", true, true, false, null, null, Map.of("ignore_above", 256)));
        // tagFields is a mutable HashMap holding the keyword property built above; this
        // two-argument overload takes the type and its sub-properties.
        Property nested = ElasticsearchUtil.buildProperty("nested", tagFields);
        System.out.println("buildProperty(nested): " + ElasticsearchUtil.parseAsJson(nested));
        Property text = ElasticsearchUtil.buildProperty("text", false, true, false, null, "english",
                Map.of("similarity", "boolean", "copy_to", "all_text"));
        System.out.println("buildProperty(text): " + ElasticsearchUtil.parseAsJson(text));
        Property vector = ElasticsearchUtil.buildProperty("dense_vector", false, true, false, null, null,
                Map.of("similarity", "cosine"));
        System.out.println("buildProperty(dense_vector): " + ElasticsearchUtil.parseAsJson(vector));
        Property date = ElasticsearchUtil.buildProperty("date", false, true, true, "epoch_millis", null, Map.of());
        System.out.println("buildProperty(date): " + ElasticsearchUtil.parseAsJson(date));

        // The failure message of a bulk request with one failed item
        BulkResponse bulk = BulkResponse.of(b -> b.errors(true).took(7)
                .items(i -> i.operationType(OperationType.Index).index("index-1").id("change-1").status(201))
                .items(i -> i.operationType(OperationType.Index).index("index-1").id("change-2").status(400)
                        .error(e -> e.type("mapper_parsing_exception").reason("failed to parse field [date]"))));
        // The response is built locally with errors set to true; of its two items, only the
        // second, with status 400, carries an error type and reason.
        System.out.println("buildFailureMessage: " + ElasticsearchUtil.buildFailureMessage(bulk));
    }
}
