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

/**
 * Get the Swarm URL if it is defined. 
 *
 */
public class SwarmController extends AbstractController {
    private static final Logger LOGGER = LoggerFactory.getLogger(SwarmController.class);
    
    @OpenApi(
            summary = "Get Helix Swarm URL stored in Helix Search",
            description = "Gets Helix Swarm URL stored in Helix Search. All users, admins, and super users can retrieve the Helix Swarm URL.<br/>"
                    + "This API endpoint supports X-Auth-Token and bearer authentication.",
            operationId = "swarmUrl",
            tags = { "Swarm url" },
            path = "/swarm/url",
            methods = HttpMethod.GET,
            versions = {"v1", "v1.1", "v1.2", "v1.3", "v1.4"},
            security = { @OpenApiSecurity(name = "ApiKeyAuth"), @OpenApiSecurity(name = "BearerAuth") },
            responses = {
                @OpenApiResponse(status = "200", 
                    content = @OpenApiContent(from = ReturnModel.class))
            }
        )
    public static void routes() {
        LOGGER.info("Loading SwarmController.");
        ApiBuilder.path("api/{ver}/swarm/url", () -> {
            ApiBuilder.get(SwarmController::getUrl, Role.USER_PLUS());
        });
    } 

    /**
     * Get Swarm property; returns empty if the property is not found.
     * 
     * Route: GET /api/{ver}/swarm/url
     * 
     * @param ctx web context.
     * @throws P4JavaException 
     */
    public static void getUrl(Context ctx) throws P4JavaException {
        try (CloseableConnection p4 = ConnectionSession.getIndexConnection()) {
            // Get the URL.
            String swarm = getSwarm(p4);
            // Return the result.
            ReturnModel.ok(swarm, ctx);
        }
    }

    /**
     * Get Swarm URL without a trailing slash.
     * 
     * @param p4 connection used to read the property.
     * @return the URL, or empty if the property is not found.
     * @throws P4JavaException
     */
    private static String getSwarm(CloseableConnection p4) throws P4JavaException {
        GetPropertyOptions propOpts = new GetPropertyOptions();
        String key = "P4.Swarm.URL";
        propOpts.setName(key);
        List<IProperty> values = p4.getProperty(propOpts);
        for (IProperty prop : values) {
            if (key.equals(prop.getName())) {
                String url = prop.getValue();
                if ((url != null) && (url.endsWith("/"))) {
                    url = url.substring(0, url.length() - 1);
                }
                return url;
            }
        }
        return "";
    }
}
