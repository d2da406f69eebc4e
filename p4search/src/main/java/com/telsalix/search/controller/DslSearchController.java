/*
 * Serves the DSL search and autocomplete HTTP endpoints. A search request's query text is lexed
 * and parsed into a boolean Elasticsearch query by a parse listener. The caller's permission
 * clauses are added to that same builder, and the built request goes through ElasticSearch with
 * hit counting, early termination, a source filter and pagination applied. Autocomplete requests
 * map the path term to an AutoCompleteTerms value, whose completer lists, fills or clears the
 * cached values for that term. A further endpoint returns the configured default DSL query, and
 * none of the handlers keep per-request data in fields.
 */
package com.telsalix.search.controller;

import co.elastic.clients.elasticsearch._types.query_dsl.BoolQuery;
import co.elastic.clients.elasticsearch.core.SearchRequest;
import co.elastic.clients.elasticsearch.core.SearchResponse;
import co.elastic.clients.json.JsonpUtils;
import co.elastic.clients.json.jackson.JacksonJsonpMapper;

import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.dsl.HSErrorListener;
import com.telsalix.search.dsl.P4QueryListener;
import com.telsalix.search.dsl.QueryLexer;
import com.telsalix.search.dsl.QueryParser;
import com.telsalix.search.dsl.autofill.AutoCompleteTerms;
import com.telsalix.search.dsl.autofill.AutoCompleter;
import com.telsalix.search.elastic.ElasticPermissionFilter;
import com.telsalix.search.elastic.ElasticSearch;
import com.telsalix.search.exception.HSElasticException;
import com.telsalix.search.exception.HSIndexException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.exception.HSUnauthorized;
import com.telsalix.search.model.ReturnModel;
import com.telsalix.search.model.ValidateParams;
import com.telsalix.search.security.Role;

import io.javalin.apibuilder.ApiBuilder;
import io.javalin.http.Context;
import io.javalin.openapi.HttpMethod;
import io.javalin.openapi.OpenApi;
import io.javalin.openapi.OpenApiContent;
import io.javalin.openapi.OpenApiParam;
import io.javalin.openapi.OpenApiResponse;
import io.javalin.openapi.OpenApiSecurity;
import io.javalin.openapi.OpenApis;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.ParserRuleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends AbstractController for getPermissions, which the search path uses to build the
 * permission filter for the caller.
 */
public class DslSearchController extends AbstractController {
    private static final Logger LOGGER = LoggerFactory.getLogger(DslSearchController.class);

    /**
     * These annotations only describe the four endpoints for the generated API documentation, with
     * paths written without the api/{ver} prefix; the routes are registered in the method body, so
     * editing one side does not change the other.
     */
    @OpenApis({
            @OpenApi(
                    summary = "Get results for P4 Search DSL query",
                    description = "Gets results using a P4 Search DSL query."
                            + "<br/>All users, admins, and super users can perform a search."
                            + "<br/>This API endpoint supports X-Auth-Token and bearer authentication.",
                    operationId = "dsl1",
                    path = "/search/dsl",
                    security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                    versions = {"v1.3", "v1.4"},
                    methods = HttpMethod.GET,
                    queryParams = {
                            @OpenApiParam(name = "search", description = "The P4 Search DSL query URL encoded"),
                            @OpenApiParam(name = "from", description = "Pagination from position", type = Integer.class),
                            @OpenApiParam(name = "size", description = "Pagination size", type = Integer.class)
                    },
                    tags = "DSL",
                    responses = {
                            @OpenApiResponse(
                                    status = "200",
                                    description = "Returns search results as returned by Elasticsearch. For example:"
                                            + "<br/><pre>"
                                            + "{<br/>"
                                            + "  \"took\": 174,<br/>"
                                            + "  \"timed_out\": false,<br/>"
                                            + "  \"_shards\": {<br/>"
                                            + "    \"failed\": 0.0,<br/>"
                                            + "    \"successful\": 1.0,<br/>"
                                            + "    \"total\": 1.0,<br/>"
                                            + "    \"skipped\": 0.0<br/>"
                                            + "  },<br/>"
                                            + "  \"hits\": {<br/>"
                                            + "    \"total\": {<br/>"
                                            + "      \"relation\": \"eq\",<br/>"
                                            + "      \"value\": 847<br/>"
                                            + "    },<br/>"
                                            + "    \"hits\": [<br/>"
                                            + "      {<br/>"
                                            + "        \"_index\": \"perforce1\",<br/>"
                                            + "        \"_id\": \"change-917081\",<br/>"
                                            + "        \"_score\": null,<br/>"
                                            + "        \"_source\": {<br/>"
                                            + "          \"type\": \"change\",<br/>"
                                            + "          \"change\": 917081,<br/>"
                                            + "          \"date\": 1179756208000,<br/>"
                                            + "          \"client\": \"jdoe-workstation-dev\",<br/>"
                                            + "          \"user\": \"jdoe\",<br/>"
                                            + "          \"restricted\": false,<br/>"
                                            + "          \"description\": \"Add P4Perl 3.5943 sources to depot as basis for the first\n"
                                            + "productized version of P4Perl.\n<br/>"
                                            + "          \"depotFile\": \"//depot/main/p4-perl/...\",<br/>"
                                            + "          \"indexDate\": 0<br/>"
                                            + "        },<br/>"
                                            + "        \"sort\": [<br/>"
                                            + "          -9223372036854775808<br/>"
                                            + "        ]<br/>"
                                            + "      }, ......"
                                            + "    ],<br/>"
                                            + "    \"max_score\": null<br/>"
                                            + "  },<br/>"
                                            + "  \"terminated_early\": false<br/>"
                                            + "}"
                                            + "</pre>"
                            ),
                            @OpenApiResponse(status = "401", content = @OpenApiContent(from = ReturnModel.class)),
                            @OpenApiResponse(
                                    status = "400",
                                    content = @OpenApiContent(from = ReturnModel.class),
                                    description = "DSL parsing error or Elastic bad requests."
                            ),
                    }
            ),
            @OpenApi(
                    summary = "Get autocomplete suggestions for term values",
                    description = "Gets a list of suggested values for use with the DSL."
                            + "<br/>All users, admins, and super users can use the autocomplete feature."
                            + "<br/>This API endpoint supports X-Auth-Token and bearer authentication.",
                    operationId = "autocomplete",
                    path = "/autocomplete/{term}",
                    security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                    versions = {"v1.3", "v1.4"},
                    methods = HttpMethod.GET,
                    queryParams = {
                            @OpenApiParam(name = "prefix", description = "DSL value prefix", type = String.class),
                            @OpenApiParam(name = "size", description = "Autocomplete list size", type = Integer.class),
                            @OpenApiParam(name = "sort", description = "Sort order ('popular' or 'alpha')", type = String.class)
                    },
                    tags = "DSL",
                    pathParams = @OpenApiParam(
                            name = "term",
                            description = "DSL term for autocomplete values. For example, 'user'",
                            required = true
                    ),
                    responses = {
                            @OpenApiResponse(
                                    status = "200",
                                    content = @OpenApiContent(from = ReturnModel.class),
                                    description = "<pre>"
                                            + "{<br/>"
                                            + "  \"status\": {<br/>"
                                            + "    \"code\": 200,<br/>"
                                            + "    \"message\": \"OK\"<br/>"
                                            + "  },<br/>"
                                            + "  \"data\": [<br/>"
                                            + "    \"Font\",<br/>"
                                            + "    \"Circle\",<br/>"
                                            + "    \"Electric blue\",<br/>"
                                            + "    \"Pattern\",<br/>"
                                            + "    \"Logo\",<br/>"
                                            + "    \"Symbol\",<br/>"
                                            + "    \"Graphics\",<br/>"
                                            + "    \"Symmetry\",<br/>"
                                            + "    \"Rectangle\",<br/>"
                                            + "    \"Brand\"<br/>"
                                            + "  ]<br/>"
                                            + "}"
                                            + "</pre>"
                            ),
                            @OpenApiResponse(status = "401", content = @OpenApiContent(from = ReturnModel.class)),
                            @OpenApiResponse(
                                    status = "400",
                                    content = @OpenApiContent(from = ReturnModel.class),
                                    description = "DSL term error or prefix limits."
                            ),
                    }
            ),
            @OpenApi(
                    summary = "Update autocomplete cache",
                    description = "Queries Elasticsearch for DSL values and populates cache."
                            + "<br/>All users, admins, and super users can use the autocomplete feature."
                            + "<br/>This API endpoint supports X-Auth-Token and bearer authentication.",
                    operationId = "populate",
                    path = "/autocomplete/{term}",
                    security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                    versions = {"v1.3", "v1.4"},
                    methods = HttpMethod.PUT,
                    tags = "DSL",
                    pathParams = @OpenApiParam(
                            name = "term",
                            description = "DSL term for autocomplete values. For example, 'user'",
                            required = true
                    ),
                    responses = {
                            @OpenApiResponse(status = "200", content = @OpenApiContent(from = ReturnModel.class), description = "OK"),
                            @OpenApiResponse(status = "401", content = @OpenApiContent(from = ReturnModel.class)),
                            @OpenApiResponse(
                                    status = "400",
                                    content = @OpenApiContent(from = ReturnModel.class),
                                    description = "DSL term error or prefix limits."
                            ),
                    }
            ),
            @OpenApi(
                    summary = "Delete autocomplete cache",
                    description = "Deletes all cached DSL values for the specified term."
                            + "<br/>All users, admins, and super users can use the autocomplete feature."
                            + "<br/>This API endpoint supports X-Auth-Token and bearer authentication.",
                    operationId = "clear",
                    path = "/autocomplete/{term}",
                    security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                    versions = {"v1.3", "v1.4"},
                    methods = HttpMethod.DELETE,
                    tags = "DSL",
                    pathParams = @OpenApiParam(
                            name = "term",
                            description = "DSL term for autocomplete values. For example, 'user'",
                            required = true
                    ),
                    responses = {
                            @OpenApiResponse(status = "200", description = "OK"),
                            @OpenApiResponse(status = "401", content = @OpenApiContent(from = ReturnModel.class)),
                            @OpenApiResponse(
                                    status = "400",
                                    content = @OpenApiContent(from = ReturnModel.class),
                                    description = "DSL term error or prefix limits."
                            ),
                    }
            )
    })
    public static void routes() {
        LOGGER.info("Loading DslSearchController.");
        // Each nested path prefixes the handlers inside it, so this registers GET
        // api/{ver}/search/dsl, and every route in this method passes Role.USER_PLUS() as its
        // permitted roles.
        ApiBuilder.path("api/{ver}/search", () -> {
            ApiBuilder.get("dsl", DslSearchController::dsl, Role.USER_PLUS());
        });
        ApiBuilder.path("api/{ver}/autocomplete", () -> {
            // GET, PUT and DELETE share the same {term} path and are told apart only by HTTP
            // method: GET lists values, PUT fills the cache and DELETE empties it.
            ApiBuilder.get("{term}", DslSearchController::autoComplete, Role.USER_PLUS());
            ApiBuilder.put("{term}", DslSearchController::populate, Role.USER_PLUS());
            ApiBuilder.delete("{term}", DslSearchController::clear, Role.USER_PLUS());
        });
        ApiBuilder.path("api/{ver}/dsl/config", () -> {
            ApiBuilder.get("default-dsl-query", DslSearchController::dslQuery, Role.USER_PLUS());
        });
    }


    /**
     * Returns up to size cached values for a term that start with prefix. All four parameters are
     * read and validated first, so a bad parameter fails before any completer is created, and the
     * completer receives the request through setPermission before either lookup runs.
     */
    public static void autoComplete(Context ctx)
            throws HSRequestException, P4JavaException, HSUnauthorized {
        String termStr = ValidateParams.getTerm(ctx);
        String prefixStr = ValidateParams.getPrefix(ctx);
        String sortStr = ValidateParams.getSort(ctx);
        Integer size = ValidateParams.getSize(ctx);
        AutoCompleteTerms term = AutoCompleteTerms.parse(termStr);
        AutoCompleter completer = term.getCompleter();
        completer.setPermission(ctx);
        List<String> list;
        // Only sort=popular, in any letter case, picks the popularity list; any other value or no
        // value falls back to getSuggested, because equalsIgnoreCase on the literal returns false
        // for null. For example sort=POPULAR uses getPopular and sort=alpha uses getSuggested.
        if ("popular".equalsIgnoreCase(sortStr)) {
            list = completer.getPopular(prefixStr, size);
        } else {
            list = completer.getSuggested(prefixStr, size);
        }
        ReturnModel.ok(list, ctx);
    }

    /**
     * Fills the completer's cache for the term and replies with the count the completer returns
     * under the key total, for example {"total": 42}. Unlike autoComplete, setPermission is not
     * called here, so the completer runs without the request context.
     */
    public static void populate(Context ctx)
            throws HSRequestException, HSElasticException, IOException, HSIndexException {
        String termStr = ValidateParams.getTerm(ctx);
        AutoCompleteTerms term = AutoCompleteTerms.parse(termStr);
        AutoCompleter completer = term.getCompleter();
        long total = completer.populate();
        Map<String, Object> map = new HashMap<>();
        map.put("total", total);
        ReturnModel.ok(map, ctx);
    }

    /**
     * Empties the cached values for one term and replies with a plain OK status; as in populate,
     * the request context is not passed to the completer.
     */
    public static void clear(Context ctx)
            throws HSRequestException, HSElasticException, IOException, HSIndexException {
        String termStr = ValidateParams.getTerm(ctx);
        AutoCompleteTerms term = AutoCompleteTerms.parse(termStr);
        AutoCompleter completer = term.getCompleter();
        completer.clear();
        ReturnModel.ok(ctx);
    }


    /**
     * Runs a DSL query and writes Elasticsearch's response back as JSON. The order must hold:
     * parse, then add permission clauses to the same BoolQuery builder, then build, because
     * clauses added after build would not be part of the query sent.
     */
    public static void dsl(Context ctx) throws HSUnauthorized, HSElasticException, HSRequestException {
        String search = ValidateParams.getSearch(ctx);
        int from = ValidateParams.getFrom(ctx);
        int size = ValidateParams.getSize(ctx);

        // A malformed query raises HSRequestException here, before any permission lookup or
        // Elasticsearch call takes place.
        P4QueryListener listener = buildQueryListener(search);
        BoolQuery.Builder queryBuilder = listener.getQueryBuilder();

        // The permission filter changes queryBuilder in place; if it cannot be created,
        // HSUnauthorized is thrown and no search runs at all, rather than the query running
        // without the filter.
        addProtections(ctx, queryBuilder);

        SearchRequest.Builder searchRequestBuilder = new SearchRequest.Builder();
        // build() ends the boolean query builder, and _toQuery wraps the result as the top-level
        // query of the request.
        searchRequestBuilder.query(queryBuilder.build()._toQuery());
        // One configured limit drives both settings: track_total_hits counts matches exactly up to
        // the limit, and terminate_after stops each shard once it has collected that many
        // documents. With a limit of 10000 and 50000 matches, hits.total stops at 10000 with
        // relation gte.
        int trackTotalHits = ServiceConfiguration.getTrackTotalHits();
        searchRequestBuilder.trackTotalHits(t -> t.count(trackTotalHits)); // set track_total_hits
        searchRequestBuilder.terminateAfter((long) trackTotalHits);
        // The content field is dropped from every hit's _source, while the other stored fields
        // come back unchanged.
        searchRequestBuilder.source(s -> s.filter(f -> f.excludes("content")));
        // from and size page through the hits: from=20 with size=10 returns the 21st to the 30th
        // hit in result order.
        searchRequestBuilder.from(from);
        searchRequestBuilder.size(size);

        try {
            // A new ElasticSearch helper is created for each request.
            ElasticSearch es = new ElasticSearch();
            SearchResponse<Object> results = es.search(searchRequestBuilder);
            // The typed response is turned into a JSON string with the client's Jackson mapper,
            // which keeps Elasticsearch's own field layout.
            String hits = JsonpUtils.toJsonString(results, new JacksonJsonpMapper());
            ctx.json(hits);
        } catch (IOException e) {
            LOGGER.error("Elastic IOException: " + e.getLocalizedMessage());
            throw new HSElasticException(e);
        }
    }

    /**
     * Returns the default DSL query string from ServiceConfiguration as it is, with no parsing or
     * checks.
     */
    public static void dslQuery(Context ctx) {
        String value = ServiceConfiguration.getDefaultDslQuery();
        ReturnModel.ok(value, ctx);
    }

    /**
     * Parses DSL text into a P4QueryListener whose BoolQuery builder holds the translated query;
     * it needs no request context, only the string.
     */
    public static P4QueryListener buildQueryListener(String dsl) throws HSRequestException {
        try {
            QueryLexer lexer = new QueryLexer(CharStreams.fromString(dsl));
            // ANTLR's default listener only prints errors to the console; replacing it with
            // HSErrorListener on both the lexer and the parser sends token and syntax errors
            // through one handler.
            lexer.removeErrorListeners();
            lexer.addErrorListener(HSErrorListener.INSTANCE);
            CommonTokenStream tokens = new CommonTokenStream(lexer);
            QueryParser parser = new QueryParser(tokens);
            parser.removeErrorListeners();
            parser.addErrorListener(HSErrorListener.INSTANCE);
            P4QueryListener listener = new P4QueryListener();
            // Registered as a parse listener, it receives rule events while parsing runs, not from
            // a separate tree walk afterwards.
            parser.addParseListener(listener);
            // Parsing starts at the grammar's query rule.
            ParserRuleContext ctx = parser.query();
            // After parsing, the root context is complete, and enterRule calls the listener's
            // entry callback for it with all its children in place.
            ctx.enterRule(listener);
            return listener;
        } catch (Exception e) {
            LOGGER.error("DSL Exception: " + e.getLocalizedMessage());
            throw new HSRequestException(e);
        }
    }

    /**
     * Adds the caller's permission clauses to the query. getPermissions builds the filter from the
     * request, and Elasticsearch or P4Java failures during that step are logged and turned into
     * HSUnauthorized.
     */
    private static void addProtections(Context ctx, BoolQuery.Builder queryBuilder) throws HSUnauthorized {
        try {
            ElasticPermissionFilter permissionFilter = getPermissions(ctx);
            permissionFilter.filterPermissions(queryBuilder);
        } catch (HSElasticException | P4JavaException e) {
            LOGGER.error("Error adding permission filter: " + e.getLocalizedMessage());
            throw new HSUnauthorized(e);
        }
    }
}
