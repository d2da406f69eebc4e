/*
 * Exposes one POST endpoint that turns a validated raw search filter into an Elasticsearch
 * request, runs it and returns the response as JSON. routes registers raw for the USER_PLUS role.
 * raw delegates to rawSearch and maps its failures onto the service's exception types. rawSearch
 * assembles the request in a fixed order: an optional head-revision collapse and cardinality
 * aggregation, hit-count limits, sorts, paging, the permission-restricted query and a source
 * filter.
 */
package com.telsalix.search.controller;

import co.elastic.clients.elasticsearch._types.ElasticsearchException;
import co.elastic.clients.elasticsearch._types.FieldSort;
import co.elastic.clients.elasticsearch._types.SortOptions;
import co.elastic.clients.elasticsearch._types.aggregations.CardinalityAggregation;
import co.elastic.clients.elasticsearch._types.mapping.FieldType;
import co.elastic.clients.elasticsearch._types.query_dsl.BoolQuery;
import co.elastic.clients.elasticsearch.core.SearchRequest;
import co.elastic.clients.elasticsearch.core.SearchResponse;
import co.elastic.clients.elasticsearch.core.search.FieldCollapse;
import co.elastic.clients.elasticsearch.core.search.SourceConfig;
import co.elastic.clients.elasticsearch.core.search.SourceFilter;
import co.elastic.clients.json.JsonpUtils;
import co.elastic.clients.json.jackson.JacksonJsonpMapper;

import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.elastic.ElasticPermissionFilter;
import com.telsalix.search.elastic.ElasticSearch;
import com.telsalix.search.exception.HSElasticException;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSQueryException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.exception.HSUnauthorized;
import com.telsalix.search.model.ModelType;
import com.telsalix.search.model.ReturnModel;
import com.telsalix.search.model.ValidateParams;
import com.telsalix.search.security.Role;

import io.javalin.apibuilder.ApiBuilder;
import io.javalin.http.Context;
import io.javalin.openapi.HttpMethod;
import io.javalin.openapi.OpenApi;
import io.javalin.openapi.OpenApiContent;
import io.javalin.openapi.OpenApiRequestBody;
import io.javalin.openapi.OpenApiResponse;
import io.javalin.openapi.OpenApiSecurity;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApiSearchController extends AbstractController {

    private static final Logger LOGGER = LoggerFactory.getLogger(ApiSearchController.class);

    @OpenApi(summary = "Raw search endpoint used by Swarm.",
    description = "Fetches results using provided filters and parameters. Supports x-auth and bearer token." +
                  " Users, admins and super users can search.",
    operationId = "swarm",
    path = "/search/raw",
    security = { @OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity( name = "ApiKeyAuth")},
    versions = "v1",
    methods = HttpMethod.POST,
    requestBody = @OpenApiRequestBody(description = "RawSearchFilter", content = @OpenApiContent(from = RawSearchFilter.class)),
    tags = "Swarm search",
    responses = {@OpenApiResponse(status = "200", description = "Search results as returned by Elasticsearch."), @OpenApiResponse(status = "401", content = @OpenApiContent(from = ReturnModel.class))})
    public static void routes() {
        LOGGER.info("Loading ApiSearchController (v1).");
        // The path is fixed to v1 rather than templated, and only POST is registered, since the
        // filter arrives in the request body.
        ApiBuilder.path("api/v1/search/raw", () -> ApiBuilder.post(ApiSearchController::raw, Role.USER_PLUS()));
    }

    /**
     * Swarm search interface.
     *
     * @param  ctx                                               /api context.
     *
     * @throws HSException                                       Search exception (generic or request).
     */
    static void raw(Context ctx) throws HSException {
        try {
            // The search result is already a JSON string, and raw writes it straight to the
            // context.
            ctx.json(rawSearch(ctx));
        }
        catch (IOException | P4JavaException e) {
            // IO and Perforce failures become a generic HSException, while Elasticsearch
            // rejections and query errors become HSRequestException. HSElasticException and
            // HSUnauthorized from rawSearch are not caught and pass through unchanged.
            throw new HSException(e);
        }
        catch (ElasticsearchException | HSQueryException e) {
            throw new HSRequestException(e);
        }
    }

    /**
     * Build and run the raw search request and return the Elasticsearch response as JSON.
     *
     * @param ctx   /api context
     * @return      search response as a JSON string
     */
    private static String rawSearch(Context ctx) throws P4JavaException, HSQueryException, IOException,
            HSElasticException, HSUnauthorized {
        // Every value that shapes the request comes from this parsed filter, except
        // trackTotalHits, which is a service-wide setting.
        RawSearchFilter filter = ValidateParams.getRawSearchFilter(ctx);
        String query = filter.getQuery();
        int size = filter.getSize();
        int from = filter.getFrom();
        List<SortOrderInfo> sortList = filter.getSortList();
        boolean headrev = filter.isHeadRev();
        String type = filter.getType();
        String collapseField = filter.getCollapseField();
        String aggsField = filter.getAggsField();
        int trackTotalHits = ServiceConfiguration.getTrackTotalHits();

        SearchRequest.Builder searchRequestBuilder = new SearchRequest.Builder();

        //Apply collapsing and field aggregations if we are only fetching head revisions.
        if(headrev && (type.equals(ModelType.REVISION.getName()) || type.equals(ModelType.ASSET.getName()))) {
            // A collapse returns one top hit per distinct value of collapseField, so from and size
            // page over the collapsed groups rather than over the raw documents.
            FieldCollapse fieldCollapse = FieldCollapse.of(c -> c.field(collapseField));
            searchRequestBuilder.collapse(fieldCollapse);
            // The collapsed hits total still counts uncollapsed documents, so a cardinality count
            // of depotFile.keyword, stored under aggsField, gives the number of distinct files.
            // Its precisionThreshold reuses trackTotalHits, so counts below that value stay close
            // to exact.
            CardinalityAggregation cardinality = CardinalityAggregation.of(c -> c.field("depotFile.keyword").precisionThreshold(trackTotalHits));
            searchRequestBuilder.aggregations(aggsField, cardinality._toAggregation());
        }

        //Set desired total hits and terminateAfter trackTotalHits.
        searchRequestBuilder.trackTotalHits(t -> t.count(trackTotalHits));
        searchRequestBuilder.terminateAfter((long) trackTotalHits);

        //Add field sorting.
        for(SortOrderInfo sortOrderInfo : sortList) {
            FieldSort.Builder sortBuilder = new FieldSort.Builder();
            sortBuilder.field(sortOrderInfo.getField());
            sortBuilder.order(sortOrderInfo.getOrder());
            String unmappedType = sortOrderInfo.getUnmappedType();
            // An empty unmappedType means none is set. Otherwise the string must match a FieldType
            // constant name exactly, or valueOf throws IllegalArgumentException. The unmapped type
            // lets the sort run on indices that lack the field.
            if(!unmappedType.isEmpty()) {
                FieldType fieldType = FieldType.valueOf(sortOrderInfo.getUnmappedType());
                sortBuilder.unmappedType(fieldType);
            }
            // Sorts are added in list order, so earlier entries take precedence and later ones
            // only break ties.
            searchRequestBuilder.sort(SortOptions.of(s -> s.field(sortBuilder.build())));
        }

        // Paging is set after sorting; from counts skipped hits (or groups when collapsed), not
        // pages.
        searchRequestBuilder.from(from);
        searchRequestBuilder.size(size);

        //Add permissions filter, if required.
        ElasticPermissionFilter permissionFilter = getPermissions(ctx);
        // The query string goes through the permission filter, which returns the bool query that
        // becomes the search query.
        BoolQuery.Builder queryBuilder = permissionFilter.filter(query);
        searchRequestBuilder.query(queryBuilder.build()._toQuery());

        //Exclude matched contents from being returned.
        SourceFilter sourceFilter = SourceFilter.of(s -> s.excludes("content"));
        SourceConfig config = SourceConfig.of(ss -> ss.filter(sourceFilter));
        searchRequestBuilder.source(config);

        //Build search request and return response.
        ElasticSearch elasticSearch = new ElasticSearch();
        // A new ElasticSearch instance is created per call, and it receives the builder rather
        // than a built request.
        SearchResponse<Object> results = elasticSearch.search(searchRequestBuilder);
        LOGGER.debug("Found (next) results: " + results.toString());
        // The response is serialised to a JSON string with a Jackson JSONP mapper.
        return JsonpUtils.toJsonString(results, new JacksonJsonpMapper());
    }
}
