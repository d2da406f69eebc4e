/*
 * Stores StatsModel documents in Elasticsearch, one at a time or in batches, through the shared
 * client from ElasticRestClient and under the index name fixed at construction. Each document is
 * written with the model's own id, so sending the same id again replaces the stored document
 * instead of adding a second one.
 */
package com.telsalix.search.elastic;

import co.elastic.clients.elasticsearch._types.ElasticsearchException;
import co.elastic.clients.elasticsearch.core.BulkRequest;
import co.elastic.clients.elasticsearch.core.BulkResponse;
import co.elastic.clients.elasticsearch.core.IndexResponse;
import co.elastic.clients.elasticsearch.core.bulk.BulkResponseItem;
import co.elastic.clients.json.JsonData;

import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSElasticException;
import com.telsalix.search.model.StatsModel;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writer of usage statistics into a monthly index ({@code {index}-stats-yyyy-MM}, created by Elasticsearch on the
 * first write). Statistics are best effort: failures are logged, not thrown.
 */
public class StatisticsIndex {
    private static final Logger LOGGER = LoggerFactory.getLogger(StatisticsIndex.class);

    private final String index;

    public StatisticsIndex(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }

    /**
     * Errors from the client lookup or from the call are logged with their stack trace and then
     * dropped, so the caller never learns whether the document was stored.
     */
    public void safeIndex(StatsModel model) {
        try {
            IndexResponse response = ElasticRestClient.getEsClient().index(i -> i
                    .index(index)
                    .id(model.getId())
                    .document(JsonData.fromJson(model.toJson())));
            LOGGER.debug("... stats: " + model.getId() + " " + response.result());
        } catch (IOException | HSElasticException | ElasticsearchException e) {
            LOGGER.error("Unable to index statistics into " + index + ": " + e.getLocalizedMessage(), e);
        }
    }

    public void safeBulkIndex(List<StatsModel> models) {
        int bulkSize = ServiceConfiguration.getBulkSize();
        // Splits the list into batches of the configured size, for example 250 models with a size
        // of 100 give three requests of 100, 100 and 50; an empty list sends nothing.
        for (int from = 0; from < models.size(); from += bulkSize) {
            BulkRequest.Builder br = new BulkRequest.Builder();
            // Math.min keeps the last, shorter batch inside the list.
            for (StatsModel model : models.subList(from, Math.min(from + bulkSize, models.size()))) {
                br.operations(op -> op.index(idx -> idx
                        .index(index)
                        .id(model.getId())
                        .document(JsonData.fromJson(model.toJson()))));
            }
            try {
                BulkResponse response = ElasticRestClient.getEsClient().bulk(br.build());
                // A bulk call can return normally while single items fail, so each item's error is
                // checked and logged separately.
                for (BulkResponseItem item : response.items()) {
                    if (item.error() != null) {
                        LOGGER.error("Unable to index statistics " + item.id() + ": " + item.error().reason());
                    }
                }
            } catch (IOException | HSElasticException | ElasticsearchException e) {
                // A failed batch is only logged and the loop goes on, so the batches before and
                // after it may still be stored.
                LOGGER.error("Unable to bulk index statistics into " + index + ": " + e.getLocalizedMessage(), e);
            }
        }
    }
}
