package com.ontotext.trree.plugin.externalsync.impl.elasticsearch.util;

import co.elastic.clients.elasticsearch.core.SearchRequest;
import co.elastic.clients.json.DelegatingDeserializer;
import co.elastic.clients.json.JsonpMapper;
import co.elastic.clients.json.ObjectDeserializer;

import jakarta.json.stream.JsonParser;

/**
 * A {@link SearchRequest.Builder} that can read a native JSON request and can be built more than once
 * (once to read the native query, once by the caller).
 */
public class GraphDBSearchRequestBuilder extends SearchRequest.Builder {

    /**
     * The inherited method looks up the deserializer of the builder's enclosing class, which this top-level
     * subclass does not have: use the one of {@link SearchRequest}.
     */
    @Override
    @SuppressWarnings("unchecked")
    public SearchRequest.Builder withJson(JsonParser parser, JsonpMapper mapper) {
        // Unwrapping reaches the object deserializer behind the delegating one. It can then fill
        // this existing builder instead of a fresh one.
        ObjectDeserializer<SearchRequest.Builder> deserializer =
                (ObjectDeserializer<SearchRequest.Builder>) DelegatingDeserializer.unwrap(SearchRequest._DESERIALIZER);
        // parser.next() reads the opening event, which deserialize expects to be given rather than
        // to read itself.
        deserializer.deserialize(this, parser, mapper, parser.next());
        return this;
    }

    /**
     * Without this override the second build would fail the single-use check.
     */
    @Override
    protected void _checkSingleUse() {
        // may be built more than once
    }
}
