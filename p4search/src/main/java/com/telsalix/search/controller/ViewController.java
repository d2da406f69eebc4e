/*
 * Serves generated renditions of depot files (thumbnails, previews, 3D models and ribbons) over
 * HTTP, with an OpenAPI description of each route. The routes method binds eight endpoints under
 * one versioned path, and every handler only works out the depot path and the content type before
 * passing them to getData. getData opens a per-request connection, picks one of two P4JavaHelper
 * calls by server and client API level, and writes the returned bytes as the response body. No
 * state is shared between requests apart from the static logger and the preview format read from
 * ServiceConfiguration.
 */
package com.telsalix.search.controller;

import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.p4java.impl.generic.core.file.FileSpec;
import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSNotFoundException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.exception.HSUnauthorized;
import com.telsalix.search.model.ReturnModel;
import com.telsalix.search.model.ValidateParams;
import com.telsalix.search.model.ViewRequestModel;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.ConnectionSession;
import com.telsalix.search.perforce.connection.P4JavaHelper;
import com.telsalix.search.preview.PreviewTypes;
import com.telsalix.search.security.Role;

import io.javalin.apibuilder.ApiBuilder;
import io.javalin.http.ContentType;
import io.javalin.http.Context;
import io.javalin.openapi.HttpMethod;
import io.javalin.openapi.OpenApi;
import io.javalin.openapi.OpenApiContent;
import io.javalin.openapi.OpenApiParam;
import io.javalin.openapi.OpenApiRequestBody;
import io.javalin.openapi.OpenApiResponse;
import io.javalin.openapi.OpenApiSecurity;
import io.javalin.openapi.OpenApis;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static members: the route table, one handler per endpoint and the shared fetch
 * helper, so instances are never needed.
 */
public class ViewController extends AbstractController {

    private static final Logger LOGGER = LoggerFactory.getLogger(ViewController.class);

    /**
     * These annotations feed the generated API documentation only; the real routing is in the body
     * of routes, so a path, method or version changed here must also be changed there, and the
     * reverse. The query-string GET forms are flagged deprecated, while the POST forms are listed
     * only for v1.2 onward and the model and ribbon endpoints only for v1.3 onward.
     */
    @OpenApis({
        @OpenApi(
            deprecated = true,
            summary = "Displays generated thumbnail for a file (Deprecated will be removed)",
            description = "Displays generated thumbnail for a file, typically 240px wide. Supports x-auth and bearer token. Users, admins and super users can search.",
            path = "/view/thumb", methods = HttpMethod.GET,
            security = { @OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth") },
            queryParams =
                @OpenApiParam(
                    name = "file",
                    description = "Perforce depot path. E.g. //depot/main/assets/images/tomatoes.jpeg#1"
                ),
            responses = {
                @OpenApiResponse(
                    status = "200",
                    description = "Thumbnail for the file."
                ),
                @OpenApiResponse(
                    status = "401", content = @OpenApiContent(from = ReturnModel.class)
                ),
                @OpenApiResponse(
                    status = "404",
                    description = "<pre>{<br/>  \"status\": {<br/>    \"code\": 404,<br/>    \"message\": \"Thumbnail not found.\"<br/>  }<br/>}</pre>"
                )
            },
            versions = {"v1", "v1.1", "v1.2", "v1.3", "v1.4"},
            tags = { "View thumbnail" }
        ),
        @OpenApi(
            summary = "Displays generated thumbnail for a file",
            description = "Displays generated thumbnail for a file, typically 240px wide. Supports x-auth and bearer token. Users, admins and super users can search.",
            path = "/view/thumb/{file}", methods = HttpMethod.GET,
            security = { @OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth") },
            pathParams =
                @OpenApiParam(
                    name = "file",
                    description = "Perforce depot path. E.g. //depot/main/assets/images/tomatoes.jpeg#1",
                    required = true
                ),
            responses = {
                @OpenApiResponse(
                    status = "200",
                    description = "Thumbnail for the file."
                ),
                @OpenApiResponse(
                    status = "401", content = @OpenApiContent(from = ReturnModel.class)
                )
            },
            versions = {"v1", "v1.1", "v1.2", "v1.3", "v1.4"},
            tags = { "View thumbnail" }
        ),
        @OpenApi(
            summary = "Displays generated thumbnail for a file",
            description = "Displays generated thumbnail for a file, typically 240px wide. Supports x-auth and bearer token. Users, admins and super users can search.",
            path = "/view/thumb", methods = HttpMethod.POST,
            security = { @OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth") },
            requestBody = @OpenApiRequestBody(
                content = @OpenApiContent(from = ViewRequestModel.class),
                description = "<br/><pre><ul><li><b>depotFile:</b> Perforce depot path. E.g. //depot/main/assets/images/tomatoes.jpeg#1</li><br/></ul></pre>"
            ),
            responses = {
                @OpenApiResponse(
                    status = "200",
                    description = "Thumbnail for the file."
                ),
                @OpenApiResponse(
                    status = "401", content = @OpenApiContent(from = ReturnModel.class)
                )
            },
            versions = {"v1.2", "v1.3", "v1.4"},
            tags = { "View thumbnail" }
        ),
        @OpenApi(
            deprecated = true,
            summary = "Displays generated preview for a file (Deprecated will be removed)",
            description = "Displays generated preview for a file, typically 1440px wide. Supports x-auth and bearer token. Users, admins and super users can search.",
            path = "/view/preview", methods = HttpMethod.GET,
            security = { @OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth") },
            queryParams =
                @OpenApiParam(
                    name = "file",
                    description = "Perforce depot path. E.g. //depot/main/assets/images/tomatoes.jpeg#1"
                ),
            responses = {
                @OpenApiResponse(
                    status = "200",
                    description = "Preview for the file."
                ),
                @OpenApiResponse(
                    status = "401", content = @OpenApiContent(from = ReturnModel.class)
                ),
                @OpenApiResponse(
                    status = "404",
                    description = "<pre>{<br/>  \"status\": {<br/>    \"code\": 404,<br/>    \"message\": \"Thumbnail not found.\"<br/>  }<br/>}</pre>"
                )
            },
            versions = {"v1", "v1.1", "v1.2", "v1.3", "v1.4"},
            tags = { "View preview" }
        ),
        @OpenApi(
            summary = "Displays generated preview for a file",
            description = "Displays generated preview for a file, typically 1440px wide. Supports x-auth and bearer token. Users, admins and super users can search.",
            path = "/view/preview/{file}", methods = HttpMethod.GET,
            security = { @OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth") },
            pathParams =
                @OpenApiParam(
                    name = "file",
                    description = "Perforce depot path. E.g. //depot/main/assets/images/tomatoes.jpeg#1",
                    required = true
                ),
            responses = {
                @OpenApiResponse(
                    status = "200",
                    description = "OK"
                ),
                @OpenApiResponse(
                    status = "401", content = @OpenApiContent(from = ReturnModel.class)
                )
            },
            versions = {"v1", "v1.1", "v1.2", "v1.3", "v1.4"},
            tags = { "View preview" }
        ),
        @OpenApi(
            summary = "Displays generated preview for a file",
            description = "Displays generated preview for a file, typically 1440px wide. Supports x-auth and bearer token. Users, admins and super users can search.",
            path = "/view/preview", methods = HttpMethod.POST,
            security = { @OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth") },
            requestBody = @OpenApiRequestBody(
                content = @OpenApiContent(from = ViewRequestModel.class),
                description = "<br/><pre><ul><li><b>depotFile:</b> Perforce depot path. E.g. //depot/main/assets/images/tomatoes.jpeg#1</li><br/></ul></pre>"
            ),
            responses = {
                @OpenApiResponse(
                    status = "200",
                    description = "OK"
                ),
                @OpenApiResponse(
                    status = "401", content = @OpenApiContent(from = ReturnModel.class)
                )
            },
            versions = {"v1.2", "v1.3", "v1.4"},
            tags = { "View preview" }
        ),
        @OpenApi(
            summary = "Displays generated 3D model for an asset",
            description = "Displays generated 3D model for an asset, typically a GLB with decimated polygons. Supports x-auth and bearer token. Users, admins and super users can search.",
            path = "/view/model", methods = HttpMethod.POST,
            security = { @OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth") },
            requestBody = @OpenApiRequestBody(
                content = @OpenApiContent(from = ViewRequestModel.class),
                description = "<br/><pre><ul><li><b>depotFile:</b> Perforce depot path. E.g. //depot/main/assets/vector/star-wars-vader-tie-fighter.fbx#1</li><br/></ul></pre>"
            ),
            responses = {
                @OpenApiResponse(
                    status = "200",
                    description = "OK"
                ),
                @OpenApiResponse(
                    status = "401", content = @OpenApiContent(from = ReturnModel.class)
                )
            },
            versions = {"v1.3", "v1.4"},
            tags = { "View model" }
        ),
        @OpenApi(
            summary = "Displays generated ribbon for an asset",
            description = "Displays generated ribbon for an asset, a ribbon is a set of thumbnails for video/3D file, stored as a JPG/WEBP. Supports x-auth and bearer token. Users, admins and super users can search.",
            path = "/view/ribbon", methods = HttpMethod.POST,
            security = { @OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth") },
            requestBody = @OpenApiRequestBody(
                content = @OpenApiContent(from = ViewRequestModel.class),
                description = "<br/><pre><ul><li><b>depotFile:</b> Perforce depot path. E.g. //depot/main/assets/vector/star-wars-vader-tie-fighter.fbx#1</li><br/></ul></pre>"
            ),
            responses = {
                @OpenApiResponse(
                    status = "200",
                    description = "OK"
                ),
                @OpenApiResponse(
                    status = "401", content = @OpenApiContent(from = ReturnModel.class)
                )
            },
            versions = {"v1.3", "v1.4"},
            tags = { "View ribbon" }
        )
    })
    public static void routes() {
        // Logged once, when the routes are registered.
        LOGGER.info("Loading ViewController.");
        // All eight routes sit under a path with a {ver} placeholder, so a single set of handlers
        // answers every API version; none of the handlers below reads that value.
        ApiBuilder.path("api/{ver}/view", () -> {
            // Each route passes the same role set from Role.USER_PLUS(), so all view endpoints
            // share one access level; adding a route without that argument would change who can
            // reach it.
            ApiBuilder.get("thumb", ViewController::viewThumbQuery, Role.USER_PLUS());
            // Here the depot path comes from the {file} path segment rather than a query
            // parameter, and it is passed to getData without further checks.
            ApiBuilder.get("thumb/{file}", ViewController::viewThumbPath, Role.USER_PLUS());
            // POST routes read the depot path from a JSON body (ViewRequestModel) instead of the
            // URL.
            ApiBuilder.post("thumb", ViewController::viewThumbPost, Role.USER_PLUS());
            ApiBuilder.get("preview", ViewController::viewPreviewQuery, Role.USER_PLUS());
            ApiBuilder.get("preview/{file}", ViewController::viewPreviewPath, Role.USER_PLUS());
            ApiBuilder.post("preview", ViewController::viewPreviewPost, Role.USER_PLUS());
            ApiBuilder.post("model", ViewController::viewModelPost, Role.USER_PLUS());
            ApiBuilder.post("ribbon", ViewController::viewRibbonPost, Role.USER_PLUS());
        });
    }

    public static void viewThumbPath(Context ctx) throws P4JavaException, HSRequestException, HSNotFoundException, HSUnauthorized {
        // A missing or empty value is not rejected here; getData raises HSRequestException for it.
        String file = ctx.pathParam("file");
        // Thumbnails are always sent as PNG, whatever format the stored attribute has.
        getData(file, "thumb", ctx, ContentType.IMAGE_PNG);
    }

    public static void viewThumbPost(Context ctx) throws HSRequestException, P4JavaException, HSNotFoundException, HSUnauthorized {
        // The body is parsed and checked by ValidateParams before the depot path is read; a body
        // it rejects throws before any server connection is opened.
        ViewRequestModel viewRequestModel = ValidateParams.getViewRequestModel(ctx);
        String file = viewRequestModel.getDepotFile();
        getData(file, "thumb", ctx, ContentType.IMAGE_PNG);
    }

    @Deprecated
    public static void viewThumbQuery(Context ctx) throws P4JavaException, HSRequestException, HSNotFoundException, HSUnauthorized {
        // queryParam returns null when the parameter is absent, and getData then fails with "No
        // file parameter specified".
        String file = ctx.queryParam("file");
        getData(file, "thumb", ctx, ContentType.IMAGE_PNG);
    }

    public static void viewPreviewPath(Context ctx) throws P4JavaException, HSRequestException, HSNotFoundException, HSUnauthorized {
        String file = ctx.pathParam("file");
        // The preview format is read from configuration on every request, so the content type
        // follows the current setting rather than one fixed at start-up.
        PreviewTypes format = ServiceConfiguration.getPreviewFormat();
        // The response header comes from the configured PreviewTypes value, not from the stored
        // bytes.
        ContentType type = format.getType();
        getData(file, "preview", ctx, type);
    }

    public static void viewPreviewPost(Context ctx) throws HSRequestException, P4JavaException, HSNotFoundException, HSUnauthorized {
        ViewRequestModel viewRequestModel = ValidateParams.getViewRequestModel(ctx);
        String file = viewRequestModel.getDepotFile();
        PreviewTypes format = ServiceConfiguration.getPreviewFormat();
        ContentType type = format.getType();
        getData(file, "preview", ctx, type);
    }

    public static void viewModelPost(Context ctx) throws HSRequestException, P4JavaException, HSNotFoundException, HSUnauthorized {
        ViewRequestModel viewRequestModel = ValidateParams.getViewRequestModel(ctx);
        String file = viewRequestModel.getDepotFile();
        // Models go out as a generic octet stream, so the client has to know the file format
        // itself.
        getData(file, "model", ctx, ContentType.APPLICATION_OCTET_STREAM);
    }

    @Deprecated
    public static void viewPreviewQuery(Context ctx) throws P4JavaException, HSRequestException, HSNotFoundException, HSUnauthorized {
        // This is the same flow as viewPreviewPath, except the path comes from the "file" query
        // parameter.
        String file = ctx.queryParam("file");
        PreviewTypes format = ServiceConfiguration.getPreviewFormat();
        ContentType type = format.getType();
        getData(file, "preview", ctx, type);
    }

    public static void viewRibbonPost(Context ctx) throws HSRequestException, P4JavaException, HSNotFoundException, HSUnauthorized {
        ViewRequestModel viewRequestModel = ValidateParams.getViewRequestModel(ctx);
        String file = viewRequestModel.getDepotFile();
        // The route is named "ribbon" but the attribute tag read is "dam_ribbon"; renaming either
        // one does not change the other.
        getData(file, "dam_ribbon", ctx, ContentType.APPLICATION_OCTET_STREAM);
    }

    /**
     * Fetch data for the given Attribute tag (i.e. thumb or preview)
     */
    private static void getData(
        String file,
        String tag,
        Context ctx,
        ContentType type)
        throws HSRequestException,
        P4JavaException,
        HSNotFoundException,
        HSUnauthorized {
        // StringUtils.isEmpty is true for both null and "", so both an absent parameter and an
        // empty one stop here, before any connection is opened.
        if (StringUtils.isEmpty(file)) {
            throw new HSRequestException("No file parameter specified");
        }

        // The depot path string, including any revision suffix such as "#1", is passed to FileSpec
        // unchanged.
        IFileSpec spec = new FileSpec(file);
        // try-with-resources closes the connection when the block exits, whether the response was
        // set or an exception was thrown; an exception from the helpers or from ConnectionSession
        // propagates to the caller unchanged.
        try(CloseableConnection p4 = ConnectionSession.getConnection(ctx)) {
            // Both levels come from this open connection, so the choice of fetch method is made
            // per request and per server.
            int api_level = p4.getClientApiLevel();
            int server_level = p4.getServerVersion();

            // Set in both branches below and never null-checked before ctx.result.
            byte[] bytes;
            // Newer servers and client APIs can print attributes directly
            if(server_level >= 20241 && api_level >= 96) {
                // Both thresholds must be met. For example, server 20241 with API level 96 takes
                // this branch, while server 20241 with API level 95 takes the other.
                bytes = P4JavaHelper.printAttribute(p4, spec, tag);
            } else {
                // This is the fallback for any server below 20241 or client API below 96. It reads
                // the same tag from the same spec, so callers get the same kind of result either
                // way.
                bytes = P4JavaHelper.fetchAttribute(p4, spec, tag);
            }

            // The content type is set only after a successful fetch, so a request that fails above
            // does not get the image or binary type.
            ctx.contentType(type);
            // The whole attribute is held in memory as one array and handed to Javalin as the
            // response body while the connection is still open.
            ctx.result(bytes);
        }
    }

}
