package com.telsalix.search.dsl.builder;

import co.elastic.clients.elasticsearch._types.query_dsl.Query;
import co.elastic.clients.elasticsearch._types.query_dsl.QueryBuilders;

import com.telsalix.search.dsl.DefaultQueryBuilder;
import com.telsalix.search.dsl.TermQuery;
import com.telsalix.search.dsl.autofill.AutoCompleteTag;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TagQueryBuilder is responsible for constructing queries based on user tags, stored as 'dam_tag_' attribute keys.
 * It implements the TermQuery interface and extends the DefaultQueryBuilder class.
 */
public class TagQueryBuilder extends DefaultQueryBuilder implements TermQuery {

    private static final Logger LOGGER = LoggerFactory.getLogger(TagQueryBuilder.class);

    /**
     * Default constructor for TagQueryBuilder.
     */
    public TagQueryBuilder() {
    }

    /**
     * Builds the query based on the tag terms.
     * @return the constructed TermQuery
     */
    @Override
    public TermQuery build() {
        LOGGER.debug("term: " + getTerms().term().tag().start.getText());

        // Quotes are stripped before the tag prefix is added, so a quoted tag and a bare tag build
        // the same key.
        String tag = removeQuotes(getTerms().term().tag().value().getText());
        // Matching is case-insensitive unless the query carries the case-sensitive option.
        boolean caseInsensitive = getTerms().caseSensitive() == null;

        queryBuilder(tag, caseInsensitive);

        return this;
    }

    /**
     * Constructs the tag query based on the provided value and case sensitivity.
     * @param tag the user tag, without its prefix
     * @param caseInsensitive whether the query should be case insensitive
     */
    private void queryBuilder(String tag, boolean caseInsensitive) {
        // This is an exact term on the attribute key keyword, not on its value; tag "x" matches
        // only the key DAM_TAG_PREFIX + "x", with no partial match.
        LOGGER.debug("tag: " + tag);

        // Construct the term query
        Query termQuery = QueryBuilders.term(m -> m
                .caseInsensitive(caseInsensitive)
                .field("attributes.key.keyword")
                .value(AutoCompleteTag.DAM_TAG_PREFIX + tag));

        // Add the query to the main query
        addQuery(termQuery);
    }
}
