package com.telsalix.search.elastic;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.elasticsearch._types.FieldSort;
import co.elastic.clients.elasticsearch._types.FieldValue;
import co.elastic.clients.elasticsearch._types.Script;
import co.elastic.clients.elasticsearch._types.SortOptions;
import co.elastic.clients.elasticsearch._types.SortOrder;
import co.elastic.clients.elasticsearch._types.aggregations.Aggregate;
import co.elastic.clients.elasticsearch._types.aggregations.Buckets;
import co.elastic.clients.elasticsearch._types.aggregations.CompositeAggregate;
import co.elastic.clients.elasticsearch._types.aggregations.CompositeAggregationSource;
import co.elastic.clients.elasticsearch._types.aggregations.CompositeBucket;
import co.elastic.clients.elasticsearch._types.query_dsl.BoolQuery;
import co.elastic.clients.elasticsearch._types.query_dsl.Query;
import co.elastic.clients.elasticsearch._types.query_dsl.QueryBuilders;
import co.elastic.clients.elasticsearch._types.query_dsl.TermsQuery;
import co.elastic.clients.elasticsearch._types.query_dsl.TermsQueryField;
import co.elastic.clients.elasticsearch.core.BulkRequest;
import co.elastic.clients.elasticsearch.core.BulkResponse;
import co.elastic.clients.elasticsearch.core.DeleteByQueryRequest;
import co.elastic.clients.elasticsearch.core.DeleteByQueryResponse;
import co.elastic.clients.elasticsearch.core.SearchRequest;
import co.elastic.clients.elasticsearch.core.SearchResponse;
import co.elastic.clients.elasticsearch.core.UpdateByQueryRequest;
import co.elastic.clients.elasticsearch.core.UpdateByQueryResponse;
import co.elastic.clients.elasticsearch.core.UpdateRequest;
import co.elastic.clients.elasticsearch.core.UpdateResponse;
import co.elastic.clients.elasticsearch.core.bulk.BulkOperation;
import co.elastic.clients.elasticsearch.core.bulk.BulkResponseItem;
import co.elastic.clients.elasticsearch.core.search.Hit;
import co.elastic.clients.elasticsearch.core.search.HitsMetadata;
import co.elastic.clients.elasticsearch.core.search.SourceConfig;
import co.elastic.clients.elasticsearch.tasks.GetTasksRequest;
import co.elastic.clients.elasticsearch.tasks.GetTasksResponse;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSElasticException;
import com.telsalix.search.exception.HSUnavailableException;
import com.telsalix.search.model.ChangeModel;
import com.telsalix.search.model.ContentModel;
import com.telsalix.search.model.DefaultFileModel;
import com.telsalix.search.model.ModelType;
import com.telsalix.search.model.PartialAssetModel;
import com.telsalix.search.model.PartialContentModel;
import com.telsalix.search.model.PartialFileModel;
import com.telsalix.search.model.PatchAssetModel;
import com.telsalix.search.service.Service;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unchecked")
public class ElasticSearch {

    private static final Logger LOGGER = LoggerFactory.getLogger(ElasticSearch.class);

    /**
     * Page size for every composite aggregation in this class.
     */
    private static final int MAX_BUCKET_SIZE = 1000;

    private final String index;

    private final ElasticsearchClient esClient;

    /**
     * CTOR
     */
    public ElasticSearch() throws HSElasticException {
        // Reads go through the alias. Updates first resolve the concrete index that holds the doc,
        // using getIndexByDoc.
        index = "alias-" + ServiceConfiguration.getIndex();
        esClient = ElasticRestClient.getEsClient();
    }

    /**
     * CTOR for fetching master info
     *
     * @param index - master index
     */
    public ElasticSearch(String index) throws HSElasticException {
        this.index = index;
        esClient = ElasticRestClient.getEsClient();
    }

    /**
     * CTOR for unit testing
     *
     * @param mockedClient - mocked client
     */
    public ElasticSearch(ElasticsearchClient mockedClient) {
        index = "alias-" + ServiceConfiguration.getIndex();
        esClient = mockedClient;
    }

    /**
     * Get the elastic service URL (first configured host)
     *
     * @return elastic service url
     * @throws MalformedURLException - bad url config
     */
    public static URL getElasticUrl() throws MalformedURLException {
        String elasticHosts = ServiceConfiguration.getElasticHosts();
        String[] hostArray = elasticHosts.split(",");
        // Uses only the first configured host, taken verbatim. An empty setting gives "" here and
        // a MalformedURLException.
        return new URL(hostArray[0]);
    }

    public static String getElasticAuthorisation() {
        String user = ServiceConfiguration.getElasticSearchUser();
        String pass = ServiceConfiguration.getElasticSearchPass();
        // Unlike the client setup, the header is built even when user or password is empty.
        String auth = user + ":" + pass;
        byte[] encodedAuth = Base64.encodeBase64(auth.getBytes(StandardCharsets.UTF_8));
        return "Basic " + new String(encodedAuth);
    }

    /**
     * Main search method. Populate the SearchDSL with your query.
     *
     * @param searchRequestBuilder - {@link SearchRequest} builder
     * @return - {@link SearchResponse}
     * @throws IOException - elastic exception
     */
    public SearchResponse<Object> search(SearchRequest.Builder searchRequestBuilder) throws IOException {
        // Overrides any index the caller set on the builder.
        searchRequestBuilder.index(index);
        SearchRequest searchRequest = searchRequestBuilder.build();
        LOGGER.info("Final search request (" + index + "): " + searchRequest.toString());
        return esClient.search(searchRequest, Object.class);
    }

    /**
     * Main search method. Populate the SearchDSL with your query.
     *
     * @param searchRequestBuilder - {@link SearchRequest} builder.
     * @return - {@link SearchResponse}
     * @throws IOException - elastic exception
     */
    public SearchResponse<ContentModel> searchContent(SearchRequest.Builder searchRequestBuilder) throws IOException {
        searchRequestBuilder.index(index);
        SearchRequest searchRequest = searchRequestBuilder.build();
        return esClient.search(searchRequest, ContentModel.class);
    }

    /**
     * Grab the most recent doc of a type for a depot file
     *
     * @param pdf  - depotFile
     * @param type - doc type
     * @return - most recent doc
     * @throws IOException if cannot get doc
     */
    private Hit<ObjectNode> getLatestDoc(ModelType type, String pdf) throws IOException {

        // build query
        BoolQuery.Builder boolQuery = QueryBuilders.bool()
                .must(QueryBuilders.term(t -> t.field("depotFile.keyword").value(pdf)))
                .must(QueryBuilders.term(t -> t.field("type").value(type.getName())));

        // Highest rev first, so the first hit is the latest revision.
        FieldSort.Builder sortBuilder = new FieldSort.Builder();
        sortBuilder.field("rev").order(SortOrder.Desc);

        SearchRequest.Builder searchRequestBuilder = new SearchRequest.Builder();
        searchRequestBuilder.query(boolQuery.build()._toQuery());
        searchRequestBuilder.sort(SortOptions.of(s -> s.field(sortBuilder.build())));
        searchRequestBuilder.index(index);
        SearchResponse<ObjectNode> results = esClient.search(searchRequestBuilder.build(), ObjectNode.class);

        // hit
        HitsMetadata<ObjectNode> hitsMetadata = results.hits();
        Hit<ObjectNode> hit = null;
        // When the response carries no total, no hit is returned.
        if (hitsMetadata.total() != null && hitsMetadata.total().value() > 0) {
            hit = hitsMetadata.hits().get(0);
        }
        return hit;
    }

    /**
     * Update doc with partial and identify the correct index
     *
     * @param change - change number
     * @param model  - partial doc
     * @return - update response
     * @throws IOException         if write to elastic fails
     * @throws HSElasticException  if doc cant be found
     */
    public UpdateResponse<ChangeModel> updateChange(int change, ChangeModel model) throws IOException, HSElasticException {
        LOGGER.info("updateChange: " + change);
        String indexName = getIndexByDoc(model.getId());
        String id = ModelType.CHANGE + "-" + change;
        UpdateRequest<ChangeModel, ChangeModel> updateRequest = new UpdateRequest.Builder<ChangeModel, ChangeModel>()
                .index(indexName)
                .id(id)
                .doc(model)
                .build();
        return esClient.update(updateRequest, ChangeModel.class);
    }

    /**
     * Update metadata attributes
     *
     * @param depotFile depotFile
     * @param rev       rev
     * @param model     {@link PartialAssetModel}
     * @throws IOException        if write to elastic fails
     * @throws HSElasticException if doc cant be found
     */
    public void updateAssetAttributes(String depotFile, String rev, PartialAssetModel model) throws IOException,
            HSElasticException {
        // Id form is type-depotFile#rev, e.g. "asset-//depot/a.txt#3".
        String id = model.getType() + "-" + depotFile + "#" + rev;
        LOGGER.debug("PartialAssetModel: " + id + "\n" + model.toJson());
        String indexName = getIndexByDoc(id);
        PatchAssetModel patchModel = new PatchAssetModel(model);
        UpdateRequest<PatchAssetModel, PatchAssetModel> updateRequest =
                new UpdateRequest.Builder<PatchAssetModel, PatchAssetModel>()
                .index(indexName)
                .id(id)
                .doc(patchModel)
                .retryOnConflict(5)
                .build();
        UpdateResponse<PatchAssetModel> response = esClient.update(updateRequest, PatchAssetModel.class);
        LOGGER.debug(response.toString());
    }

    /**
     * Update a content model
     *
     * @param model {@link PartialContentModel}
     * @throws IOException        if write fails
     * @throws HSElasticException if index could not be found
     */
    public void updateContentModel(PartialContentModel model) throws IOException, HSElasticException {
        String id = model.getId();
        String indexName = getIndexByDoc(id);
        UpdateRequest<PartialContentModel, PartialContentModel> updateRequest =
                new UpdateRequest.Builder<PartialContentModel, PartialContentModel>()
                .index(indexName)
                .id(id)
                .doc(model)
                .build();
        UpdateResponse<PartialContentModel> response = esClient.update(updateRequest, PartialContentModel.class);
        LOGGER.debug(response.toString());
    }

    /**
     * Delete a doc from the index
     *
     * @param index - index to delete from
     * @param id    - doc id
     * @throws IOException        if delete by query fails
     */
    public DeleteByQueryResponse deleteByQuery(String index, String id) throws IOException {
        LOGGER.info("deleteById: " + id);
        // Deletes by a term on _id instead of by document id, so the target can be an alias whose
        // concrete index is unknown.
        DeleteByQueryRequest deleteRequest = DeleteByQueryRequest.of(
                d -> d.index(index).query(
                        q -> q.term(
                                t -> t.field("_id").value(id)
                        )
                )
        );
        return esClient.deleteByQuery(deleteRequest);
    }

    /**
     * Delete a change doc from the index
     *
     * @param change - change number
     * @throws IOException        if delete fails
     */
    public DeleteByQueryResponse purgeChange(int change) throws IOException {
        String id = ModelType.CHANGE + "-" + change;
        return deleteByQuery(index, id);
    }

    /**
     * Delete content doc from the index
     *
     * @param depotFile - depotfile
     * @param revision  - depotfile revision
     * @throws IOException        if delete fails
     */
    public DeleteByQueryResponse purgeContent(String depotFile, String revision) throws IOException {
        String id = ModelType.CONTENT + "-" + depotFile + "#" + revision;
        return deleteByQuery(index, id);
    }

    /**
     * Delete asset doc from the index
     *
     * @param depotFile - depotfile
     * @param revision  - revision
     * @throws IOException if purge fails
     */
    public DeleteByQueryResponse purgeAsset(String depotFile, String revision) throws IOException {
        String id = ModelType.ASSET + "-" + depotFile + "#" + revision;
        DeleteByQueryRequest deleteByQueryRequest = DeleteByQueryRequest.of(
                d -> d.index(index).query(
                        q -> q.term(
                                t -> t.field("_id").value(id)
                        )
                )
        );
        return esClient.deleteByQuery(deleteByQueryRequest);
    }

    /**
     * Bulk purge queue - deleting models according to a {@link List} of {@link IFileSpec}s.
     *
     * @param purgeList - {@link IFileSpec}s
     * @param types     - types to purge
     * @throws IOException if bulk delete fails
     */
    public DeleteByQueryResponse bulkPurgeAll(List<IFileSpec> purgeList, ModelType... types) throws IOException {
        List<String> docIds = new ArrayList<>();
        for (IFileSpec spec : purgeList) {
            String depotFile = spec.getDepotPathString();
            // Each spec's end revision becomes the rev in the id. Every spec yields one id per
            // type, e.g. 2 specs and 2 types give 4 ids.
            String rev = String.valueOf(spec.getEndRevision());
            for (ModelType type : types) {
                String docId = type.getName() + "-" + depotFile + "#" + rev;
                docIds.add(docId);
            }
        }

        LOGGER.info("Deleting ids: " + docIds);
        TermsQueryField docIdTerms =
                new TermsQueryField.Builder()
                        .value(docIds.stream().map(FieldValue::of).toList())
                        .build();
        // All ids go into one terms query, so its size is bounded by the cluster's terms count
        // limit (index.max_terms_count, 65536 by default).
        TermsQuery termsQuery = TermsQuery.of(t -> t.field("_id").terms(docIdTerms));

        DeleteByQueryRequest deleteRequest = DeleteByQueryRequest.of(
                d -> d.index(index).query(
                        termsQuery._toQuery()
                )
                .refresh(true)
                .waitForCompletion(true));

        DeleteByQueryResponse response = esClient.deleteByQuery(deleteRequest);
        LOGGER.debug("BulkDelete response: " + response);
        return response;
    }

    /**
     * Bulk adjust head flag for {@link PartialFileModel}s based on a {@link List} of {@link IFileSpec}s.
     *
     * @param purgeList - {@link IFileSpec}s
     * @param types     - types to purge
     * @throws IOException if bulk update fails
     */
    public void bulkAdjustHead(List<IFileSpec> purgeList, ModelType... types) throws IOException {
        BulkRequest.Builder br = new BulkRequest.Builder();
        boolean found = false;
        for (IFileSpec spec : purgeList) {
            String depotFile = spec.getDepotPathString();

            for (ModelType t : types) {
                // Uses |= rather than ||, so every file and type pair is still looked up after the
                // first match.
                found |= buildUpdateRequest(depotFile, t, br);
            }
        }
        if (!found) {
            return; // no remaining revision to mark as head (a bulk request needs operations)
        }

        BulkResponse response = esClient.bulk(br.build());
        LOGGER.debug(response.toString());
    }

    /**
     * Set the 'head' flag to true on the most current model of the given type
     *
     * @param depotFile depot file
     * @param type      type e.g. asset
     * @param br        bulk request to add the update to
     * @throws IOException elastic exception
     */
    private boolean buildUpdateRequest(String depotFile, ModelType type, BulkRequest.Builder br) throws IOException {
        // One search per file and type; a missing doc adds no operation.
        Hit<ObjectNode> topRev = getLatestDoc(type, depotFile);
        if (topRev == null) {
            LOGGER.warn("Purge - no doc found: " + depotFile + " type: " + type);
            return false;
        }
        PartialFileModel partialFileModel = new PartialFileModel(topRev.id());
        partialFileModel.setHead(true);

        // optimize - use original index if known
        String indexName = topRev.index();

        br.operations(BulkOperation.of(o -> o.update(u -> u.index(indexName).id(partialFileModel.getId())
                .action(a -> a.doc(partialFileModel)))));
        return true;
    }

    /**
     * Get the previous doc that was marked 'head=true'
     *
     * @param fileModel - current file model
     * @return the doc at the previous most recent rev
     * @throws IOException if query fails
     */
    public SearchResponse<DefaultFileModel> getPreviousHead(DefaultFileModel fileModel) throws IOException {
        int rev = fileModel.getRev() - 1;

        // Query: rev <= fileModel.getRev() - 1 && same depotFile && head = true && same type
        Query revTerm = QueryBuilders.range(r -> r.term(t -> t.field("rev").lte(String.valueOf(rev))));
        Query depotTerm = QueryBuilders.term(t -> t.field("depotFile.keyword").value(fileModel.getDepotFile()));
        Query headTerm = QueryBuilders.term(t -> t.field("head").value(true));
        Query typeTerm = QueryBuilders.term(t -> t.field("type").value(fileModel.getType()));
        BoolQuery.Builder boolQuery = QueryBuilders.bool();
        boolQuery.must(revTerm, depotTerm, headTerm, typeTerm);

        SearchRequest.Builder searchRequestBuilder = new SearchRequest.Builder();
        searchRequestBuilder.index(index);
        searchRequestBuilder.query(boolQuery.build()._toQuery());
        // Source is not fetched, so only hit metadata such as id and index is usable.
        searchRequestBuilder.source(SourceConfig.of(sc -> sc.fetch(false)));

        return esClient.search(searchRequestBuilder.build(), DefaultFileModel.class);
    }

    /**
     * Delete a change document
     *
     * @param change - change number
     * @throws IOException if delete fails
     */
    public DeleteByQueryResponse purgeChangeQuery(String change) throws IOException {
        BoolQuery boolQuery = BoolQuery.of(q -> q
                .must(QueryBuilders.term(t1 -> t1.field("type").value("change")))
                .must(QueryBuilders.term(t2 -> t2.field("change").value(change)))
        );

        // The refresh makes the deletion visible to the next search.
        DeleteByQueryRequest request = DeleteByQueryRequest.of(d -> d.
                index(index)
                .query(boolQuery._toQuery())
                .refresh(true)
        );

        return esClient.deleteByQuery(request);
    }

    // paginate through asset keys (no dupes) using composite agg
    public String fetchPaginatedFieldValues(String keyword, String start, List<CompositeBucket> buckets) throws IOException {

        // Appends up to MAX_BUCKET_SIZE distinct values of keyword from asset docs, each with its
        // summed fileSize. Callers pass the returned key back as start until it is null.
        CompositeAggregationSource source = CompositeAggregationSource.of(c -> c.terms(t -> t
                .field(keyword)
                .order(SortOrder.Asc)));

        List<Map<String, CompositeAggregationSource>> list = new ArrayList<>();
        Map<String, CompositeAggregationSource> map = new HashMap<>();
        map.put("bucket", source);
        list.add(map);

        BoolQuery.Builder boolQuery = QueryBuilders.bool();
        Query typeTerm = QueryBuilders.term(t -> t.field("type").value(ModelType.ASSET.getName()));
        boolQuery.must(typeTerm);

        // fetch - request no source, size = 0
        SearchResponse<Object> response = esClient.search(b -> b
                        .index(index)
                        .size(0)
                        .source(f -> f.fetch(false))
                        .query(boolQuery.build()._toQuery())
                        .aggregations("bucket", a -> a.composite(c -> {
                            c.size(MAX_BUCKET_SIZE)
                                    .sources(list);
                            // A null or empty start asks for the first page.
                            if(!StringUtils.isEmpty(start)) {
                                c.after("bucket", FieldValue.of(start));
                            }
                            return c;
                        }).aggregations("fileSizes", f -> f.sum(s -> s.field("fileSize")))),
                Object.class);

        Aggregate agg = response.aggregations().get("bucket");
        CompositeAggregate composite = agg.composite();
        Buckets<CompositeBucket> compositeBuckets = composite.buckets();
        buckets.addAll(compositeBuckets.array());
        LOGGER.debug("Pagination buckets: " + buckets.size());

        // next key
        Map<String, FieldValue> after = composite.afterKey();
        // An empty after-key ends the pagination; this page's buckets were already appended.
        if(after.isEmpty()) {
            return null;
        }

        String afterKey = after.get("bucket").stringValue();
        LOGGER.debug("Paginating on key: " + afterKey);
        return afterKey;
    }

    // set head=false on all asset and content docs of the target index
    public void addHeadField(String target) throws IOException, InterruptedException {

        // A missing index is a no-op.
        if(!ElasticHelper.hasIndex(target)) {
            return;
        }

        TermsQuery termsQuery = getTermsQuery();
        BoolQuery.Builder builder = new BoolQuery.Builder();
        builder.must(m -> m.terms(termsQuery));
        BoolQuery query = builder.build();

        Script script = Script.of(s -> s.source("ctx._source.head = false").lang("painless"));

        UpdateByQueryRequest ubq = UpdateByQueryRequest.of(u -> u.index(target)
                .query(query._toQuery())
                .script(script)
                .refresh(true)
                .waitForCompletion(false));

        UpdateByQueryResponse updateResponse = esClient.updateByQuery(ubq);
        // get task response
        getTaskResponse(updateResponse.task());
    }

    // set head=true on the latest asset and content docs of each depot file
    public void populateHeadField(String target) throws HSUnavailableException {

        if(!ElasticHelper.hasIndex(target)) {
            return;
        }

        // 1. paginate through depot files. for each, get max rev
        List<CompositeBucket> buckets = new ArrayList<>();
        // An empty key asks for the first page.
        String next = "";

        String afterKey = topModels(target, next, buckets);

        if(buckets.isEmpty()) {
            LOGGER.info("No more buckets...");
            return;
        }

        // 2. paginate through the buckets and perform the bulk
        while (!buckets.isEmpty()) {
            // bulk request
            BulkRequest.Builder brb = new BulkRequest.Builder();

            // Each bucket is one depot file, with its highest rev across asset and content docs.
            for (CompositeBucket bucket : buckets) {
                String depotFile = bucket.key().get("bucket").stringValue();
                double rev = bucket.aggregations().get("maxrev").max().value();
                // The max aggregation yields a double; the cast drops the fraction, e.g. 12.0
                // becomes 12.
                int intRev = (int) rev;

                // Both ids use the same max rev. When one of the docs is missing at that rev, its
                // update fails as a per-item error, which processErrors only logs.
                String assetDocId = "asset-" + depotFile + "#" + intRev;
                String contentDocId = "content-" + depotFile + "#" + intRev;

                PartialFileModel partialContentModel = new PartialFileModel(assetDocId);
                partialContentModel.setHead(true);

                PartialFileModel partialAssetModel = new PartialFileModel(contentDocId);
                partialAssetModel.setHead(true);

                // Two updates per depot file, so a full page of 1000 files sends 2000 operations.
                brb.operations(BulkOperation.of(o -> o.update(u -> u.index(target).id(assetDocId)
                        .action(a -> a.doc(partialAssetModel)))));
                brb.operations(BulkOperation.of(o -> o.update(u -> u.index(target).id(contentDocId)
                        .action(a -> a.doc(partialContentModel)))));
            }

            BulkRequest br = brb.build();
            // Retried through Service.retry; failures surface as HSUnavailableException.
            BulkResponse result = Service.retry(() -> esClient.bulk(br));
            LOGGER.debug("Bulk update response: Errors: " + result.errors() + " Processed: " + result.items().size());
            processErrors(result);
            // Cleared because topModels appends to the list it is given.
            buckets.clear();
            // The loop ends once topModels adds no buckets.
            afterKey = topModels(target, afterKey, buckets);
        }
    }

    /**
     * Perform an aggregation on depotFile with the max rev per depotFile
     *
     * @param indexName index to search
     * @param start     key for pagination
     * @param buckets   composite buckets to process
     * @return the next key for pagination
     * @throws HSUnavailableException if a retryable exception is thrown
     */
    private String topModels(String indexName, String start, List<CompositeBucket> buckets) throws HSUnavailableException {

        TermsQuery termsQuery = getTermsQuery();
        BoolQuery.Builder builder = new BoolQuery.Builder();
        builder.must(m -> m.terms(termsQuery));

        CompositeAggregationSource source = CompositeAggregationSource.of(s -> s
                .terms(t -> t.field("depotFile.keyword")));

        Map<String, CompositeAggregationSource> map = new HashMap<>();
        map.put("bucket", source);

        SearchRequest.Builder srb = new SearchRequest.Builder();
        srb.index(indexName)
                .size(0)
                .source(f -> f.fetch(false))
                .query(termsQuery._toQuery())
                .aggregations("groupbydepotpath", a -> a.composite(c -> {
                            // Pages of at most MAX_BUCKET_SIZE depot files, ordered by the
                            // composite key.
                            c.size(MAX_BUCKET_SIZE);
                            c.sources(Collections.singletonList(map));
                            if(!StringUtils.isEmpty(start)) {
                                c.after("bucket", FieldValue.of(start));
                            }
                            return c;
                        })
                        .aggregations("maxrev", m -> m.max(v -> v.field("rev"))));

        SearchRequest sr = srb.build();

        SearchResponse<Object> response = Service.retry(() -> esClient.search(sr, Object.class));
        Aggregate agg = response.aggregations().get("groupbydepotpath");
        CompositeAggregate composite = agg.composite();
        Buckets<CompositeBucket> compositeBuckets = composite.buckets();

        Map<String, FieldValue> after = composite.afterKey();
        // An empty after-key returns null without appending this page's buckets.
        if(after.isEmpty()) {
            return null;
        }
        String next = after.get("bucket").stringValue();
        LOGGER.debug("Paginating on key: " + next);

        // add to buckets for processing
        buckets.addAll(compositeBuckets.array());
        LOGGER.debug("Pagination buckets: " + buckets.size());
        return next;
    }

    private void processErrors(BulkResponse result) {
        // errors() is true when any item failed; only then are the items scanned.
        if (!result.errors()) {
            return;
        }
        for (BulkResponseItem item : result.items()) {
            if (item.error() != null) {
                LOGGER.error(item.error().toString());
            }
        }
    }

    /**
     * Get the index containing the doc
     *
     * @param docId {@link ModelType}-[pdf]#[rev]
     * @return the index name
     * @throws IOException        if search fails
     * @throws HSElasticException if doc not found
     */
    public String getIndexByDoc(String docId) throws IOException, HSElasticException {

        // Searches the alias by _id with no source, only to learn which concrete index holds the
        // doc.
        Query termQuery = QueryBuilders.term(t -> t.field("_id").value(docId));
        SearchResponse<ObjectNode> response = esClient.search(b -> b.index(index)
                        .source(f -> f.fetch(false))
                        .query(termQuery),
                ObjectNode.class);

        // A missing doc is reported as HSElasticException, not IOException.
        if(response.hits().hits().isEmpty()) {
            LOGGER.error("Document not found in any index..." + docId + " Index: " + index);
            throw new HSElasticException("Document not found in any index...");
        }

        // With several matches, the first hit's index wins.
        return response.hits().hits().get(0).index();
    }

    /**
     * Selects asset and content docs; shared by addHeadField and topModels.
     */
    private TermsQuery getTermsQuery() {
        List<FieldValue> list = new ArrayList<>();
        list.add(FieldValue.of("asset"));
        list.add(FieldValue.of("content"));
        TermsQueryField tqf = TermsQueryField.of(tf -> tf.value(list));
        return TermsQuery.of(tq -> tq.field("type").terms(tqf));
    }

    /**
     * Poll for task response
     *
     * @param taskId task id
     * @return {@link GetTasksResponse}
     * @throws IOException          if task response fails
     * @throws InterruptedException if polling fails
     */
    private GetTasksResponse getTaskResponse(String taskId) throws IOException, InterruptedException {
        // Each get returns immediately with the current status, so the loop below does the
        // waiting.
        GetTasksRequest getTasksRequest =
                GetTasksRequest.of(t -> t.taskId(taskId)
                        .waitForCompletion(false));

        GetTasksResponse taskResponse = esClient.tasks().get(getTasksRequest);

        while (!taskResponse.completed()) {
            LOGGER.info("Waiting for task to finish. Polling every 30s...");
            // Polls every 30 seconds with no overall limit; an interrupt propagates as
            // InterruptedException.
            Thread.sleep(30000);
            taskResponse = esClient.tasks().get(getTasksRequest);
        }
        return taskResponse;
    }
}
