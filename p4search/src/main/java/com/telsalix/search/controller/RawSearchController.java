/*
 * Serves two POST endpoints that run a caller-supplied Elasticsearch request body and return the
 * Elasticsearch response as JSON text. For the raw endpoint the body is parsed twice. The first
 * parse goes into a throwaway request used to pull out and vet its query. The second builds the
 * request that is actually sent, with the query swapped for a permission-filtered bool query and
 * with hit counting capped by configuration. The stats endpoint sends the body as given against
 * the stats indices of the configured base index and trims each hit's source to four fields. Both
 * handlers turn parsing, client and Elasticsearch failures into the service's own exception types.
 */
package com.telsalix.search.controller;

import co.elastic.clients.elasticsearch._types.ElasticsearchException;
import co.elastic.clients.elasticsearch._types.aggregations.Aggregation;
import co.elastic.clients.elasticsearch._types.query_dsl.BoolQuery;
import co.elastic.clients.elasticsearch._types.query_dsl.Query;
import co.elastic.clients.elasticsearch._types.query_dsl.QueryBuilders;
import co.elastic.clients.elasticsearch.core.SearchRequest;
import co.elastic.clients.elasticsearch.core.SearchResponse;
import co.elastic.clients.elasticsearch.core.search.SourceConfig;
import co.elastic.clients.elasticsearch.core.search.SourceFilter;
import co.elastic.clients.json.JsonpMappingException;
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
import com.telsalix.search.model.ReturnModel;
import com.telsalix.search.security.Role;

import io.javalin.apibuilder.ApiBuilder;
import io.javalin.http.Context;
import io.javalin.openapi.HttpMethod;
import io.javalin.openapi.OpenApi;
import io.javalin.openapi.OpenApiContent;
import io.javalin.openapi.OpenApiParam;
import io.javalin.openapi.OpenApiRequestBody;
import io.javalin.openapi.OpenApiResponse;
import io.javalin.openapi.OpenApiSecurity;
import io.javalin.openapi.OpenApis;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handlers are static and stateless; per-caller permissions come from getPermissions, inherited
 * from AbstractController.
 */
public class RawSearchController extends AbstractController {

    private static final Logger LOGGER = LoggerFactory.getLogger(RawSearchController.class);

    /**
     * These annotations feed the generated API documentation; the served paths and required roles
     * come from the ApiBuilder calls in routes.
     */
    @OpenApis({
        @OpenApi(
            summary = "Get results for raw Elasticsearch query",
            description = "Gets results using raw Elasticsearch query. Also used by P4 Search web application.<br/>" +
                    "All users, admins, and super users can perform a search.<br/>" +
                    "This API endpoint supports X-Auth-Token and bearer authentication.",
            operationId = "raw1",
            path = "/search/raw",
            security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
            versions = {"v1.1", "v1.2", "v1.3", "v1.4"},
            methods = HttpMethod.POST,
            queryParams = {
                @OpenApiParam(
                    name = "head",
                    description = "If 'true' query only the head index, otherwise query all revisions in the main index."
                )
            },
            requestBody = @OpenApiRequestBody(
                description = "Raw Elasticsearch query. For example: <br/>" +
                        "<pre>{<br/>" +
                        "  \"query\":{<br/>" +
                        "    \"bool\":{<br/>" +
                        "      \"must\":{<br/>" +
                        "        \"multi_match\":{<br/>" +
                        "          \"query\":\"p4\"<br/>" +
                        "        }<br/>" +
                        "      },<br/>" +
                        "      \"filter\":{<br/>" +
                        "        \"term\":{<br/>" +
                        "          \"type\":\"change\"<br/>" +
                        "        }<br/>" +
                        "      }<br/>" +
                        "    }<br/>" +
                        "  },<br/>" +
                        "  \"size\":15,<br/>" +
                        "  \"from\":0,<br/>" +
                        "  \"sort\":[{<br/>" +
                        "    \"rev\":{<br/>" +
                        "      \"order\":\"desc\"<br/>" +
                        "    }<br/>" +
                        "  }]<br/>" +
                        "}</pre>",
                content = @OpenApiContent(from = String.class)
            ),
            tags = {"Raw search"},
            responses = {
                @OpenApiResponse(
                    status = "200",
                    description = "Returns search results as returned by Elasticsearch. For example:<br/>" +
                            "<pre>{<br/>" +
                            "  \"took\": 174,<br/>" +
                            "  \"timed_out\": false,<br/>" +
                            "  \"_shards\": {<br/>" +
                            "    \"failed\": 0.0,<br/>" +
                            "    \"successful\": 1.0,<br/>" +
                            "    \"total\": 1.0,<br/>" +
                            "    \"skipped\": 0.0<br/>" +
                            "  },<br/>" +
                            "  \"hits\": {<br/>" +
                            "    \"total\": {<br/>" +
                            "      \"relation\": \"eq\",<br/>" +
                            "      \"value\": 847<br/>" +
                            "    },<br/>" +
                            "    \"hits\": [<br/>" +
                            "      {<br/>" +
                            "        \"_index\": \"perforce1\",<br/>" +
                            "        \"_id\": \"change-917081\",<br/>" +
                            "        \"_score\": null,<br/>" +
                            "        \"_source\": {<br/>" +
                            "          \"type\": \"change\",<br/>" +
                            "          \"change\": 917081,<br/>" +
                            "          \"date\": 1179756208000,<br/>" +
                            "          \"client\": \"sample-client-dev\",<br/>" +
                            "          \"user\": \"sampleuser\",<br/>" +
                            "          \"restricted\": false,<br/>" +
                            "          \"description\": \"Add P4Perl 3.5943 sources to depot as basis for the first\nproductized version of P4Perl.\n<br/>" +
                            "          \"depotFile\": \"//depot/main/p4-perl/...\",<br/>" +
                            "          \"indexDate\": 0<br/>" +
                            "        },<br/>" +
                            "        \"sort\": [<br/>" +
                            "          -9223372036854775808<br/>" +
                            "        ]<br/>" +
                            "      }, ......" +
                            "    ],<br/>" +
                            "    \"max_score\": null<br/>" +
                            "  },<br/>" +
                            "  \"terminated_early\": false<br/>" +
                            "}</pre>"),
                @OpenApiResponse(
                    status = "401",
                    content = @OpenApiContent(from = ReturnModel.class)
                )
            }
        ),
        @OpenApi(
                summary = "Get results from stats index",
                description = "Gets results using raw Elasticsearch query from stats index.<br/>" +
                        "All users, admins, and super users can perform a search.<br/>" +
                        "This API endpoint supports X-Auth-Token and bearer authentication.",
                operationId = "stats1",
                path = "/search/stats",
                security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                versions = {"v1.1", "v1.2", "v1.3", "v1.4"},
                methods = HttpMethod.POST,
                requestBody = @OpenApiRequestBody(
                        description = "Raw Elasticsearch query. For example:<br/>" +
                                "<pre>{<br/>" +
                                "  \"query\": {<br/>" +
                                "    \"match\": {<br/>" +
                                "      \"event\": \"P4_DOWNLOAD\"<br/>" +
                                "    }<br/>" +
                                "  }<br/>" +
                                "}</pre>",
                        content = @OpenApiContent(from = String.class)
                ),
                tags = {"Raw search"},
                responses = {
                        @OpenApiResponse(
                                status = "200",
                                description = "Returns search results as returned by Elasticsearch. For example:<br/>" +
                                        "<pre>{<br/>" +
                                        "  \"took\": 9,<br/>" +
                                        "  \"timed_out\": false,<br/>" +
                                        "  \"_shards\": {<br/>" +
                                        "    \"failed\": 0.0,<br/>" +
                                        "    \"successful\": 2.0,<br/>" +
                                        "    \"total\": 2.0,<br/>" +
                                        "    \"skipped\": 0.0<br/>" +
                                        "  },<br/>" +
                                        "  \"hits\": {<br/>" +
                                        "    \"total\": {<br/>" +
                                        "      \"relation\": \"eq\",<br/>" +
                                        "      \"value\": 3<br/>" +
                                        "    },<br/>" +
                                        "    \"hits\": [<br/>" +
                                        "      {<br/>" +
                                        "        \"_index\": \"perforce1-stats-2023-03\",<br/>" +
                                        "        \"_id\": \"stats-df24f7a4-7b10-4ffd-9244-269a81e1692f\",<br/>" +
                                        "        \"_score\": 0.2876821,<br/>" +
                                        "        \"_source\": {<br/>" +
                                        "          \"date\": 1678291446701,<br/>" +
                                        "          \"repoType\": \"MAVEN\",<br/>" +
                                        "          \"repoName\": \"sample-maven\",<br/>" +
                                        "          \"event\": \"P4_DOWNLOAD\"<br/>" +
                                        "        }<br/>" +
                                        "      }, .... <br/>" +
                                        "    ],<br/>" +
                                        "    \"max_score\": 0.2876821<br/>" +
                                        "  }<br/>" +
                                        "}</pre>"),
                                @OpenApiResponse(
                                        status = "401",
                                        content = @OpenApiContent(from = ReturnModel.class)
                                )
                        }
        )
    })
    public static void routes() {
        LOGGER.info("Loading RawSearchController.");

        // The {minor} segment matches any minor version, so api/v1.1/search/raw and
        // api/v1.4/search/raw reach the same handler; neither handler reads the value.
        ApiBuilder.path("api/v1.{minor}/search", () -> {
            // Both routes pass the roles from Role.USER_PLUS() to Javalin as the roles allowed to
            // call them.
            ApiBuilder.post("raw", RawSearchController::raw, Role.USER_PLUS());
            ApiBuilder.post("stats", RawSearchController::stats, Role.USER_PLUS());
        });
    }

    /**
     * POST /api/v1.{minor}/search/raw
     * @param ctx http context
     * @throws HSException in case of error
     */
    public static void raw(Context ctx) throws HSException, HSQueryException {
        try {
            // The search result comes back already serialized to a JSON string and is handed to
            // ctx.json as is.
            String hits = rawElasticSearch(ctx);
            ctx.json(hits);
        } catch (IOException | P4JavaException e) {
            // IO failures and P4JavaException are both wrapped in the generic HSException.
            throw new HSException(e);
        } catch (ElasticsearchException e) {
            // Errors reported back by Elasticsearch are rethrown as HSRequestException, keeping
            // them apart from internal failures.
            throw new HSRequestException(e);
        } catch (HSQueryException qe) {
            // Query errors stay HSQueryException, wrapped in a new instance, unlike the stats
            // handler, which turns them into HSRequestException.
            throw new HSQueryException(qe);
        }
    }

    /**
     * POST /api/v1.{minor}/search/stats
     * @param ctx http context
     * @throws HSException in case of error
     */
    public static void stats(Context ctx) throws HSException {
        try {
            String hits = statsElasticSearch(ctx);
            ctx.json(hits);
        } catch (IOException e) {
            throw new HSException(e);
        } catch (ElasticsearchException | HSQueryException e) {
            throw new HSRequestException(e);
        }
    }

    /**
     * Parse raw Elasticsearch query.
     * @param ctx               HTTP context
     * @throws IOException      on error parsing JSON
     * @throws HSElasticException on error with Elasticsearch
     * @throws P4JavaException  on error parsing
     */
    private static String rawElasticSearch(final Context ctx) throws JsonpMappingException, HSElasticException, P4JavaException, HSQueryException, IOException, HSRequestException, HSUnauthorized {

        // Only the text "true", in any letter case, turns on head mode; a missing parameter, "1"
        // or "yes" all leave it off.
        String headStr = ctx.queryParam("head");
        boolean head = "true".equalsIgnoreCase(headStr);

        // The whole body is a search request, so it may carry size, from, sort, aggregations and
        // other options besides the query.
        String rawQuery = ctx.body();

        // This first request is built only for inspection and is never sent; malformed JSON fails
        // here, before any permission lookup.
        SearchRequest.Builder tempRequestBuilder = new SearchRequest.Builder();
        tempRequestBuilder.withJson(IOUtils.toInputStream(rawQuery, StandardCharsets.UTF_8));

        SearchRequest tempRequest = tempRequestBuilder.build();
        Query queryPart = tempRequest.query();
        // The permission filter is built around the body's query, so a body without one, such as
        // one holding only aggregations, is refused.
        if (queryPart == null) {
            throw new HSRequestException("No query found");
        }
        // suggesters and global aggregations read every document, not the hits of the filtered query
        if (tempRequest.suggest() != null || tempRequest.aggregations().values().stream().anyMatch(Aggregation::isGlobal)) {
            throw new HSRequestException("Suggesters and global aggregations are not permission filtered");
        }

        // The client's toString renders the query as the text "Query: " followed by its JSON;
        // taking what follows the first such marker leaves the query JSON that the permission
        // filter takes as input.
        String jsonQueryStr = StringUtils.substringAfter(queryPart.toString(), "Query: ");

        // Apply the permissions filter
        ElasticPermissionFilter permissionFilter = getPermissions(ctx);

        // The returned bool builder is built from the caller's query text and the permissions
        // resolved for this caller, and it stays open so further clauses can be added before
        // build.
        BoolQuery.Builder queryWithFilters = permissionFilter.filter(jsonQueryStr);

        // Append query to retrieve the HEAD revision of every file.
        if (head) {
            // The head term is added as a must clause, so it narrows the results together with
            // whatever the filter already put in the builder; it has to be added before the build
            // below.
            Query headTerm = QueryBuilders.term(t -> t.field("head").value(true));
            queryWithFilters.must(headTerm);
        }

        BoolQuery finalInnerQuery = queryWithFilters.build();

        // The body is parsed again from scratch so that paging, sorting, aggregations and the
        // other options survive, and only the query is then replaced.
        SearchRequest.Builder searchRequestBuilder = new SearchRequest.Builder();
        searchRequestBuilder.withJson(IOUtils.toInputStream(rawQuery, StandardCharsets.UTF_8));
        // query is set after withJson so that the filtered query overwrites the one read from the
        // body; with the two calls reversed, the body's unfiltered query would win.
        searchRequestBuilder.query(finalInnerQuery._toQuery());

        // One configured number caps both the reported total and per-shard collection, and because
        // it is set after withJson it replaces any track_total_hits or terminate_after in the
        // body. For example, with 10000, hits.total stops counting at 10000 and each shard stops
        // after 10000 matching documents, so hits and aggregations over larger result sets cover
        // only part of them.
        int trackTotalHits = ServiceConfiguration.getTrackTotalHits();
        searchRequestBuilder.trackTotalHits(t -> t.count(trackTotalHits));
        searchRequestBuilder.terminateAfter((long) trackTotalHits);

        ElasticSearch es = new ElasticSearch();
        // The no-argument ElasticSearch is used here, while stats passes an explicit index
        // pattern.
        SearchResponse<Object> results = es.search(searchRequestBuilder);

        // With Object as the source type, each hit's _source is carried as generic JSON and
        // written back out as received.
        return JsonpUtils.toJsonString(results, new JacksonJsonpMapper());
    }

    private static String statsElasticSearch(final Context ctx) throws IOException, HSQueryException, HSElasticException {
        // The body is sent as given: unlike raw, no query is required, no permission filter is
        // applied and suggesters or aggregations are not checked.
        String rawQuery = ctx.body();
        SearchRequest.Builder searchRequestBuilder = new SearchRequest.Builder();
        searchRequestBuilder.withJson(IOUtils.toInputStream(rawQuery, StandardCharsets.UTF_8));

        // The source filter is set after withJson, so any _source setting in the body is replaced
        // and hits carry only these four fields.
        String[] includeSource = {"repoName", "date", "repoType", "event"};
        SourceFilter sourceFilter = SourceFilter.of(s -> s.includes(Arrays.asList(includeSource)));
        SourceConfig config = SourceConfig.of(ss -> ss.filter(sourceFilter));

        searchRequestBuilder.source(config);

        String baseIndex = ServiceConfiguration.getIndex();
        // For a base index named idx this gives idx-stats-*, which matches every index whose name
        // starts with idx-stats-.
        String indexPattern = baseIndex + "-stats-*";

        ElasticSearch elasticSearch = new ElasticSearch(indexPattern);

        SearchResponse<Object> results = elasticSearch.search(searchRequestBuilder);
        // The string concatenation and toString run even when debug logging is off.
        LOGGER.debug("Results: " + results.toString());
        return JsonpUtils.toJsonString(results, new JacksonJsonpMapper());
    }
}
