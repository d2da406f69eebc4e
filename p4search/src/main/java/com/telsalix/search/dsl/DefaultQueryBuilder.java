/*
 * Turns one parsed query term into an Elasticsearch clause added to a shared bool query. Callers
 * must set the bool builder and terms context before addQuery, whose not and must markers choose
 * the clause kind. Helpers strip quotes, parse numeric ranges and spot latest-revision words.
 */
package com.telsalix.search.dsl;

import co.elastic.clients.elasticsearch._types.query_dsl.BoolQuery;
import co.elastic.clients.elasticsearch._types.query_dsl.Query;

import org.antlr.v4.runtime.ParserRuleContext;
import org.apache.commons.lang3.StringUtils;

public abstract class DefaultQueryBuilder implements TermQuery {
    private BoolQuery.Builder queryBuilder;
    private QueryParser.TermsContext terms;
    private boolean head = false;

    @Override
    public TermQuery setQueryBuilder(final BoolQuery.Builder queryBuilder) {
        this.queryBuilder = queryBuilder;
        return this;
    }

    @Override
    public void setTermsContext(final QueryParser.TermsContext terms) {
        this.terms = terms;
    }

    public QueryParser.TermsContext getTerms() {
        return this.terms;
    }

    public void addQuery(final Query query) {
        if (terms.not() != null) {
            queryBuilder.mustNot(query);
        } else if (terms.must() != null) {
            queryBuilder.must(query);
        } else {
            // Unmarked terms become should clauses needing at least one match; not is checked
            // first, so it wins over must.
            queryBuilder.should(query).minimumShouldMatch("1");
        }
    }

    public void setHead(boolean head) {
        this.head = head;
    }

    @Override
    public boolean isHead() {
        return this.head;
    }

    public String removeQuotes(String quoted) {
        // Removes one quote at each end only, so inner quotes stay.
        return quoted.replaceAll("^\"|\"$", "");
    }

    public boolean hasQuotes(String quoted) {
        return quoted.contains("\"");
    }

    protected long parseRange(ParserRuleContext rangeContext) {
        if (rangeContext == null) {
            return 0;
        }

        String rangeStr = rangeContext.getText();
        if (StringUtils.isEmpty(rangeStr)) {
            return 0;
        }

        // Missing or empty text gives 0; "12" gives 12, and non-digits throw
        // NumberFormatException.
        return Long.parseLong(rangeStr);
    }

    protected boolean latestQuery(String revStr) {
        // Case is ignored, so "HEAD" also matches.
        return "latest".equalsIgnoreCase(revStr) || "head".equalsIgnoreCase(revStr);
    }
}
