package com.telsalix.search.dsl;

import co.elastic.clients.elasticsearch._types.query_dsl.BoolQuery;
import co.elastic.clients.elasticsearch._types.query_dsl.QueryBuilders;

import com.telsalix.search.exception.HSRequestException;

import org.antlr.v4.runtime.ParserRuleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parse listener that turns each DSL term into an Elasticsearch query on one bool query:
 * {@code +} terms as must, {@code -} terms as must_not, the others as should.
 */
public class P4QueryListener extends QueryBaseListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(P4QueryListener.class);

    /**
     * One bool query is shared by all terms, and each builder adds its clauses to it, so a
     * listener instance serves a single parse.
     */
    private final BoolQuery.Builder queryBuilder = new BoolQuery.Builder();

    /**
     * The parser is generated without listener support, so its rule contexts do not call the rule methods of a
     * listener: the query rule is dispatched here.
     * @param ctx the rule just parsed
     */
    @Override
    public void exitEveryRule(ParserRuleContext ctx) {
        if (ctx instanceof QueryParser.QueryContext query) {
            exitQuery(query);
        }
    }

    /**
     * Builds the queries of all terms once the whole query is parsed. A parse stopped by a syntax error
     * (which did not reach the end of the input) builds nothing.
     * @param ctx the parsed query
     */
    @Override
    public void exitQuery(QueryParser.QueryContext ctx) {
        if (ctx.EOF() == null) {
            return;
        }
        for (QueryParser.TermsContext terms : ctx.terms()) {
            addTerms(terms);
        }
    }

    /**
     * Adds the query of one term; the rule name of the term (user, date, ...) names its builder in {@link Terms}.
     * @param terms the term with its prefixes
     */
    private void addTerms(QueryParser.TermsContext terms) {
        // The term rule has exactly one child, the specific term rule. Its rule name, such as
        // "user", selects the builder through a case-insensitive match in Terms.parse.
        final ParserRuleContext term = (ParserRuleContext) terms.term().getChild(0);
        final String id = QueryParser.ruleNames[term.getRuleIndex()];
        LOGGER.debug("terms: " + id);
        try {
            final DefaultQueryBuilder builder = (DefaultQueryBuilder) Terms.parse(id).getBuilder(terms);
            // Cleared before build so that isHead afterwards reflects only this term.
            builder.setHead(false);
            builder.setQueryBuilder(queryBuilder).build();
            // 'latest'/'head' revisions select the head revision of each file
            if (builder.isHead()) {
                builder.addQuery(QueryBuilders.term(t -> t.field("head").value(true)));
            }
        } catch (HSRequestException e) {
            // Listener methods cannot throw checked exceptions, so an unknown term name or a
            // failing build is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Read after the walk. It holds no clauses if the query did not reach the end of the input.
     */
    public BoolQuery.Builder getQueryBuilder() {
        return queryBuilder;
    }
}
