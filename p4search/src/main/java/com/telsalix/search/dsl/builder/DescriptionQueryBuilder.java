package com.telsalix.search.dsl.builder;

import co.elastic.clients.elasticsearch._types.query_dsl.Query;
import co.elastic.clients.elasticsearch._types.query_dsl.QueryBuilders;

import com.telsalix.search.dsl.DefaultQueryBuilder;
import com.telsalix.search.dsl.TermQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DescriptionQueryBuilder is responsible for constructing full-text queries on the change description.
 * A quoted value matches as a phrase, otherwise any of its words match.
 */
public class DescriptionQueryBuilder extends DefaultQueryBuilder implements TermQuery {

    private static final Logger LOGGER = LoggerFactory.getLogger(DescriptionQueryBuilder.class);

    /**
     * Default constructor for DescriptionQueryBuilder.
     */
    public DescriptionQueryBuilder() {
    }

    /**
     * Builds the query based on the description terms.
     * @return the constructed TermQuery
     */
    @Override
    public TermQuery build() {
        LOGGER.debug("term: " + getTerms().term().description().start.getText());

        queryBuilder(getTerms().term().description().value().getText());

        return this;
    }

    /**
     * Constructs the description query.
     * @param text the value, quoted for a phrase
     */
    private void queryBuilder(String text) {
        LOGGER.debug("description: " + text);

        Query query;
        if (hasQuotes(text)) {
            query = QueryBuilders.matchPhrase(m -> m.field("description").query(removeQuotes(text)));
        } else {
            query = QueryBuilders.match(m -> m.field("description").query(text));
        }

        // Add the query to the main query
        addQuery(query);
    }
}
