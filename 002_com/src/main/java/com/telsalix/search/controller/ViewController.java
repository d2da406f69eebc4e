/*
 * Serves stored thumbnails, previews and 3D models of a Perforce depot file as raw bytes over
 * HTTP. routes() mounts seven handlers under api/{ver}/view, and each one requires
 * Role.USER_PLUS(). The GET handlers read the depot path from the URL path or the query string,
 * while the POST handlers parse a ViewRequestModel body through ValidateParams. Every handler then
 * picks a tag ("thumb", "preview" or "model") and a content type and hands off to getData. getData
 * opens a connection for the request, chooses how to fetch the stored bytes from the server
 * version and client API level, and writes them as the response.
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
 * All operations related to view api.
 */
public class ViewController extends AbstractController {

    /**
     * Only routes() logs through this logger, once when the routes are registered.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ViewController.class);

    /**
     * Root routes for ViewController
     */
    @OpenApis({
            // These annotations only feed the generated OpenAPI document, and the real routes are
            // registered separately in routes(). A path, method or version changed here has to be
            // changed there by hand. Nothing in routes() limits {ver} to the versions listed in
            // these entries.
            @OpenApi(
                    deprecated = true,
                    summary = "Displays generated thumbnail for a file (Deprecated will be removed)",
                    description = "Displays generated thumbnail for a file, typically 240px wide. " +
                            "Supports x-auth and bearer token. Users, admins and super users can search.",
                    path = "/view/thumb",
                    security = {
                            @OpenApiSecurity(name = "BearerAuth"),
                            @OpenApiSecurity(name = "ApiKeyAuth")
                    },
                    versions = {"v1", "v1.1", "v1.2", "v1.3", "v1.4"},
                    methods = HttpMethod.GET,
                    tags = {"View thumbnail"},
                    queryParams = {
                            @OpenApiParam(name = "file",
                                    description = "Perforce depot path. E.g. //depot/main/assets/images/tomatoes.jpeg#1")
                    },
                    responses = {
                            @OpenApiResponse(status = "200", description = "Thumbnail for the file."),
                            @OpenApiResponse(status = "401", content = @OpenApiContent(from = ReturnModel.class)),
                            @OpenApiResponse(status = "404",
                                    description = "<pre>{<br/>" +
                                            "  \"status\": {<br/>" +
                                            "    \"code\": 404,<br/>" +
                                            "    \"message\": \"Thumbnail not found.\"<br/>" +
                                            "  }<br/>" +
                                            "}</pre>")
                    }
            ),
            @OpenApi(
                    summary = "Displays generated thumbnail for a file",
                    description = "Displays generated thumbnail for a file, typically 240px wide. " +
                            "Supports x-auth and bearer token. Users, admins and super users can search.",
                    path = "/view/thumb/{file}",
                    security = {
                            @OpenApiSecurity(name = "BearerAuth"),
                            @OpenApiSecurity(name = "ApiKeyAuth")
                    },
                    versions = {"v1", "v1.1", "v1.2", "v1.3", "v1.4"},
                    methods = HttpMethod.GET,
                    tags = {"View thumbnail"},
                    pathParams = {
                            @OpenApiParam(name = "file", required = true,
                                    description = "Perforce depot path. E.g. //depot/main/assets/images/tomatoes.jpeg#1")
                    },
                    responses = {
                            @OpenApiResponse(status = "200", description = "Thumbnail for the file."),
                            @OpenApiResponse(status = "401", content = @OpenApiContent(from = ReturnModel.class))
                    }
            ),
            @OpenApi(
                    summary = "Displays generated thumbnail for a file",
                    description = "Displays generated thumbnail for a file, typically 240px wide. " +
                            "Supports x-auth and bearer token. Users, admins and super users can search.",
                    path = "/view/thumb",
                    security = {
                            @OpenApiSecurity(name = "BearerAuth"),
                            @OpenApiSecurity(name = "ApiKeyAuth")
                    },
                    versions = {"v1.2", "v1.3", "v1.4"},
                    methods = HttpMethod.POST,
                    tags = {"View thumbnail"},
                    requestBody = @OpenApiRequestBody(
                            description = "<br/><pre><ul>" +
                                    "<li><b>depotFile:</b> Perforce depot path. E.g. //depot/main/assets/images/tomatoes.jpeg#1</li>" +
                                    "<br/></ul></pre>",
                            content = @OpenApiContent(from = ViewRequestModel.class)
                    ),
                    responses = {
                            @OpenApiResponse(status = "200", description = "Thumbnail for the file."),
                            @OpenApiResponse(status = "401", content = @OpenApiContent(from = ReturnModel.class))
                    }
            ),
            @OpenApi(
                    deprecated = true,
                    summary = "Displays generated preview for a file (Deprecated will be removed)",
                    description = "Displays generated preview for a file, typically 1440px wide. " +
                            "Supports x-auth and bearer token. Users, admins and super users can search.",
                    path = "/view/preview",
                    security = {
                            @OpenApiSecurity(name = "BearerAuth"),
                            @OpenApiSecurity(name = "ApiKeyAuth")
                    },
                    versions = {"v1", "v1.1", "v1.2", "v1.3", "v1.4"},
                    methods = HttpMethod.GET,
                    tags = {"View preview"},
                    queryParams = {
                            @OpenApiParam(name = "file",
                                    description = "Perforce depot path. E.g. //depot/main/assets/images/tomatoes.jpeg#1")
                    },
                    responses = {
                            @OpenApiResponse(status = "200", description = "Preview for the file."),
                            @OpenApiResponse(status = "401", content = @OpenApiContent(from = ReturnModel.class)),
                            @OpenApiResponse(status = "404",
                                    description = "<pre>{<br/>" +
                                            "  \"status\": {<br/>" +
                                            "    \"code\": 404,<br/>" +
                                            "    \"message\": \"Thumbnail not found.\"<br/>" +
                                            "  }<br/>" +
                                            "}</pre>")
                    }
            ),
            @OpenApi(
                    summary = "Displays generated preview for a file",
                    description = "Displays generated preview for a file, typically 1440px wide. " +
                            "Supports x-auth and bearer token. Users, admins and super users can search.",
                    path = "/view/preview/{file}",
                    security = {
                            @OpenApiSecurity(name = "BearerAuth"),
                            @OpenApiSecurity(name = "ApiKeyAuth")
                    },
                    versions = {"v1", "v1.1", "v1.2", "v1.3", "v1.4"},
                    methods = HttpMethod.GET,
                    tags = {"View preview"},
                    pathParams = {
                            @OpenApiParam(name = "file", required = true,
                                    description = "Perforce depot path. E.g. //depot/main/assets/images/tomatoes.jpeg#1")
                    },
                    responses = {
                            @OpenApiResponse(status = "200", description = "OK"),
                            @OpenApiResponse(status = "401" , content = @OpenApiContent(from = ReturnModel.class))
                    }
            ),
            @OpenApi(
                    summary = "Displays generated preview for a file",
                    description = "Displays generated preview for a file, typically 1440px wide. " +
                            "Supports x-auth and bearer token. Users, admins and super users can search.",
                    path = "/view/preview",
                    security = {
                            @OpenApiSecurity(name = "BearerAuth"),
                            @OpenApiSecurity(name = "ApiKeyAuth")
                    },
                    versions = {"v1.2", "v1.3", "v1.4"},
                    methods = HttpMethod.POST,
                    tags = {"View preview"},
                    requestBody = @OpenApiRequestBody(
                            description = "<br/><pre><ul>" +
                                    "<li><b>depotFile:</b> Perforce depot path. E.g. //depot/main/assets/images/tomatoes.jpeg#1</li>" +
                                    "<br/></ul></pre>",
                            content = @OpenApiContent(from = ViewRequestModel.class)
                    ),
                    responses = {
                            @OpenApiResponse(status = "200", description = "OK"),
                            @OpenApiResponse(status = "401", content = @OpenApiContent(from = ReturnModel.class))
                    }
            ),
            @OpenApi(
                    summary = "Displays generated 3D model for an asset",
                    description = "Displays generated 3D model for an asset, typically a GLB with decimated polygons. " +
                            "Supports x-auth and bearer token. Users, admins and super users can search.",
                    path = "/view/model",
                    security = {
                            @OpenApiSecurity(name = "BearerAuth"),
                            @OpenApiSecurity(name = "ApiKeyAuth")
                    },
                    versions = {"v1.3", "v1.4"},
                    methods = HttpMethod.POST,
                    tags = { "View model" },
                    requestBody = @OpenApiRequestBody(
                            description = "<br/><pre><ul>" +
                                    "<li><b>depotFile:</b> Perforce depot path. E.g. //depot/main/assets/vector/star-wars-vader-tie-fighter.fbx#1</li>" +
                                    "<br/></ul></pre>",
                            content = @OpenApiContent(from = ViewRequestModel.class)
                    ),
                    responses = {
                            @OpenApiResponse(status = "200", description = "OK"),
                            @OpenApiResponse(status = "401", content = @OpenApiContent(from = ReturnModel.class))
                    }
            )
    })
    public static void routes() {
        // Logged each time routes() runs, so a duplicate entry means the routes were registered
        // twice.
        LOGGER.info("Loading ViewController.");
        // Every route below is relative to this prefix. For example, "thumb/{file}" is served at
        // api/v1.4/view/thumb/{file}, and {ver} is taken as a path parameter that these handlers
        // never read.
        ApiBuilder.path("api/{ver}/view", () -> {
            // Every view route passes the same Role.USER_PLUS() access role, so users, admins and
            // super users reach the same handlers. Tightening access means changing each line.
            ApiBuilder.get("thumb", ViewController::viewThumbQuery, Role.USER_PLUS());
            // Javalin's {file} placeholder matches a single path segment, so a depot path such as
            // //depot/main/a.jpeg#1 has to arrive percent-encoded for this route to match.
            ApiBuilder.get("thumb/{file}", ViewController::viewThumbPath, Role.USER_PLUS());
            ApiBuilder.post("thumb", ViewController::viewThumbPost, Role.USER_PLUS());
            ApiBuilder.get("preview", ViewController::viewPreviewQuery, Role.USER_PLUS());
            ApiBuilder.get("preview/{file}", ViewController::viewPreviewPath, Role.USER_PLUS());
            ApiBuilder.post("preview", ViewController::viewPreviewPost, Role.USER_PLUS());
            ApiBuilder.post("model", ViewController::viewModelPost, Role.USER_PLUS());
        });
    }

    /**
     * Thumbnails are always answered as PNG, whatever format the stored bytes were generated in.
     */
    public static void viewThumbPath(final Context ctx)
            throws P4JavaException,
            HSRequestException,
            HSNotFoundException,
            HSUnauthorized {
        // Javalin decodes the path parameter, so an encoded depot path reaches getData in its
        // plain //depot/...#rev form.
        final String file = ctx.pathParam("file");
        getData(file, "thumb", ctx, ContentType.IMAGE_PNG);
    }

    /**
     * POST form of the thumbnail view, which carries the depot path in a JSON body instead of the
     * URL.
     */
    public static void viewThumbPost(final Context ctx)
            throws HSRequestException,
            P4JavaException,
            HSNotFoundException,
            HSUnauthorized {
        // The depot path comes from the parsed body model. If depotFile is absent or empty,
        // getData rejects it with HSRequestException rather than this method.
        final ViewRequestModel viewRequestModel = ValidateParams.getViewRequestModel(ctx);
        final String file = viewRequestModel.getDepotFile();
        getData(file, "thumb", ctx, ContentType.IMAGE_PNG);
    }

    /**
     * Alias for viewThumbPath
     *
     * @param ctx
     *         Context
     *
     * @throws P4JavaException
     *         Perforce exception
     */
    @Deprecated
    public static void viewThumbQuery(final Context ctx)
            throws P4JavaException,
            HSRequestException,
            HSNotFoundException,
            HSUnauthorized {
        // queryParam returns null when "file" is missing, and getData turns that null into an
        // HSRequestException, so callers get a bad-request error instead of a null pointer
        // failure.
        final String file = ctx.queryParam("file");
        getData(file, "thumb", ctx, ContentType.IMAGE_PNG);
    }

    /**
     * Same as viewThumbPath, but fetches the "preview" attribute, and the response type depends on
     * the configured preview format instead of being fixed to PNG.
     */
    public static void viewPreviewPath(final Context ctx)
            throws P4JavaException,
            HSRequestException,
            HSNotFoundException,
            HSUnauthorized {
        final String file = ctx.pathParam("file");
        // The preview format is read from configuration on every request. The declared content
        // type follows the current setting, but it does not check what was actually stored for an
        // older file.
        final PreviewTypes format = ServiceConfiguration.getPreviewFormat();
        final ContentType type = format.getType();
        getData(file, "preview", ctx, type);
    }

    /**
     * POST form of the preview view, combining body parsing as in viewThumbPost with the
     * configured preview content type.
     */
    public static void viewPreviewPost(final Context ctx)
            throws HSRequestException,
            P4JavaException,
            HSNotFoundException,
            HSUnauthorized {
        final ViewRequestModel viewRequestModel = ValidateParams.getViewRequestModel(ctx);
        final String file = viewRequestModel.getDepotFile();
        final PreviewTypes format = ServiceConfiguration.getPreviewFormat();
        final ContentType type = format.getType();
        getData(file, "preview", ctx, type);
    }

    /**
     * Serves the generated 3D model. The handler declares it as application/octet-stream because
     * the stored model is binary, for example a GLB, and has no image content type.
     */
    public static void viewModelPost(final Context ctx)
            throws HSRequestException,
            P4JavaException,
            HSNotFoundException,
            HSUnauthorized {
        final ViewRequestModel viewRequestModel = ValidateParams.getViewRequestModel(ctx);
        final String file = viewRequestModel.getDepotFile();
        // Only this handler uses the "model" tag. Both fetch paths in getData receive it exactly
        // like "thumb" and "preview".
        getData(file, "model", ctx, ContentType.APPLICATION_OCTET_STREAM);
    }

    /**
     * Alias for viewPreviewPath
     *
     * @param ctx
     *         Context
     *
     * @throws P4JavaException
     *         Perforce exception
     * @throws HSRequestException
     *         bad client request
     * @throws HSNotFoundException
     *         asset not found
     * @throws HSUnauthorized
     *         user unauthorized
     */
    @Deprecated
    public static void viewPreviewQuery(final Context ctx)
            throws P4JavaException,
            HSRequestException,
            HSNotFoundException,
            HSUnauthorized {
        // Same steps as viewPreviewPath, except that the depot path comes from the "file" query
        // parameter. A missing parameter gives null, which getData rejects.
        final String file = ctx.queryParam("file");
        final PreviewTypes format = ServiceConfiguration.getPreviewFormat();
        final ContentType type = format.getType();
        getData(file, "preview", ctx, type);
    }

    /**
     * Method that extracts data from perforce meta attributes
     *
     * @param file
     *         The depotFile#rev
     * @param tag
     *         the P4 attribute tag
     * @param ctx
     *         Context
     *
     * @throws HSRequestException
     *         bad client request
     * @throws P4JavaException
     *         perforce error
     * @throws HSNotFoundException
     *         asset not found
     * @throws HSUnauthorized
     *         user not authorized
     */
    private static void getData(
            final String file, final String tag,
            final Context ctx, final ContentType type) throws HSRequestException,
            P4JavaException, HSNotFoundException, HSUnauthorized {
        // StringUtils.isEmpty is true for both null and "". A whitespace-only value such as " " is
        // not caught here and reaches FileSpec as given.
        if (StringUtils.isEmpty(file)) {
            throw new HSRequestException("No file parameter specified");
        }
        // The whole string, including any #rev suffix, goes to FileSpec, so
        // "//depot/main/a.jpeg#1" selects revision 1 and a path without a suffix is left to the
        // server's default revision handling.
        final IFileSpec spec = new FileSpec(file);
        // try-with-resources closes the connection whether the fetch succeeds or throws. The
        // response bytes are set inside the block, before the close, so nothing depends on the
        // connection after it ends.
        try (CloseableConnection p4 = ConnectionSession.getConnection(ctx)) {
                // Both levels are read from the live connection on each request, so the fetch
                // strategy can differ between servers that share this code.
                int api_level = p4.getClientApiLevel();
                // The server version is compared as a single integer, with 2024.1 read as 20241 in
                // the check below.
                int server_level = p4.getServerVersion();
                final byte[] bytes;
                // server 2024.1 or newer with client API level 96 or newer uses fetchModel
                if (server_level >= 20241 && api_level >= 96) {
                    // Both conditions must hold. For example, server 20241 with API 96 takes this
                    // branch, while server 20241 with API 95, or server 20232 with API 99, falls
                    // back to fetchAttribute.
                    bytes = P4JavaHelper.fetchModel(p4, spec, tag);
                } else {
                    // Fallback for older servers or clients. It receives the same spec and tag, so
                    // both helpers must understand all three tags.
                    bytes = P4JavaHelper.fetchAttribute(p4, spec, tag);
                }
                // The content type is only set once the fetch has returned. If either helper
                // throws, for instance HSNotFoundException, no type or body is written here and
                // the exception propagates to the caller.
                ctx.contentType(type);
                // The fetched bytes become the whole response body unchanged, with no re-encoding
                // or size check in this method.
                ctx.result(bytes);
        }
    }
}
