/*
 * Writes data models into Elasticsearch so that each id keeps a single copy across the indexes
 * that the configured name resolves to. The single and bulk paths both search the configured name
 * for the id with source fetching off. They then write to the concrete index of the first hit, or
 * to the configured name when there is no hit. The bulk path sends batches of the configured bulk
 * size, adds updates that clear the head flag for file models, and fails on any item error except
 * missing documents. Every call takes the shared client from ElasticRestClient.
 */
package com.telsalix.search.elastic;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.elasticsearch._types.ErrorCause;
import co.elastic.clients.elasticsearch._types.Refresh;
import co.elastic.clients.elasticsearch._types.Result;
import co.elastic.clients.elasticsearch._types.ShardFailure;
import co.elastic.clients.elasticsearch._types.ShardStatistics;
import co.elastic.clients.elasticsearch._types.query_dsl.Query;
import co.elastic.clients.elasticsearch._types.query_dsl.QueryBuilders;
import co.elastic.clients.elasticsearch.core.BulkRequest;
import co.elastic.clients.elasticsearch.core.BulkResponse;
import co.elastic.clients.elasticsearch.core.IndexRequest;
import co.elastic.clients.elasticsearch.core.IndexResponse;
import co.elastic.clients.elasticsearch.core.SearchResponse;
import co.elastic.clients.elasticsearch.core.bulk.BulkOperation;
import co.elastic.clients.elasticsearch.core.bulk.BulkResponseItem;
import co.elastic.clients.elasticsearch.core.search.Hit;
import co.elastic.clients.json.JsonData;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSElasticException;
import com.telsalix.search.exception.HSUnavailableException;
import com.telsalix.search.model.ContentModel;
import com.telsalix.search.model.DefaultFileModel;
import com.telsalix.search.model.IDataModel;
import com.telsalix.search.model.PartialFileModel;

import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DefaultIndex implements Index {
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultIndex.class);
    public static final String LOCAL_SETTINGS = "settings.json";
    public static final String LOCAL_MAPPING = "mapping.json";

    /**
     * Name given at construction. It is the search target for id lookups and the write target when
     * no existing copy is found; nothing here creates it.
     */
    private final String index;

    public DefaultIndex(String index) throws IOException, HSElasticException {
        // Creation of indexes is done via ILM policy, template and first index.
        this.index = index;
    }

    public String getIndex() {
        return index;
    }

    public ElasticsearchClient getClient() throws HSElasticException {
        return ElasticRestClient.getEsClient();
    }

    /**
     * Used only by the bulk path to pick the document id. safeIndex and both id lookups call
     * model.getId() directly, so an override in a subclass changes only the bulk id.
     */
    public String formatId(IDataModel model) {
        return model.getId();
    }

    /**
     * The shared client is refreshed first, because the setup that follows makes its calls through
     * that client. The setup makes sure the ILM policy, template, first index and alias exist for
     * the index id from ServiceConfiguration.
     */
    public static void refresh() throws IOException, HSElasticException, HSUnavailableException {
        ElasticRestClient.refresh();
        // Check if ILM is configured to use the HS index.
        ElasticHelper.createPolicyTemplateIndex(ServiceConfiguration.getIndex());
    }

    /**
     * Performs a singleIndex safe operation. Searches for existing file with id in any index then performs an Index
     * operation on the found index or current index.
     *
     * @param model -with ID.
     */
    @Override
    public void safeIndex(IDataModel model) throws IOException, HSElasticException {
        String modelId = model.getId();
        LOGGER.debug("Index Data ID: " + modelId);
        LOGGER.debug(model.toJson());
        // A hit carries its concrete index name, so a document already stored in an older index is
        // rewritten there instead of gaining a second copy in the current one.
        List<Hit<ObjectNode>> hits = getHitsByDocId(modelId);
        if (hits.isEmpty()) {
            indexDoc(model, index);
        } else {
            String indexName = hits.get(0).index();
            indexDoc(model, indexName);
        }
    }

    /**
     * Exact-id term query on _id against the configured name. _source fetching is off because only
     * each hit's index name is needed.
     */
    private List<Hit<ObjectNode>> getHitsByDocId(String docId) throws IOException, HSElasticException {
        Query termQuery = QueryBuilders.term(t -> t
                .field("_id")
                .value(docId));
        SearchResponse<ObjectNode> response = getClient().search(b -> b.index(index).source(f -> f.fetch(false)).query(termQuery),
                ObjectNode.class);
        return response.hits().hits();
    }

    private void indexDoc(IDataModel model, String indexName) throws IOException, HSElasticException {
        String modelId = model.getId();
        IndexRequest<JsonData> indexRequest = IndexRequest.of(i ->
                i.index(indexName)
                        .id(modelId).withJson(new StringReader(model.toJson())));
        // The body is the model's own toJson text, while the bulk path hands the model object to
        // the client's JSON mapper, so the two paths serialize differently.
        IndexResponse indexResponse = getClient().index(indexRequest);
        Result result = indexResponse.result();
        LOGGER.info("... index: " + modelId + " " + result);
        checkShards(indexResponse);
    }

    /**
     * Shard problems are only logged and never thrown, so a partly failed write still returns
     * normally to safeIndex's caller.
     */
    private void checkShards(IndexResponse indexResponse) {
        ShardStatistics shardStats = indexResponse.shards();
        if (!shardStats.total().equals(shardStats.successful())) {
            LOGGER.warn("Not all shards were successful.");
        }
        if (shardStats.failed().intValue() > 0) {
            for (ShardFailure failure : shardStats.failures()) {
                ErrorCause reason = failure.reason();
                LOGGER.error("shard failed: " + reason);
            }
        }
    }

    /**
     * Performs a bulk operation of making an index unique before indexing each document.
     *
     * @param models - List
     */
    @Override
    public void safeBulkIndex(List<IDataModel> models) throws IOException, HSElasticException {
        // Worked example: with a bulk size of 100 and 250 models, the outer loop sends three
        // requests of 100, 100 and 50 models, and each model first costs one search.
        int bulkSize = ServiceConfiguration.getBulkSize();
        Iterator<IDataModel> iter = models.iterator();
        while (iter.hasNext()) {
            int bulkCount = 0;
            BulkRequest.Builder br = new BulkRequest.Builder();
            while (bulkCount < bulkSize && iter.hasNext()) {
                IDataModel model = iter.next();
                // Each lookup runs before the batch is sent. If two models in one batch share an
                // id, both resolve against the state before that batch.
                List<Hit<ObjectNode>> hits = getHitsByDocId(model.getId());
                if (hits.isEmpty()) {
                    buildBulkRequest(model, br, index);
                } else {
                    String indexName = hits.get(0).index();
                    buildBulkRequest(model, br, indexName);
                }
                // Counted even when buildBulkRequest adds no operation, which happens when the
                // model is not a DefaultFileModel.
                bulkCount++;
            }
            LOGGER.debug("Going to bulk index size: " + bulkCount);
            BulkResponse result = getClient().bulk(br.build());
            LOGGER.debug("Bulk Index result: " + result);
            // Checked after each batch, so an error stops the later batches while the earlier ones
            // stay written.
            processErrors(result);
        }
    }

    /**
     * Returns at once when the response reports no errors. An item error whose reason mentions
     * "document missing" is only logged as a warning; the head-cleanup updates can produce these
     * when an older revision id has no document. The first other item error throws with the whole
     * response text, after any earlier warnings.
     */
    private void processErrors(BulkResponse result) throws HSElasticException {
        if (!result.errors()) {
            return;
        }
        for (BulkResponseItem i : result.items()) {
            ErrorCause err = i.error();
            if (err != null) {
                if (err.reason() != null && err.reason().contains("document missing")) {
                    LOGGER.warn(err.reason());
                } else {
                    throw new HSElasticException(result.toString());
                }
            }
        }
    }

    private void buildBulkRequest(IDataModel model, BulkRequest.Builder br, String indexName) {
        // Only DefaultFileModel instances produce operations; any other model is skipped without a
        // log entry.
        if (model instanceof DefaultFileModel fileModel) {
            String modelId = formatId(model);
            if (model instanceof ContentModel contentModel) {
                // deleted files are not indexed. We need to index deleted filelog, but not deleted file data.
                switch (contentModel._getActionType()) {
                    case DELETE,
                            MOVE_DELETE,
                            PURGE:
                        LOGGER.info("... not indexing deleted content: " + this.index + " - " + modelId);
                        // Content is blanked on the caller's own object before it is queued. The
                        // document for a delete, move-delete or purge is still indexed, but with
                        // empty content, and the caller's model keeps that empty content.
                        contentModel.setContent("");
                        break;
                }
            }
            LOGGER.info("... bulk adding: " + indexName + " - " + modelId);
            br.operations(op -> op
                    .index(idx -> idx
                            .index(indexName)
                            .id(modelId)
                            .document(model)
                    )
            );

            // The cleanup updates are queued after the head's own index operation, in the same
            // bulk request.
            if (fileModel.isHead()) {
                cleanupHeads(fileModel, br, indexName);
            }
        }
    }

    // Marks previous revisions of a head file as not head, so they are not returned as head in search results.
    private void cleanupHeads(DefaultFileModel fileModel, BulkRequest.Builder br, String indexName) {
        // Loop through up to 4 previous revisions.
        int rev = fileModel.getRev();
        // Worked example: rev 7 gives limit 3, so revisions 3 to 6 are marked; rev 2 marks only
        // revision 1; rev 1 marks nothing because the loop range is empty.
        int limit = Math.max(1, (rev - 4));
        for (int r = limit; r < rev; r++) {
            String id = fileModel.getId(r);
            LOGGER.info("... setting head to false: " + indexName + " - " + id);
            // Sent as a partial doc update, so only the fields this partial model serializes are
            // merged into the stored revision.
            PartialFileModel partialFileModel = new PartialFileModel(id);
            partialFileModel.setHead(false);
            // refresh(WaitFor) is set on the whole request builder. Once any cleanup is queued,
            // the entire bulk call waits until its changes are visible to search.
            br.operations(BulkOperation.of(o -> o.update(u -> u
                                    .index(indexName)
                                    .id(id)
                                    .action(a -> a.doc(partialFileModel))
                            )
                    )
            ).refresh(Refresh.WaitFor);
        }
    }
}
