package com.telsalix.search.controller;

import com.telsalix.search.model.ReturnModel;
import com.telsalix.search.security.Role;

import io.javalin.apibuilder.ApiBuilder;
import io.javalin.openapi.HttpMethod;
import io.javalin.openapi.OpenApi;
import io.javalin.openapi.OpenApiContent;
import io.javalin.openapi.OpenApiRequestBody;
import io.javalin.openapi.OpenApiResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The search route of older callers, which authenticate with the user and P4 ticket in the body
 * ({@link LegacySearchFilter}) or in the query parameters {@code user} and {@code ticket}.
 * The rest of the body is a {@link RawSearchFilter}, searched the way the Swarm raw search does.
 */
public class LegacySearchController {

    private static final Logger LOGGER = LoggerFactory.getLogger(LegacySearchController.class);

    @OpenApi(summary = "Legacy search endpoint.",
    description = "Fetches results for older callers that send the user and P4 ticket in the body " +
                  "(\"userId\", \"ticket\") or as the query parameters \"user\" and \"ticket\". " +
                  "The other body keys are those of the raw search: query, size, from, sortList, headRev, type, " +
                  "collapseField and aggsField.",
    operationId = "legacy",
    path = "/search",
    versions = "v1",
    methods = HttpMethod.POST,
    requestBody = @OpenApiRequestBody(description = "LegacySearchFilter and RawSearchFilter", content = @OpenApiContent(from = LegacySearchFilter.class)),
    tags = "Legacy search",
    responses = {@OpenApiResponse(status = "200", description = "Search results as returned by Elasticsearch."), @OpenApiResponse(status = "401", content = @OpenApiContent(from = ReturnModel.class))})
    public static void routes() {
        LOGGER.info("Loading LegacySearchController.");
        // The version is fixed at v1 here, with no {ver} parameter. The handler is
        // ApiSearchController.raw, not RawSearchController.raw, and the caller is checked against
        // Role.LEGACY rather than the USER_PLUS roles of the newer search routes.
        ApiBuilder.path("api/v1/search", () -> ApiBuilder.post(ApiSearchController::raw, Role.LEGACY));
    }
}
