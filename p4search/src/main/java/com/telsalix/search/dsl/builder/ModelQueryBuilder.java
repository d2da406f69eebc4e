/*
 * Turns the model part of a parsed search term into an Elasticsearch filter. build reads the
 * model-type text, ModelType.parse maps it to a canonical name, and a term query on the "type"
 * field is added to the inherited query list; build returns the builder itself for chaining.
 */
package com.telsalix.search.dsl.builder;

import co.elastic.clients.elasticsearch._types.query_dsl.Query;
import co.elastic.clients.elasticsearch._types.query_dsl.QueryBuilders;

import com.telsalix.search.dsl.DefaultQueryBuilder;
import com.telsalix.search.dsl.TermQuery;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.model.ModelType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Search for model.
 */
public class ModelQueryBuilder extends DefaultQueryBuilder implements TermQuery {
    private static final Logger LOGGER = LoggerFactory.getLogger(ModelQueryBuilder.class);

    @Override
    public TermQuery build() {
        LOGGER.debug("term: " + getTerms().term().model().start.getText());
        String modelType = this.getTerms().term().model().modelType().getText();
        queryBuilder(modelType);
        return this;
    }

    private void queryBuilder(String modelStr) {
        try {
            // A parse failure is logged and rethrown unchecked, so build declares no checked
            // exception and any caller sees a RuntimeException.
            String model = ModelType.parse(modelStr).getName();
            LOGGER.debug("model: " + modelStr);
            // caseInsensitive lets the stored "type" value match the parsed name whatever its
            // letter case.
            Query termQuery = QueryBuilders.term(m ->
                    m.caseInsensitive(true)
                            .field("type")
                            .value(model));
            this.addQuery(termQuery);
        } catch (HSRequestException e) {
            LOGGER.error("Model Parse error: " + e.getLocalizedMessage());
            throw new RuntimeException(e);
        }
    }
}
