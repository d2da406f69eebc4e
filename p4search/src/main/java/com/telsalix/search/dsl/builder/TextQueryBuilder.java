package com.telsalix.search.dsl.builder;

import co.elastic.clients.elasticsearch._types.query_dsl.Query;
import co.elastic.clients.elasticsearch._types.query_dsl.QueryBuilders;

import com.telsalix.search.dsl.DefaultQueryBuilder;
import com.telsalix.search.dsl.TermQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TextQueryBuilder is responsible for constructing free-text queries over all indexed fields.
 * The value is passed to a query_string query, so quotes make a phrase and '*' / '?' are wildcards.
 */
public class TextQueryBuilder extends DefaultQueryBuilder implements TermQuery {

    private static final Logger LOGGER = LoggerFactory.getLogger(TextQueryBuilder.class);

    /**
     * Default constructor for TextQueryBuilder.
     */
    public TextQueryBuilder() {
    }

    /**
     * Builds the query based on the text terms.
     * @return the constructed TermQuery
     */
    @Override
    public TermQuery build() {
        LOGGER.debug("term: " + getTerms().term().text().start.getText());

        // The text is passed on unescaped, so query_string syntax (phrases, wildcards, operators)
        // stays active, and malformed syntax is reported by the search, not here.
        queryBuilder(getTerms().term().text().wild_value().getText());

        return this;
    }

    /**
     * Constructs the text query.
     * @param text the text, quoted for a phrase
     */
    private void queryBuilder(String text) {
        LOGGER.debug("text: " + text);

        // Construct the query string query
        Query textQuery = QueryBuilders.queryString(q -> q.query(text));

        // Add the query to the main query
        addQuery(textQuery);
    }
}
