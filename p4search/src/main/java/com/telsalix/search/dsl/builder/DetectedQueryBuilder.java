package com.telsalix.search.dsl.builder;

import co.elastic.clients.elasticsearch._types.query_dsl.Query;
import co.elastic.clients.elasticsearch._types.query_dsl.QueryBuilders;

import com.telsalix.search.dsl.DefaultQueryBuilder;
import com.telsalix.search.dsl.TermQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DetectedQueryBuilder is responsible for constructing queries based on detected (AI) tags.
 * It implements the TermQuery interface and extends the DefaultQueryBuilder class.
 */
public class DetectedQueryBuilder extends DefaultQueryBuilder implements TermQuery {

    private static final Logger LOGGER = LoggerFactory.getLogger(DetectedQueryBuilder.class);

    /**
     * Default constructor for DetectedQueryBuilder.
     */
    public DetectedQueryBuilder() {
    }

    /**
     * Builds the query based on the detected terms.
     * @return the constructed TermQuery
     */
    @Override
    public TermQuery build() {
        LOGGER.debug("term: " + getTerms().term().detected().start.getText());

        // Quotes are removed so a tag containing spaces can be given whole.
        String detected = removeQuotes(getTerms().term().detected().value().getText());
        // Without the case-sensitive marker, the match ignores case.
        boolean caseInsensitive = getTerms().caseSensitive() == null;

        queryBuilder(detected, caseInsensitive);

        return this;
    }

    /**
     * Constructs the detected query based on the provided value and case sensitivity.
     * @param detected the detected tag
     * @param caseInsensitive whether the query should be case insensitive
     */
    private void queryBuilder(String detected, boolean caseInsensitive) {
        // A term query on the keyword field matches only a whole tag equal to the value, not
        // single words within it.
        LOGGER.debug("detected: " + detected);

        // Construct the term query
        Query termQuery = QueryBuilders.term(m -> m
                .caseInsensitive(caseInsensitive)
                .field("detected.tag.keyword")
                .value(detected));

        // Add the query to the main query
        addQuery(termQuery);
    }
}
