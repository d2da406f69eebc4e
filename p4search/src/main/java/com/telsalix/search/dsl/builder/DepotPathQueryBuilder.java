package com.telsalix.search.dsl.builder;

import co.elastic.clients.elasticsearch._types.query_dsl.Query;
import co.elastic.clients.elasticsearch._types.query_dsl.QueryBuilders;

import com.telsalix.search.dsl.DefaultQueryBuilder;
import com.telsalix.search.dsl.TermQuery;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DepotPathQueryBuilder is responsible for constructing queries based on depot paths.
 * A path ending in '...' (and no other wildcard) is a prefix query, a path with '...' or '*' elsewhere is a
 * wildcard query, and any other path matches one depot file.
 */
public class DepotPathQueryBuilder extends DefaultQueryBuilder implements TermQuery {

    private static final Logger LOGGER = LoggerFactory.getLogger(DepotPathQueryBuilder.class);

    private static final String DOTS = "...";

    /**
     * Default constructor for DepotPathQueryBuilder.
     */
    public DepotPathQueryBuilder() {
    }

    /**
     * Builds the query based on the depotPath terms.
     * @return the constructed TermQuery
     */
    @Override
    public TermQuery build() {
        LOGGER.debug("term: " + getTerms().term().depotPath().start.getText());

        String depotPath = removeQuotes(getTerms().term().depotPath().p4path().getText());
        // Without the case-sensitive marker, the match ignores case.
        boolean caseInsensitive = getTerms().caseSensitive() == null;

        queryBuilder(depotPath, caseInsensitive);

        return this;
    }

    /**
     * Constructs the depot path query based on the provided path and case sensitivity.
     * @param depotPath the depot path, may hold '...' and '*'
     * @param caseInsensitive whether the query should be case insensitive
     */
    private void queryBuilder(String depotPath, boolean caseInsensitive) {
        LOGGER.debug("depotPath: " + depotPath);

        // Only one trailing "..." is removed.
        String prefix = StringUtils.removeEnd(depotPath, DOTS);

        Query pathQuery;
        if (!StringUtils.containsAny(prefix, DOTS, "*")) {
            // The prefix is shorter only when a trailing "..." was removed.
            if (prefix.length() < depotPath.length()) {
                pathQuery = QueryBuilders.prefix(p -> p
                        .caseInsensitive(caseInsensitive)
                        .field("depotFile.keyword")
                        .value(prefix));
            } else {
                pathQuery = QueryBuilders.term(t -> t
                        .caseInsensitive(caseInsensitive)
                        .field("depotFile.keyword")
                        .value(depotPath));
            }
        } else {
            // The wildcard "*" is not stopped by '/', so both "..." and "*" match any run of
            // characters across folders.
            String wildcard = depotPath.replace(DOTS, "*");
            pathQuery = QueryBuilders.wildcard(w -> w
                    .caseInsensitive(caseInsensitive)
                    .field("depotFile.keyword")
                    .value(wildcard));
        }

        // Add the query to the main query
        addQuery(pathQuery);
    }
}
