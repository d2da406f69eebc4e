package com.telsalix.search.dsl.builder;

import co.elastic.clients.elasticsearch._types.query_dsl.Query;
import co.elastic.clients.elasticsearch._types.query_dsl.QueryBuilders;

import com.telsalix.search.dsl.DefaultQueryBuilder;
import com.telsalix.search.dsl.TermQuery;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ExtQueryBuilder is responsible for constructing queries based on file extensions.
 * It implements the TermQuery interface and extends the DefaultQueryBuilder class.
 */
public class ExtQueryBuilder extends DefaultQueryBuilder implements TermQuery {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExtQueryBuilder.class);

    /**
     * Default constructor for ExtQueryBuilder.
     */
    public ExtQueryBuilder() {
    }

    /**
     * Builds the query based on the ext terms.
     * @return the constructed TermQuery
     */
    @Override
    public TermQuery build() {
        LOGGER.debug("term: " + getTerms().term().ext().start.getText());

        // the field holds the extension without its dot
        String ext = StringUtils.removeStart(removeQuotes(getTerms().term().ext().value().getText()), ".");
        // Without the case-sensitive marker, the match ignores case.
        boolean caseInsensitive = getTerms().caseSensitive() == null;

        queryBuilder(ext, caseInsensitive);

        return this;
    }

    /**
     * Constructs the ext query based on the provided value and case sensitivity.
     * @param ext the file extension
     * @param caseInsensitive whether the query should be case insensitive
     */
    private void queryBuilder(String ext, boolean caseInsensitive) {
        // The whole extension must match exactly. For example, ".TXT" becomes "TXT" and,
        // case-insensitively, matches "txt". Only one leading dot is removed.
        LOGGER.debug("ext: " + ext);

        // Construct the term query
        Query termQuery = QueryBuilders.term(m -> m
                .caseInsensitive(caseInsensitive)
                .field("ext.keyword")
                .value(ext));

        // Add the query to the main query
        addQuery(termQuery);
    }
}
