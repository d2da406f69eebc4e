package com.telsalix.search.dsl.builder;

import co.elastic.clients.elasticsearch._types.query_dsl.Query;
import co.elastic.clients.elasticsearch._types.query_dsl.QueryBuilders;

import com.telsalix.search.dsl.DefaultQueryBuilder;
import com.telsalix.search.dsl.TermQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UserQueryBuilder is responsible for constructing queries based on user information.
 * It implements the TermQuery interface and extends the DefaultQueryBuilder class.
 */
public class UserQueryBuilder extends DefaultQueryBuilder implements TermQuery {

    private static final Logger LOGGER = LoggerFactory.getLogger(UserQueryBuilder.class);

    /**
     * Default constructor for UserQueryBuilder.
     */
    public UserQueryBuilder() {
    }

    /**
     * Builds the query based on the user terms.
     * @return the constructed TermQuery
     */
    @Override
    public TermQuery build() {
        LOGGER.debug("term: " + getTerms().term().user().start.getText());

        // The token is used as-is for an exact term on "user"; a partial name does not match.
        String user = getTerms().term().user().token().getText();
        // Same rule as the other term builders: case-insensitive unless the case-sensitive option
        // is present.
        boolean caseInsensitive = getTerms().caseSensitive() == null;

        queryBuilder(user, caseInsensitive);

        return this;
    }

    /**
     * Constructs the user query based on the provided user string and case sensitivity.
     * @param user the user string
     * @param caseInsensitive whether the query should be case insensitive
     */
    private void queryBuilder(String user, boolean caseInsensitive) {
        LOGGER.debug("user: " + user);

        // Construct the term query
        Query termQuery = QueryBuilders.term(m -> m
                .caseInsensitive(caseInsensitive)
                .field("user")
                .value(user));

        // Add the query to the main query
        addQuery(termQuery);
    }
}
