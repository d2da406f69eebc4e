/*
 * Keeps two filter models in static fields, the depot-path index filter and the file-type filter,
 * and exposes them over GET, POST and DELETE endpoints restricted to Role.ADMIN_PLUS(). routes()
 * loads both from JSON files under ./etc before registering the routes, then writes them back so
 * the files exist afterwards. Each change ends in a save method, which sets the in-memory field
 * and then writes the file. Other code reads the current models through the synchronized getters.
 */
package com.telsalix.search.controller;

import com.google.gson.Gson;
import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.search.model.FilterTypesModel;
import com.telsalix.search.model.IndexFilterModel;
import com.telsalix.search.model.ReturnModel;
import com.telsalix.search.model.ValidateParams;
import com.telsalix.search.security.Role;

import io.javalin.apibuilder.ApiBuilder;
import io.javalin.http.Context;
import io.javalin.openapi.HttpMethod;
import io.javalin.openapi.OpenApi;
import io.javalin.openapi.OpenApiContent;
import io.javalin.openapi.OpenApiResponse;
import io.javalin.openapi.OpenApis;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndexFilterController {
    private static final Logger LOGGER = LoggerFactory.getLogger(IndexFilterController.class);
    /**
     * Both paths are relative, so they resolve against the process working directory; the file
     * name of INDEX_FILTER also serves as the classpath resource name used when the file is
     * absent.
     */
    private static final String INDEX_FILTER = "./etc/" + "indexFilter.json";
    private static final String TYPES_FILTER = "./etc/" + "typesFilter.json";
    /**
     * Both fields start as null and stay null if loading fails in routes(), so GET returns null
     * until a POST or DELETE sets them.
     */
    private static IndexFilterModel indexFilter;
    private static FilterTypesModel typesFilter;

    /**
     * Returns the model last loaded or saved; callers get the same object held in the field.
     */
    public static synchronized IndexFilterModel getIndexFilter() {
        return indexFilter;
    }

    public static synchronized FilterTypesModel getFilterTypes() {
        return typesFilter;
    }

    /**
     * Removes only the index filter file and ignores a missing file or a failed delete; the
     * in-memory model is left as it is, and the next reloadIndexFilter falls back to the bundled
     * resource.
     */
    public static void deleteFilterFile() {
        FileUtils.deleteQuietly(new File(INDEX_FILTER));
    }

    /**
     * These annotations only describe the six endpoints for the generated API documentation; the
     * routes themselves are registered in the body below.
     */
    @OpenApis({
            @OpenApi(
                    summary = "List Index filters",
                    description = "Returns a list of index filter using depot path mappings.",
                    operationId = "get-index-filter",
                    path = "/index/filter",
                    versions = "v1.4",
                    methods = HttpMethod.GET,
                    tags = "Index Filter",
                    responses = {
                        @OpenApiResponse(
                                status = "200",
                                content = @OpenApiContent(from = ReturnModel.class)
                        )
                    }
            ),
            @OpenApi(
                    summary = "Update Index filters",
                    description = "Post a new list of index filter using depot path mappings.",
                    operationId = "post-index-filter",
                    path = "/index/filter",
                    versions = "v1.4",
                    methods = HttpMethod.POST,
                    tags = "Index Filter",
                    responses = {
                            @OpenApiResponse(
                                    status = "200",
                                    content = @OpenApiContent(from = ReturnModel.class)
                            )
                    }
            ),
            @OpenApi(
                    summary = "Delete Index filters",
                    description = "Removes all index filters (including default depot exclusions like .swarm).",
                    operationId = "delete-index-filter",
                    path = "/index/filter",
                    versions = "v1.4",
                    methods = HttpMethod.DELETE,
                    tags = "Index Filter",
                    responses = {
                            @OpenApiResponse(
                                    status = "200",
                                    content = @OpenApiContent(from = ReturnModel.class)
                            )
                    }
            ),
            @OpenApi(
                    summary = "List file type filters",
                    description = "Returns a list of file type filters.",
                    operationId = "get-type-filter",
                    path = "/index/type",
                    versions = "v1.4",
                    methods = HttpMethod.GET,
                    tags = "Index Type",
                    responses = {
                            @OpenApiResponse(
                                    status = "200",
                                    content = @OpenApiContent(from = ReturnModel.class)
                            )
                    }
            ),
            @OpenApi(
                    summary = "Update file type filters",
                    description = "Post a new list of file type filters.",
                    operationId = "post-type-filter",
                    path = "/index/type",
                    versions = "v1.4",
                    methods = HttpMethod.POST,
                    tags = "Index Type",
                    responses = {
                            @OpenApiResponse(
                                    status = "200",
                                    content = @OpenApiContent(from = ReturnModel.class)
                            )
                    }
            ),
            @OpenApi(
                    summary = "Delete file type filters",
                    description = "Removes all file type filters.",
                    operationId = "delete-type-filter",
                    path = "/index/type",
                    versions = "v1.4",
                    methods = HttpMethod.DELETE,
                    tags = "Index Type",
                    responses = {
                            @OpenApiResponse(
                                    status = "200",
                                    content = @OpenApiContent(from = ReturnModel.class)
                            )
                    }
            )
    })
    public static void routes() {
        LOGGER.info("Loading IndexFilterController.");
        // Each load has its own try block, so a failure in one still lets the other load and the
        // routes register; the failure is only logged.
        try {
            reloadIndexFilter();
            LOGGER.info("Index filters: " + indexFilter.toString());
        } catch (Exception e) {
            LOGGER.error("Error loading IndexFilter: " + e.getLocalizedMessage(), e);
        }
        try {
            reloadTypeFilter();
            LOGGER.debug("Type filters: " + typesFilter.toString());
        } catch (Exception e) {
            LOGGER.error("Error loading TypesFilter: " + e.getLocalizedMessage(), e);
        }
        ApiBuilder.path("api/{ver}/index/filter", () -> {
            // The route needs a handler, so the method reference resolves to the getIndexFilter
            // overload that takes a Context, not to the no-argument getter.
            ApiBuilder.get(IndexFilterController::getIndexFilter, Role.ADMIN_PLUS());
            ApiBuilder.post(IndexFilterController::postIndexFilter, Role.ADMIN_PLUS());
            ApiBuilder.delete(IndexFilterController::deleteIndexFilter, Role.ADMIN_PLUS());
        });
        ApiBuilder.path("api/{ver}/index/type", () -> {
            ApiBuilder.get(IndexFilterController::getTypeFilter, Role.ADMIN_PLUS());
            ApiBuilder.post(IndexFilterController::postTypeFilter, Role.ADMIN_PLUS());
            ApiBuilder.delete(IndexFilterController::deleteTypeFilter, Role.ADMIN_PLUS());
        });
    }

    public static void getIndexFilter(Context ctx) {
        ReturnModel.ok(getIndexFilter(), ctx);
    }

    public static void getTypeFilter(Context ctx) {
        ReturnModel.ok(getFilterTypes(), ctx);
    }

    public static void postIndexFilter(Context ctx) throws IOException {
        // The field is set from the request body before the write, and saveIndexFilter sets it
        // again; if the write throws, the new model stays in memory while the file keeps its old
        // content.
        indexFilter = ValidateParams.getIndexFilterModel(ctx);
        saveIndexFilter(indexFilter);
        ReturnModel.ok(ctx);
    }

    public static void postTypeFilter(Context ctx) throws IOException {
        typesFilter = ValidateParams.getFilterTypesModel(ctx);
        saveTypeFilter(typesFilter);
        ReturnModel.ok(ctx);
    }

    public static void deleteIndexFilter(Context ctx) throws IOException {
        // Stores an empty model instead of deleting the file, so a later start reads the empty
        // filter from ./etc rather than the bundled default.
        saveIndexFilter(new IndexFilterModel());
        ReturnModel.ok(ctx);
    }

    public static void deleteTypeFilter(Context ctx) throws IOException {
        // The empty model is written to disk, so the next reloadTypeFilter reads it and passes it
        // to FilterTypesModel.merge.
        saveTypeFilter(new FilterTypesModel());
        ReturnModel.ok(ctx);
    }

    /**
     * Reads the index filter from ./etc, or from the classpath resource of the same name when the
     * file is absent, parses it with Gson and saves it, which also writes the resource copy into
     * ./etc for the next start.
     */
    private static void reloadIndexFilter() throws IOException, P4JavaException {
        String json;
        File file = new File(INDEX_FILTER);
        if (!file.exists()) {
            LOGGER.warn("Unable to find IndexFilter: " + file);
            // if not exists in etc, load from resources
            ClassLoader loader = IndexFilterModel.class.getClassLoader();
            // The lookup uses only the bare file name, indexFilter.json, which the class loader
            // resolves from the classpath root.
            try (InputStream stream = loader.getResourceAsStream(file.getName())) {
                json = IOUtils.toString(stream, StandardCharsets.UTF_8);
            }
        } else {
            json = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        }
        Gson gson = new Gson();
        indexFilter = gson.fromJson(json, IndexFilterModel.class);
        IndexFilterController.saveIndexFilter(indexFilter);
    }

    /**
     * Reloads any existing types from etc/typesFilter.json, merges them with the
     * default types and saves the result after setting it in memory.
     * @throws IOException - if we can't read or write.
     */
    private static void reloadTypeFilter() throws IOException {
        File file = new File(TYPES_FILTER);
        FilterTypesModel existing = null;
        if (!file.exists()) {
            LOGGER.warn("Unable to find TypeFilter: " + file);
        } else {
            LOGGER.info("Reading TypeFilter: " + file);
            String json = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
            Gson gson = new Gson();
            existing = gson.fromJson(json, FilterTypesModel.class);
        }
        // existing is null when the file is absent, and merge receives that null.
        typesFilter = FilterTypesModel.merge(existing);
        IndexFilterController.saveTypeFilter(typesFilter);
    }

    /**
     * Sets the field before writing, so readers see the new model even if the write then fails;
     * writeStringToFile creates the etc directory when it is missing and replaces any previous
     * content.
     */
    public static void saveIndexFilter(IndexFilterModel model) throws IOException {
        File destFile = new File(INDEX_FILTER);
        LOGGER.info("Saving {}: {}", INDEX_FILTER, destFile.getAbsolutePath());
        indexFilter = model;
        FileUtils.writeStringToFile(destFile, model.toJson(), StandardCharsets.UTF_8);
    }

    /**
     * Follows the same order as saveIndexFilter, and because it is private, type filter changes
     * come only through this class.
     */
    private static void saveTypeFilter(FilterTypesModel model) throws IOException {
        File destFile = new File(TYPES_FILTER);
        LOGGER.info("Saving {}: {}", TYPES_FILTER, destFile.getAbsolutePath());
        typesFilter = model;
        FileUtils.writeStringToFile(destFile, model.toJson(), StandardCharsets.UTF_8);
    }
}
