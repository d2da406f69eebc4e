package com.telsalix.search.dsl.builder;

import co.elastic.clients.elasticsearch._types.query_dsl.Query;
import co.elastic.clients.elasticsearch._types.query_dsl.QueryBuilders;

import com.telsalix.search.dsl.DefaultQueryBuilder;
import com.telsalix.search.dsl.TermQuery;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FileNameQueryBuilder is responsible for constructing queries based on file names (without the depot path).
 * A name with '*' or '?' is a wildcard query, otherwise an exact match.
 */
public class FileNameQueryBuilder extends DefaultQueryBuilder implements TermQuery {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileNameQueryBuilder.class);

    /**
     * Default constructor for FileNameQueryBuilder.
     */
    public FileNameQueryBuilder() {
    }

    /**
     * Builds the query based on the fileName terms.
     * @return the constructed TermQuery
     */
    @Override
    public TermQuery build() {
        LOGGER.debug("term: " + getTerms().term().fileName().start.getText());

        String fileName = removeQuotes(getTerms().term().fileName().wild_value().getText());
        // Without the case-sensitive marker, the match ignores case.
        boolean caseInsensitive = getTerms().caseSensitive() == null;

        queryBuilder(fileName, caseInsensitive);

        return this;
    }

    /**
     * Constructs the file name query based on the provided name and case sensitivity.
     * @param fileName the file name, may hold wildcards
     * @param caseInsensitive whether the query should be case insensitive
     */
    private void queryBuilder(String fileName, boolean caseInsensitive) {
        LOGGER.debug("fileName: " + fileName);

        Query nameQuery;
        // '*' matches any run of characters and '?' matches one. So "*.c" is a wildcard query,
        // while "main.c" becomes an exact term.
        if (StringUtils.containsAny(fileName, '*', '?')) {
            nameQuery = QueryBuilders.wildcard(w -> w
                    .caseInsensitive(caseInsensitive)
                    .field("fileName.keyword")
                    .value(fileName));
        } else {
            // With no wildcard characters, the whole stored name must be equal.
            nameQuery = QueryBuilders.term(t -> t
                    .caseInsensitive(caseInsensitive)
                    .field("fileName.keyword")
                    .value(fileName));
        }

        // Add the query to the main query
        addQuery(nameQuery);
    }
}
