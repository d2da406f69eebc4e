package com.telsalix.search.dsl.builder;

import co.elastic.clients.elasticsearch._types.query_dsl.Query;
import co.elastic.clients.elasticsearch._types.query_dsl.QueryBuilders;

import com.telsalix.search.dsl.DefaultQueryBuilder;
import com.telsalix.search.dsl.TermQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ContentQueryBuilder is responsible for constructing full-text queries on the extracted file content.
 * A quoted value matches as a phrase, otherwise any of its words match.
 */
public class ContentQueryBuilder extends DefaultQueryBuilder implements TermQuery {

    private static final Logger LOGGER = LoggerFactory.getLogger(ContentQueryBuilder.class);

    /**
     * Default constructor for ContentQueryBuilder.
     */
    public ContentQueryBuilder() {
    }

    /**
     * Builds the query based on the content terms.
     * @return the constructed TermQuery
     */
    @Override
    public TermQuery build() {
        LOGGER.debug("term: " + getTerms().term().content().start.getText());

        queryBuilder(getTerms().term().content().value().getText());

        return this;
    }

    /**
     * Constructs the content query.
     * @param text the value, quoted for a phrase
     */
    private void queryBuilder(String text) {
        LOGGER.debug("content: " + text);

        Query query;
        // A quoted value needs its words adjacent and in order. The quotes are stripped so they
        // are not searched.
        if (hasQuotes(text)) {
            query = QueryBuilders.matchPhrase(m -> m.field("content").query(removeQuotes(text)));
        } else {
            // An unquoted value matches documents containing any of its analyzed words. For
            // example, "build fail" matches either word.
            query = QueryBuilders.match(m -> m.field("content").query(text));
        }

        // Add the query to the main query
        addQuery(query);
    }
}
