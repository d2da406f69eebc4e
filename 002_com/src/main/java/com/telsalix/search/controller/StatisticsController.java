/*
 * Registers two PUT endpoints under api/{ver}/stats that read statistics records from the request
 * body and write them to a statistics index named per month. Each handler first validates the body
 * through ValidateParams, then fetches the index through getIndex, and replies with
 * ReturnModel.ok() only if the write returns without throwing. getIndex keeps one StatisticsIndex
 * in a static field shared by every request and replaces it when the computed month name changes.
 * routes() uses ApiBuilder, so it must run inside Javalin's route setup.
 */
package com.telsalix.search.controller;

import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.elastic.StatisticsIndex;
import com.telsalix.search.exception.HSElasticException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.model.ReturnModel;
import com.telsalix.search.model.StatsModel;
import com.telsalix.search.model.ValidateParams;
import com.telsalix.search.security.Role;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatisticsController extends AbstractController {

    private static final Logger LOGGER = LoggerFactory.getLogger(StatisticsController.class);
    /**
     * Null until the first request; afterwards holds the index whose name matches the current
     * month, as checked by getIndex.
     */
    private static StatisticsIndex index;

    /**
     * Define routes
     */
    @OpenApis({
        // These annotations only describe the endpoints for the OpenAPI output; the routes that
        // actually serve requests are registered in routes().
        @OpenApi(
            summary = "Update a single artifact in Elasticsearch",
            description = "Updates a single artifact in Elasticsearch. The user must be a super or admin user.<br/>This API endpoint supports X-Auth-Token and bearer authentication",
            operationId = "statsSingle",
            path = "/stats/artifact",
            security = {@OpenApiSecurity(name = "ApiKeyAuth"), @OpenApiSecurity(name = "BearerAuth")},
            versions = {"v1", "v1.1", "v1.2", "v1.3", "v1.4"},
            methods = HttpMethod.PUT,
            requestBody = @OpenApiRequestBody(
                description = "StatsModel",
                content = @OpenApiContent(from = StatsModel.class)
            ),
            tags = "Stats",
            responses = {
                @OpenApiResponse(status = "200", content = @OpenApiContent(from = ReturnModel.class))
            }
        ),
        @OpenApi(
            summary = "Bulk update multiple artifacts in Elasticsearch",
            description = "Bulk updates multiple artifacts in Elasticsearch. The user must be a super or admin user.<br/>This API endpoint supports X-Auth-Token and bearer authentication.",
            operationId = "statsBulk",
            path = "/stats/bulk",
            security = {@OpenApiSecurity(name = "ApiKeyAuth"), @OpenApiSecurity(name = "BearerAuth")},
            versions = {"v1", "v1.1", "v1.2", "v1.3", "v1.4"},
            methods = HttpMethod.PUT,
            requestBody = @OpenApiRequestBody(
                description = "List of StatsModels",
                content = @OpenApiContent(from = StatsModel.class)
            ),
            tags = "Stats",
            responses = {
                @OpenApiResponse(status = "200", content = @OpenApiContent(from = ReturnModel.class))
            }
        )
    })

    public static void routes() {
        LOGGER.info("Loading StatisticsController.");
        ApiBuilder.path("api/{ver}/stats", () -> {
            // Each sub-path gets one PUT handler, and access to it is limited to
            // Role.ADMIN_PLUS().
            ApiBuilder.path("artifact", () -> ApiBuilder.put(StatisticsController::putArtifact, Role.ADMIN_PLUS()));
            ApiBuilder.path("bulk", () -> ApiBuilder.put(StatisticsController::putBulk, Role.ADMIN_PLUS()));
        });
    }

    private static void putArtifact(Context ctx) throws HSElasticException, IOException {
        // Body parsing and validation happen before any index access, so a rejected request never
        // creates or touches an index.
        StatsModel stats = ValidateParams.getStatsModel(ctx);
        getIndex().safeIndex(stats);
        ctx.json(ReturnModel.ok());
    }

    private static void putBulk(Context ctx) throws HSElasticException, IOException, HSRequestException {
        StatsModel[] stats = ValidateParams.getStatsModelArray(ctx);
        StatisticsIndex index = getIndex();
        // Arrays.asList wraps the parsed array as a fixed-size list view, so the whole batch goes
        // to a single bulk call.
        index.safeBulkIndex(Arrays.asList(stats));
        ctx.json(ReturnModel.ok());
    }

    private static StatisticsIndex getIndex() throws IOException, HSElasticException {
        // Monthly stats index name, reused until the month changes
        String base = ServiceConfiguration.getIndex() + "-stats";
        // No time zone is set, so the JVM default decides the month; for example, a date in March
        // of year Y formats as "Y-03", and with a configured index "idx" the name becomes
        // "idx-stats-Y-03".
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
        String date = format.format(new Date());
        String name = base + "-" + date;
        // A new index object is built on the first call, and again when the month rolls over;
        // within the same month the cached instance is returned.
        if (index == null || !name.equals(index.getIndex())) {
            index = new StatisticsIndex(name);
        }
        return index;
    }
}
