/*
 * Drives the Elasticsearch request and mapping helpers through their public static calls and
 * checks the JSON they produce. The first test builds a search request from a plain query string
 * with one entity, then from a native JSON query. It shows how the native query's size and from
 * move into the SearchOptions and how its nested query gets a highlighter. It also builds and
 * parses small property and JSON values. The second test copies object and geo_point mapping
 * properties into a mutable map and checks that index_options pass through to keyword and text
 * properties.
 */
package co.elastic.clients.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.elastic.clients.elasticsearch._types.mapping.Property;
import co.elastic.clients.elasticsearch.core.search.Highlight;

import com.ontotext.trree.plugin.externalsync.SearchOptions;
import com.ontotext.trree.plugin.externalsync.impl.elasticsearch.util.GraphDBPropertyWrapper;
import com.ontotext.trree.plugin.externalsync.iterators.master.MasterResultIterator;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** ElasticsearchUtil's public calls, as a caller makes them. */
class ElasticsearchUtilTest {

	@Test
	void buildsPlainAndNativeSearchRequests() {
		// This single entity, key 42, is what the plain request must narrow its hits to.
		final Map<Long, String> entities = Map.of(42L, "<http://example.com/asset/42>");
		final String plain = ElasticsearchUtil.parseAsJson(ElasticsearchUtil.searchBuilderWithCustomParameters("index-1",
				new MasterResultIterator("user:bruno", new SearchOptions(), true, true, 42L, entities)).build());
		// The plain query string becomes a query_string clause, and the entity becomes an ids
		// filter holding its IRI without the angle brackets.
		assertTrue(plain.contains("\"query_string\":{\"query\":\"user:bruno\"}")
				&& plain.contains("\"ids\":{\"values\":[\"http://example.com/asset/42\"]}"), plain);

		// a native query: its size/from become the options' limit/offset, its nested query gets the highlighter
		final SearchOptions options = new SearchOptions();
		// The native request asks for 5 hits from offset 10 and searches a nested "detected" path,
		// which is where inner_hits apply.
		final String json = "{\"size\":5,\"from\":10,\"query\":{\"nested\":{\"path\":\"detected\","
				+ "\"query\":{\"match\":{\"detected.tag\":\"logo\"}}}}}";
		final String request = ElasticsearchUtil.parseAsJson(ElasticsearchUtil.searchBuilderWithCustomParameters("index-1",
				new MasterResultIterator(json, options, true, false, 0L, entities)).build());
		// The highlighter sits under inner_hits of the nested query, not at the top level.
		assertTrue(request.contains("\"inner_hits\":{\"highlight\""), request);
		// The values come back as strings on the same options object that was passed in, so the
		// iterator writes them into it.
		assertEquals("5", options.getLimit());
		assertEquals("10", options.getOffset());
		// a native request without a query has no query to highlight
		assertNull(new QueryHighlighter(Highlight.of(h -> h.fields("*", f -> f))).withJson("{\"size\":5}"));
		// The expected string fixes the field order as type, store, format, index. Any change in
		// how buildProperty emits these fields breaks this exact match.
		assertEquals("{\"type\":\"date\",\"store\":true,\"format\":\"epoch_millis\",\"index\":true}", ElasticsearchUtil
				.parseAsJson(ElasticsearchUtil.buildProperty("date", false, true, true, "epoch_millis", null, Map.of())));
		// The parsed JSON prints in map style, with "=" in place of ":".
		assertEquals("{analyzer=\"english\"}", ElasticsearchUtil.parseJson("{\"analyzer\":\"english\"}").toString());
	}

	@Test
	void copiesAndBuildsMappingProperties() {
		// object and geo_point properties read from a mapping are rebuilt with their sub-properties
		final Map<String, Property> mapping = new HashMap<>();
		// The source map is immutable, so the call writes the rebuilt properties into the separate
		// HashMap.
		ElasticsearchUtil.addMutableProperties(Map.of("detected", Property.of(p -> p.object(o -> o.properties("tag",
				k -> k.keyword(w -> w)))), "location", Property.of(p -> p.geoPoint(g -> g))), mapping);
		// The nested "tag" keyword is still reachable through the wrapper, so sub-properties are
		// copied and not dropped.
		assertTrue(((GraphDBPropertyWrapper) mapping.get("detected")).getProperties().get("tag").isKeyword());
		assertTrue(mapping.get("location") instanceof GraphDBPropertyWrapper && mapping.get("location").isGeoPoint());

		// index_options as a mapping gives them
		assertTrue(ElasticsearchUtil.parseAsJson(ElasticsearchUtil.buildProperty("keyword", false, true, false, null, null,
				Map.of("index_options", "docs"))).contains("\"index_options\":\"docs\""));
		// The same index_options key is accepted for text with a different value, "offsets" rather
		// than "docs".
		assertTrue(ElasticsearchUtil.parseAsJson(ElasticsearchUtil.buildProperty("text", false, true, false, null, null,
				Map.of("index_options", "offsets"))).contains("\"index_options\":\"offsets\""));
	}
}
