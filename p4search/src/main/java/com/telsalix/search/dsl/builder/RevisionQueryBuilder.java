package com.telsalix.search.dsl.builder;

import co.elastic.clients.elasticsearch._types.query_dsl.Query;
import co.elastic.clients.elasticsearch._types.query_dsl.QueryBuilders;

import com.telsalix.search.dsl.DefaultQueryBuilder;
import com.telsalix.search.dsl.QueryParser;
import com.telsalix.search.dsl.TermQuery;

import org.antlr.v4.runtime.ParserRuleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RevisionQueryBuilder is responsible for constructing queries based on revision ranges.
 * It implements the TermQuery interface and extends the DefaultQueryBuilder class.
 */
public class RevisionQueryBuilder extends DefaultQueryBuilder implements TermQuery {

    private static final Logger LOGGER = LoggerFactory.getLogger(RevisionQueryBuilder.class);

    /**
     * Default constructor for RevisionQueryBuilder.
     */
    public RevisionQueryBuilder() {
    }

    /**
     * Builds the query based on the revision terms.
     * @return the constructed TermQuery
     */
    @Override
    public TermQuery build() {
        LOGGER.debug("term: " + getTerms().term().revision().start.getText());

        queryBuilder(getTerms().term().revision());

        return this;
    }

    /**
     * Constructs the revision query based on the provided revision context.
     * @param rangeContext the context containing revision range information
     */
    private void queryBuilder(QueryParser.RevisionContext rangeContext) {

        ParserRuleContext fromContext = rangeContext.fromRange();
        ParserRuleContext toContext = rangeContext.toRange();

        String revStr = fromContext.getText();

        // A latest-revision value builds no range. It only sets the head flag and adds no query.
        if (latestQuery(revStr)) {
            setHead(true);
            return;
        }

        long from = parseRange(fromContext);
        long to = parseRange(toContext);

        // Construct the range query
        Query revisionQuery = QueryBuilders.range(r -> r.term(t -> {
            t.from(String.valueOf(from));
            // A "to" of zero or less leaves the range without an upper bound. For example, from 3
            // with to 0 matches every revision from 3 up.
            if (to > 0) t.to(String.valueOf(to));
            // Both bounds are sent as strings of the parsed numbers.
            t.field("rev");
            return t;
        }));

        // Add the query to the main query
        addQuery(revisionQuery);
    }
}
