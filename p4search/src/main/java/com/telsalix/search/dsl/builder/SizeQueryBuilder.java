package com.telsalix.search.dsl.builder;

import co.elastic.clients.elasticsearch._types.query_dsl.Query;
import co.elastic.clients.elasticsearch._types.query_dsl.QueryBuilders;

import com.telsalix.search.dsl.DefaultQueryBuilder;
import com.telsalix.search.dsl.QueryParser;
import com.telsalix.search.dsl.TermQuery;
import com.telsalix.search.dsl.UnitsSize;

import org.antlr.v4.runtime.ParserRuleContext;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SizeQueryBuilder is responsible for constructing queries based on file revision sizes.
 * It implements the TermQuery interface and extends the DefaultQueryBuilder class.
 */
public class SizeQueryBuilder extends DefaultQueryBuilder implements TermQuery {

    private static final Logger LOGGER = LoggerFactory.getLogger(SizeQueryBuilder.class);

    /**
     * Default constructor for SizeQueryBuilder.
     */
    public SizeQueryBuilder() {
    }

    /**
     * Builds the query based on the size terms.
     * @return the constructed TermQuery
     */
    @Override
    public TermQuery build() {

        LOGGER.debug("term: " + getTerms().term().size().start.getText());

        queryBuilder(getTerms().term().size());

        return this;
    }

    /**
     * Constructs the size query based on the provided size context.
     * @param sizeContext the context containing size range information
     */
    private void queryBuilder(QueryParser.SizeContext sizeContext) {

        ParserRuleContext fromContext = sizeContext.fromSize();
        ParserRuleContext toContext = sizeContext.toSize();

        // A bound that is absent or empty becomes 0, so a query with no lower bound starts the
        // range at 0 bytes.
        long from = sizeToBytes(fromContext);
        long to = sizeToBytes(toContext);

        // Construct the range query
        Query sizeQuery = QueryBuilders.range(r -> r.term(t -> {
            t.from(String.valueOf(from));
            // The upper bound is sent only when positive, so a missing or zero upper bound leaves
            // the range open-ended; for example, a lower bound of 1024 alone matches every
            // fileSize of 1024 or more.
            if (to > 0) t.to(String.valueOf(to));
            t.field("fileSize");
            return t;
        }));

        // Add the query to the main query
        addQuery(sizeQuery);
    }

    /**
     * Converts the size string to bytes.
     * @param sizeContext the context containing the size string
     * @return the size in bytes, or 0 if no size is given
     */
    private long sizeToBytes(ParserRuleContext sizeContext) {

        // The grammar may leave either bound out, which shows up here as a null context.
        if (sizeContext == null) return 0L;

        String sizeStr = sizeContext.getText();
        if (StringUtils.isEmpty(sizeStr)) return 0L;

        // UnitsSize.parse turns the unit-suffixed text into a byte count, and that count is used
        // as the range bound.
        return UnitsSize.parse(sizeStr);
    }
}
