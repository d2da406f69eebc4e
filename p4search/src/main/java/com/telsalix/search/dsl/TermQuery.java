/*
 * Contract for builders that turn one parsed DSL term context into clauses of a shared bool query.
 */
package com.telsalix.search.dsl;

import co.elastic.clients.elasticsearch._types.query_dsl.BoolQuery;

public interface TermQuery {

    TermQuery setQueryBuilder(BoolQuery.Builder queryBuilder);

    void setTermsContext(QueryParser.TermsContext terms);

    boolean isHead();

    TermQuery build();

}
