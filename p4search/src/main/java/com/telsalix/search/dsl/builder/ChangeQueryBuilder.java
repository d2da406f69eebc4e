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
 * ChangeQueryBuilder is responsible for constructing queries based on changelist ranges.
 * It implements the TermQuery interface and extends the DefaultQueryBuilder class.
 */
public class ChangeQueryBuilder extends DefaultQueryBuilder implements TermQuery {

    private static final Logger LOGGER = LoggerFactory.getLogger(ChangeQueryBuilder.class);

    /**
     * Default constructor for ChangeQueryBuilder.
     */
    public ChangeQueryBuilder() {
    }

    /**
     * Builds the query based on the changelist terms.
     * @return the constructed TermQuery
     */
    @Override
    public TermQuery build() {
        LOGGER.debug("term: " + getTerms().term().change().start.getText());

        queryBuilder(getTerms().term().change());

        return this;
    }

    /**
     * Constructs the changelist query based on the provided changelist context.
     * @param changeContext the context containing changelist range information
     */
    private void queryBuilder(QueryParser.ChangeContext changeContext) {

        ParserRuleContext fromContext = changeContext.fromRange();
        ParserRuleContext toContext = changeContext.toRange();

        String changeStr = fromContext.getText();

        // A latest-changelist value builds no range. It only sets the head flag and adds no query.
        if (latestQuery(changeStr)) {
            setHead(true);
            return;
        }

        long from = parseRange(fromContext);
        long to = parseRange(toContext);

        // Construct the range query
        Query changeQuery = QueryBuilders.range(r -> r.term(t -> {
            t.from(String.valueOf(from));
            // A "to" of zero or less leaves the range without an upper bound. For example, from
            // 100 with to 0 matches every change from 100 up.
            if (to > 0) t.to(String.valueOf(to));
            // Both bounds are sent as strings of the parsed numbers.
            t.field("change");
            return t;
        }));

        // Add the query to the main query
        addQuery(changeQuery);
    }
}
