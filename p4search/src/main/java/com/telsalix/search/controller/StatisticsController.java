/*
 * Exposes admin-only REST endpoints that store artifact statistics in Elasticsearch and report
 * asset statistics grouped by category and file extension. The two PUT handlers parse StatsModel
 * input through ValidateParams and write it into a per-month statistics index obtained from
 * getIndex. getIndex keeps one StatisticsIndex in a static field and replaces it when the month
 * changes. The two GET handlers pass a FileTypeStats source into getMap: the extension
 * autocompleter for counts, or the shared fileSizeStats for byte sizes. getMap builds the same
 * nested total/sums/categories response for both.
 */
package com.telsalix.search.controller;

import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.dsl.autofill.AutoCompleteTerms;
import com.telsalix.search.dsl.autofill.AutoCompleter;
import com.telsalix.search.dsl.autofill.ExtFileSizeStats;
import com.telsalix.search.dsl.autofill.FileTypeStats;
import com.telsalix.search.elastic.StatisticsIndex;
import com.telsalix.search.exception.HSElasticException;
import com.telsalix.search.model.ReturnModel;
import com.telsalix.search.model.StatsModel;
import com.telsalix.search.model.ValidateParams;
import com.telsalix.search.security.Role;
import com.telsalix.search.types.Category;

import io.javalin.apibuilder.ApiBuilder;
import io.javalin.http.Context;
import io.javalin.openapi.HttpMethod;
import io.javalin.openapi.OpenApi;
import io.javalin.openapi.OpenApiContent;
import io.javalin.openapi.OpenApiRequestBody;
import io.javalin.openapi.OpenApiResponse;
import io.javalin.openapi.OpenApiSecurity;
import io.javalin.openapi.OpenApis;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatisticsController extends AbstractController {
    private static final Logger LOGGER = LoggerFactory.getLogger(StatisticsController.class);

    /**
     * A single shared size tally read by getAssetSize; it is public and static, so whatever
     * figures it holds when a request arrives are what the asset size endpoint reports.
     */
    public static ExtFileSizeStats fileSizeStats = new ExtFileSizeStats();

    /**
     * Cached handle for the current month's statistics index; it is null until the first write and
     * is replaced by getIndex whenever the computed index name differs from the cached one.
     */
    private static StatisticsIndex index = null;

    /**
     * These annotations only feed the OpenAPI document; the handlers and role checks that actually
     * serve the paths are registered in the body of routes.
     */
    @OpenApis({
        @OpenApi(
            summary = "Update a single artifact in Elasticsearch",
            description = "Updates a single artifact in Elasticsearch. The user must be a super or admin user.<br/>" +
                "This API endpoint supports X-Auth-Token and bearer authentication",
            operationId = "statsSingle",
            path = "/stats/artifact",
            security = {@OpenApiSecurity(name = "ApiKeyAuth"), @OpenApiSecurity(name = "BearerAuth")},
            versions = {"v1", "v1.1", "v1.2", "v1.3", "v1.4"},
            methods = HttpMethod.PUT,
            requestBody = @OpenApiRequestBody (
                description = "StatsModel",
                content = @OpenApiContent(from = StatsModel.class)
            ),
            tags = {"Stats"},
            responses = {
                @OpenApiResponse(
                    status = "200",
                    content = {@OpenApiContent(from = ReturnModel.class)}
                )
            }
        ),
        @OpenApi(
            summary = "Bulk update multiple artifacts in Elasticsearch",
            description = "Bulk updates multiple artifacts in Elasticsearch. The user must be a super or admin user.<br/>" +
                "This API endpoint supports X-Auth-Token and bearer authentication.",
            operationId = "statsBulk",
            path = "/stats/bulk",
            security = {@OpenApiSecurity(name = "ApiKeyAuth"), @OpenApiSecurity(name = "BearerAuth")},
            versions = {"v1", "v1.1", "v1.2", "v1.3", "v1.4"},
            methods = HttpMethod.PUT,
            requestBody = @OpenApiRequestBody (
                description = "List of StatsModels",
                content = @OpenApiContent(from = StatsModel.class)
            ),
            tags = {"Stats"},
            responses = {
                @OpenApiResponse(
                    status = "200",
                    content = {@OpenApiContent(from = ReturnModel.class)}
                )
            }
        ),
        @OpenApi(
            summary = "Get asset statistics by category and file extension count.",
            description = "Get asset statistics by category and file extension count including sum per category and total.",
            operationId = "asset count",
            path = "/stats/asset/count",
            versions = {"v1.3", "v1.4"},
            methods = HttpMethod.GET,
            tags = {"Stats"},
            responses = {
                @OpenApiResponse(
                    status = "200",
                    content = {@OpenApiContent(from = ReturnModel.class)}
                )
            }
        ),
        @OpenApi(
            summary = "Get asset statistics by category and file extension sizes in bytes.",
            description = "Get asset statistics by category and file extension in sizes including sum per category and total.",
            operationId = "asset size",
            path = "/stats/asset/size",
            versions = {"v1.3", "v1.4"},
            methods = HttpMethod.GET,
            tags = {"Stats"},
            responses = {
                @OpenApiResponse(
                    status = "200",
                    content = {@OpenApiContent(from = ReturnModel.class)}
                )
            }
        )
    })
    public static void routes() {
        LOGGER.info("Loading StatisticsController.");

        // Every stats endpoint requires Role.ADMIN_PLUS, including the two read-only asset
        // reports.
        ApiBuilder.path("api/{ver}/stats", () -> {
            ApiBuilder.path("artifact", () -> ApiBuilder.put(StatisticsController::putArtifact, Role.ADMIN_PLUS()));
            ApiBuilder.path("bulk", () -> ApiBuilder.put(StatisticsController::putBulk, Role.ADMIN_PLUS()));
            ApiBuilder.path("asset/count",() -> ApiBuilder.get(StatisticsController::getAssetCount, Role.ADMIN_PLUS()));
            ApiBuilder.path("asset/size",() -> ApiBuilder.get(StatisticsController::getAssetSize, Role.ADMIN_PLUS()));
        });
    }

    public static void putArtifact(Context ctx) throws HSElasticException, IOException {

        // The request body becomes a StatsModel here; if ValidateParams throws, getIndex is never
        // called and nothing is written.
        StatsModel stats = ValidateParams.getStatsModel(ctx);

        // safeIndex writes the single model into the month's index, and ReturnModel.ok() is sent
        // only when it returns without throwing.
        getIndex().safeIndex(stats);
        ctx.json(ReturnModel.ok());
    }

    public static void putBulk(Context ctx) throws HSElasticException, IOException {

        StatsModel[] stats = ValidateParams.getStatsModelArray(ctx);

        StatisticsIndex index = getIndex();
        // Arrays.asList gives a fixed-size list view over the parsed array, which goes in one bulk
        // call to the same monthly index that single writes use.
        index.safeBulkIndex(Arrays.asList(stats));

        ctx.json(ReturnModel.ok());
    }

    /**
     * The index name is the configured index plus "-stats-" plus the current year and month. For
     * example, a configured index "search" gives "search-stats-" followed by a four-digit year, a
     * dash and a two-digit month, so each calendar month gets its own index.
     */
    private static StatisticsIndex getIndex() throws IOException, HSElasticException {
        String base = ServiceConfiguration.getIndex() + "-stats";
        // SimpleDateFormat uses the JVM default time zone, so the month boundary, and with it the
        // switch to a new index, follows the server's local clock.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
        String date = format.format(new Date());
        String name = base + "-" + date;
        // The cached instance is reused only when it targets exactly this month's name; after a
        // month change a new StatisticsIndex is built and stored for the new name.
        if (index != null && name.equals(index.getIndex()))
            return index;
        index = new StatisticsIndex(name);
        return index;
    }

    /**
     * Builds {total, sums, categories} from a FileTypeStats source, where categories maps each
     * Category to {sum, types} in Category.values() order. Extensions listed under some category
     * go into processed, so getOthers returns only the leftovers, which are filed under UNKNOWN.
     * Example: two categories with sums 10 and 5 and leftovers {a: 2, b: 1} give an UNKNOWN sum of
     * 3 and sums of 18. total comes straight from getTotal and is reported beside sums rather than
     * derived from it.
     */
    private static Map<String, Object> getMap(FileTypeStats typeStats) {

        Set<String> processed = new HashSet<>();

        Map<Category, Object> categories = new LinkedHashMap<>();

        long sums = 0;
        for (Category c : Category.values()) {
            Map<String, Object> data = new HashMap<>();
            long sum = typeStats.getCategoryCount(c);
            sums += sum;
            data.put("sum", sum);
            Map<String, Long> types = typeStats.getTypes(c);
            data.put("types", types);
            processed.addAll(types.keySet());
            categories.put(c, data);
        }

        Map<String, Long> others = typeStats.getOthers(processed);
        Map<String, Object> data = new HashMap<>();
        // The leftover sum is added up from the returned map itself, since extensions outside
        // every category have no per-category figure; an empty map gives 0.
        long otherTotal = others.values().stream().mapToLong(Long::longValue).sum();
        sums += otherTotal;
        data.put("sum", otherTotal);
        data.put("types", others);
        categories.put(Category.UNKNOWN, data);

        Map<String, Object> map = new HashMap<>();
        long total = typeStats.getTotal();
        map.put("total", total);
        map.put("sums", sums);
        map.put("categories", categories);

        return map;
    }

    public static void getAssetCount(Context ctx) {
        // The extension autocompleter serves as the FileTypeStats source here, so the counts are
        // the per-extension tallies it holds.
        AutoCompleter completer = AutoCompleteTerms.EXT.getCompleter();
        Map<String, Object> map = getMap(completer);
        ReturnModel.ok(map, ctx);
    }

    public static void getAssetSize(Context ctx) {
        // The response has the same shape as the count endpoint, but each number is a byte size
        // taken from fileSizeStats.
        Map<String, Object> map = getMap(fileSizeStats);
        ReturnModel.ok(map, ctx);
    }
}
