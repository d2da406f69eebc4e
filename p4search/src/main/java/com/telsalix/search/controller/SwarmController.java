/*
 * Returns the Swarm URL stored as a P4 Server property to any user-level caller. getUrl opens an
 * index connection for each request, and getSwarm reads the P4.Swarm.URL property through it,
 * trimming a trailing slash.
 */
package com.telsalix.search.controller;

import com.telsalix.p4java.admin.IProperty;
import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.p4java.option.server.GetPropertyOptions;
import com.telsalix.search.model.ReturnModel;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.ConnectionSession;
import com.telsalix.search.security.Role;

import io.javalin.apibuilder.ApiBuilder;
import io.javalin.http.Context;
import io.javalin.openapi.HttpMethod;
import io.javalin.openapi.OpenApi;
import io.javalin.openapi.OpenApiContent;
import io.javalin.openapi.OpenApiResponse;
import io.javalin.openapi.OpenApiSecurity;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwarmController extends AbstractController {
    private static final Logger LOGGER = LoggerFactory.getLogger(SwarmController.class);

    @OpenApi(
        summary = "Get P4 Code Review URL stored in P4 Search",
        description = "Gets P4 Code Review URL stored in P4 Search. All users, admins, and super users can retrieve " +
            "the P4 Code Review URL.<br/>" +
            "This API endpoint supports X-Auth-Token and bearer authentication.",
        operationId = "swarmUrl",
        path = "/swarm/url",
        security = {@OpenApiSecurity(name = "ApiKeyAuth"), @OpenApiSecurity(name = "BearerAuth")},
        versions = {"v1", "v1.1", "v1.2", "v1.3", "v1.4"},
        methods = HttpMethod.GET,
        tags = {"Swarm url"},
        responses = @OpenApiResponse(
            status = "200",
            content = {@OpenApiContent(from = ReturnModel.class)}
        )
    )
    public static void routes() {
        LOGGER.info("Loading SwarmController.");

        // USER_PLUS lets ordinary users, not only admins, read the URL.
        ApiBuilder.path("api/{ver}/swarm/url", () ->
            ApiBuilder.get(SwarmController::getUrl, Role.USER_PLUS())
        );
    }

    public static void getUrl(Context ctx) throws P4JavaException {
        // try-with-resources closes the connection after the reply is set, and also when the
        // property lookup throws P4JavaException.
        try (CloseableConnection p4 = ConnectionSession.getIndexConnection()) {
            String swarm = getSwarm(p4);
            ReturnModel.ok(swarm, ctx);
        }
    }

    private static String getSwarm(CloseableConnection p4) throws P4JavaException {
        GetPropertyOptions propOpts = new GetPropertyOptions();
        String key = "P4.Swarm.URL";
        propOpts.setName(key);
        // The options already name the property, yet the results are still scanned for an exact
        // name match, and the first match wins.
        List<IProperty> values = p4.getProperty(propOpts);
        for (IProperty prop : values) {
            if (key.equals(prop.getName())) {
                String url = prop.getValue();
                // Only one trailing slash is cut, so a value ending in two slashes keeps one; a
                // null value is returned as null.
                if (url != null && url.endsWith("/"))
                    url = url.substring(0, url.length() - 1);
                return url;
            }
        }
        // With no matching property the endpoint answers with an empty string rather than an
        // error.
        return "";
    }
}
