/*
 * Streams a file from the lib directory under the process working directory back to any client
 * that requests it by name. The path segment is resolved against that directory and normalized.
 * The request is accepted only if the result sits directly inside it, so names that climb out with
 * ".." or point into subdirectories are refused. Each refusal, a missing or unreadable file and a
 * malformed name all surface as an HSNotFoundException carrying a "Unable to access plugin"
 * message.
 */
package com.telsalix.search.controller;

import com.telsalix.search.exception.HSNotFoundException;
import com.telsalix.search.model.ReturnModel;
import com.telsalix.search.security.Role;

import io.javalin.apibuilder.ApiBuilder;
import io.javalin.http.Context;
import io.javalin.openapi.HttpMethod;
import io.javalin.openapi.OpenApi;
import io.javalin.openapi.OpenApiContent;
import io.javalin.openapi.OpenApiParam;
import io.javalin.openapi.OpenApiResponse;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * The API controller to request the HS Plugin Filter be streamed
 * for a client to use.
 * </p>
 */
public class PluginController {

    private static final Logger LOGGER = LoggerFactory.getLogger(PluginController.class);

    @OpenApi(
            deprecated = true,
            summary = "Filter plugin",
            description = "Downloads Helix Plugin Filter on your computer.<br/>" +
                    "Test with `curl http://localhost:1601/api/v1/plugin/p4search-filter.zip -O",
            operationId = "plugin", path = "/plugin/{file}",
            versions = { "v1" },
            methods = HttpMethod.GET,
            tags = {"Plugin"},
            pathParams = @OpenApiParam(
                    name = "file",
                    description = "Plugin file",
                    required = true
            ),
            responses = {@OpenApiResponse(status = "200",
                    content = {@OpenApiContent(from = ReturnModel.class)}),
                    @OpenApiResponse(status = "404",
                            content = {@OpenApiContent(from = ReturnModel.class)})})
    public static void routes() {
        LOGGER.info("Loading PluginController.");
        ApiBuilder.path("api/{ver}/plugin/{file}", () -> ApiBuilder.get(PluginController::plugin, Role.ALL()));
    }

    /**
     * Handles a route to download a plugin
     *
     * @param ctx The Javalin context object managing the http request
     */
    public static void plugin(final Context ctx) throws HSNotFoundException {
        String file = ctx.pathParam("file");
        try {
            // The directory is made absolute and normalized so that the parent comparison below
            // matches the equally normalized plugin path exactly.
            Path lib = Paths.get("./lib/").toAbsolutePath().normalize();
            // If the working directory is /app, "../conf.txt" normalizes to /app/conf.txt, whose
            // parent /app is not /app/lib, and "x/y.zip" has parent /app/lib/x; both are refused.
            Path plugin = lib.resolve(file).normalize();
            // Only files directly inside the plugin directory may be served
            if (!lib.equals(plugin.getParent())) {
                throw new HSNotFoundException( "Unable to access plugin: " + file );
            }
            // A missing file or a directory makes this constructor throw FileNotFoundException, an
            // IOException caught below; once opened, the stream is handed to the response rather
            // than closed here.
            InputStream in = new FileInputStream(plugin.toFile());
            ctx.result(in);
        } catch (IOException | InvalidPathException e) {
            // InvalidPathException comes from resolving a name containing characters the file
            // system rejects, and is reported the same way as an unreadable file.
            throw new HSNotFoundException( "Unable to access plugin: " + e.getLocalizedMessage() );
        }
    }
}
