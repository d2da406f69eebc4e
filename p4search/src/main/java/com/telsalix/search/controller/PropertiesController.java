/*
 * Exposes the configured help URL through GET api/{ver}/properties/helpUrl. It is open to every
 * role, unlike the admin-only controllers, and returns the URL from ServiceConfiguration as a
 * value wrapped by ReturnModel.ok.
 */
package com.telsalix.search.controller;

import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.model.ReturnModel;
import com.telsalix.search.security.Role;

import io.javalin.http.Context;
import io.javalin.openapi.HttpMethod;
import io.javalin.openapi.OpenApi;
import io.javalin.openapi.OpenApiResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static io.javalin.apibuilder.ApiBuilder.get;
import static io.javalin.apibuilder.ApiBuilder.path;

/**
 * REST API to return the configured help URL.
 */
public class PropertiesController extends AbstractController {
    private static final Logger LOGGER = LoggerFactory.getLogger(PropertiesController.class);

    @OpenApi(
            summary = "Get P4 Search documentation",
            description = "Gets P4 Search Developer Guide for help.",
            operationId = "help",
            path = "/properties/helpUrl",
            versions = {"v1", "v1.1", "v1.2", "v1.3", "v1.4"},
            methods = HttpMethod.GET,
            tags = "Help",
            responses = {
                    @OpenApiResponse(status = "200", description = "Redirects to help url.")
            }
    )
    public static void routes() {
        LOGGER.info("Loading PropertiesController.");
        // Role.ALL() allows any authenticated role to read the help URL.
        path("api/{ver}/properties/helpUrl", () -> get(PropertiesController::helpUrl, Role.ALL()));
    }

    public static void helpUrl(Context ctx) {
        // The URL is read from ServiceConfiguration on each request and returned as the response
        // value.
        String url = ServiceConfiguration.getHelpUrl();
        ReturnModel.ok(url, ctx);
    }
}
