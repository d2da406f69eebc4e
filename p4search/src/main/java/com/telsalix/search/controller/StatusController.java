/*
 * Serves the service's health and metadata endpoints: a composite status report, server time,
 * last-indexed time, build version, a readiness probe, and admin-only info and usage reports.
 * status builds a fixed list of checks with fetchStatus. It adds P4 extension checks from
 * enhancedStatus for admin-level callers and strips descriptions for everyone else, then chooses
 * the response through isOK. isOK builds its own fresh list from fetchStatus, fails only on four
 * required checks, and logs warnings for any other FAIL. ready polls Main.isReady once a second,
 * up to the waitFor parameter, before answering or throwing.
 */
package com.telsalix.search.controller;

import com.telsalix.search.Main;
import com.telsalix.search.configuration.AutoDetectStatus;
import com.telsalix.search.configuration.ElasticPluginStatus;
import com.telsalix.search.configuration.ElasticStatus;
import com.telsalix.search.configuration.ExtensionStatus;
import com.telsalix.search.configuration.ExternalUrlStatus;
import com.telsalix.search.configuration.IndexUserStatus;
import com.telsalix.search.configuration.LicenseStatus;
import com.telsalix.search.configuration.OcrStatus;
import com.telsalix.search.configuration.PerforceAuthStatus;
import com.telsalix.search.configuration.PerforceStatus;
import com.telsalix.search.configuration.ReadyStatus;
import com.telsalix.search.configuration.RenderServiceStatus;
import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.configuration.ServiceStatus;
import com.telsalix.search.configuration.SpeechStatus;
import com.telsalix.search.configuration.TesseractStatus;
import com.telsalix.search.exception.HSResourceException;
import com.telsalix.search.model.InfoModel;
import com.telsalix.search.model.ReturnModel;
import com.telsalix.search.model.UsageModel;
import com.telsalix.search.model.ValidateParams;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.ConnectionSession;
import com.telsalix.search.security.Authorisation;
import com.telsalix.search.security.Role;

import io.javalin.apibuilder.ApiBuilder;
import io.javalin.http.Context;
import io.javalin.openapi.HttpMethod;
import io.javalin.openapi.OpenApi;
import io.javalin.openapi.OpenApiContent;
import io.javalin.openapi.OpenApiResponse;
import io.javalin.openapi.OpenApiSecurity;
import io.javalin.openapi.OpenApis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatusController {
    private static final Logger LOGGER = LoggerFactory.getLogger(StatusController.class);

    /**
     * These annotations only describe the endpoints for the OpenAPI document; paths, handlers and
     * role requirements come from the registrations in routes.
     */
    @OpenApis({
        @OpenApi(
            summary = "Get status of the P4 Search service",
            description = "Gets status of the P4 Search service. <br/>" +
                "Returns the status of services such as P4 Server, Elasticsearch hosts, Elasticsearch plugin and the Extensions.<br/>" +
                "This API endpoint supports X-Auth-Token and bearer authentication. When used without authentication, the extension status is not returned.",
            operationId = "status",
            path = "/status",
            security = {@OpenApiSecurity(name = "BasicAuth"), @OpenApiSecurity(name = "BearerAuth")},
            versions = {"v1", "v1.1", "v1.2", "v1.3", "v1.4"},
            methods = HttpMethod.GET,
            tags = {"Status"},
            responses = {
                @OpenApiResponse (
                    status = "200",
                    content = {@OpenApiContent(from = ServiceStatus.class)},
                    description = "For example:<br/>" +
                        "<pre>" +
                        "{<br/>" +
                        "  \"status\": {<br/>" +
                        "    \"code\": 200,<br/>" +
                        "    \"message\": \"OK\"<br/>" +
                        "  },<br/>" +
                        "  \"data\": [<br/>" +
                        "    {<br/>" +
                        "      \"name\": \"license\",<br/>" +
                        "      \"title\": \"P4 Search license\",<br/>" +
                        "      \"status\": \"SUCCESS\"<br/>" +
                        "    },<br/>" +
                        "    {<br/>" +
                        "      \"name\": \"p4-status\",<br/>" +
                        "      \"title\": \"P4 Server connection\",<br/>" +
                        "      \"status\": \"SUCCESS\",<br/>" +
                        "      \"description\": \"P4PORT: localhost:4000\"<br/>" +
                        "    },<br/>" +
                        "    {<br/>" +
                        "      \"name\": \"p4-auth\",<br/>" +
                        "      \"title\": \"P4 service authentication\",<br/>" +
                        "      \"status\": \"SUCCESS\",<br/>" +
                        "      \"description\": \"P4USER: super\"<br/>" +
                        "    },<br/>" +
                        "    {<br/>" +
                        "      \"name\": \"p4-index\",<br/>" +
                        "      \"title\": \"P4 index authentication\",<br/>" +
                        "      \"status\": \"SUCCESS\",<br/>" +
                        "      \"description\": \"P4USER: super\"<br/>" +
                        "    },<br/>" +
                        "    {<br/>" +
                        "      \"name\": \"es-status\",<br/>" +
                        "      \"title\": \"Elasticsearch Hosts\",<br/>" +
                        "      \"status\": \"SUCCESS\",<br/>" +
                        "      \"description\": \"Hosts: http://localhost:9200\"<br/>" +
                        "    },<br/>" +
                        "    {<br/>" +
                        "      \"name\": \"es-plugin\",<br/>" +
                        "      \"title\": \"Elasticsearch Protect plugin\",<br/>" +
                        "      \"status\": \"SUCCESS\",<br/>" +
                        "      \"description\": \"Plugin: p4search-filter(enabled)\"<br/>" +
                        "    },<br/>" +
                        "    {<br/>" +
                        "      \"name\": \"auto-detect\",<br/>" +
                        "      \"title\": \"Image detection service\",<br/>" +
                        "      \"status\": \"WARNING\",<br/>" +
                        "      \"description\": \"Disabled\"<br/>" +
                        "    },<br/>" +
                        "    {<br/>" +
                        "      \"name\": \"OCR\",<br/>" +
                        "      \"title\": \"Optical Character Recognition service\",<br/>" +
                        "      \"status\": \"WARNING\",<br/>" +
                        "      \"description\": \"Disabled\"<br/>" +
                        "    },<br/>" +
                        "    {<br/>" +
                        "      \"name\": \"tess-status\",<br/>" +
                        "      \"title\": \"Tesseract\",<br/>" +
                        "      \"status\": \"SUCCESS\",<br/>" +
                        "      \"description\": \"Tesseract installed and enabled\"<br/>" +
                        "    }<br/>" +
                        "  ]<br/>" +
                        "}" +
                        "</pre>"
                ),
                @OpenApiResponse (
                    status = "503",
                    content = {@OpenApiContent(from = ServiceStatus.class)},
                    description = "For example:<br/>" +
                        "<pre>" +
                        "{<br/>" +
                        "  \"status\": {<br/>" +
                        "    \"code\": 503,<br/>" +
                        "    \"message\": \"Service Unavailable\"<br/>" +
                        "  },<br/>" +
                        "  \"data\": [<br/>" +
                        "    {<br/>" +
                        "      \"name\": \"license\",<br/>" +
                        "      \"title\": \"P4 Search license\",<br/>" +
                        "      \"status\": \"FAIL\"<br/>" +
                        "    },<br/>" +
                        "    {<br/>" +
                        "      \"name\": \"p4-status\",<br/>" +
                        "      \"title\": \"P4 Server connection\",<br/>" +
                        "      \"status\": \"FAIL\",<br/>" +
                        "      \"description\": \"P4PORT: ssl:test-p4search:1666\"<br/>" +
                        "    },<br/>" +
                        "    {<br/>" +
                        "      \"name\": \"p4-auth\",<br/>" +
                        "      \"title\": \"P4 service authentication\",<br/>" +
                        "      \"status\": \"FAIL\",<br/>" +
                        "      \"description\": \"P4USER: p4search\"<br/>" +
                        "    },<br/>" +
                        "     ...... <br/>" +
                        "  ]<br/>" +
                        "}" +
                        "</pre>"
                )
            }
        ),
        @OpenApi(
            summary = "Get the time P4 Server was last indexed",
            description = "Gets the time P4 Server was last indexed.",
            operationId = "lastindexed",
            path = "/status/lastindexed",
            versions = {"v1.2", "v1.3", "v1.4"},
            methods = HttpMethod.GET,
            tags = {"Status"},
            responses = {
                @OpenApiResponse (
                    status = "200",
                    content = {@OpenApiContent(from = ReturnModel.class)},
                    description = "Date time of last index."
                )
            }
        ),
        @OpenApi(
            summary = "Get current version of P4 Search service",
            description = "Gets the current build version of the P4 Search service.",
            operationId = "build",
            path = "/build",
            versions = {"v1.2", "v1.3", "v1.4"},
            methods = HttpMethod.GET,
            tags = {"Build"},
            responses = {
                @OpenApiResponse (
                    status = "200",
                    content = {@OpenApiContent(from = ReturnModel.class)},
                    description = "Current build version of the P4 Search service. For example:<br/>" +
                        "<pre>" +
                        "{<br/>" +
                        "  \"status\": {<br/>" +
                        "    \"code\": 200,<br/>" +
                        "    \"message\": \"OK\"<br/>" +
                        "  },<br/>" +
                        "  \"data\": \"0.0.2416676\"<br/>" +
                        "}" +
                        "</pre>"
                )
            }
        ),
        @OpenApi(
            summary = "Get P4 Search ready state.",
            description = "Get P4 Search ready state, will block if `?waitFor=(seconds)` is specified.",
            operationId = "ready",
            path = "/ready",
            versions = {"v1", "v1.1", "v1.2", "v1.3", "v1.4"},
            methods = HttpMethod.GET,
            tags = {"Status"},
            responses = {
                @OpenApiResponse (
                    status = "200",
                    content = {@OpenApiContent(from = ReturnModel.class)},
                    description = "P4Search is ready."
                ),
                @OpenApiResponse (
                    status = "503",
                    content = {@OpenApiContent(from = ReturnModel.class)},
                    description = "P4Search is not ready."
                )
            }
        ),
        @OpenApi(
            summary = "P4 Search service information",
            description = "P4 Search service information",
            operationId = "info",
            path = "/info",
            versions = {"v1.3", "v1.4"},
            methods = HttpMethod.GET,
            tags = {"Info"},
            responses = {
                @OpenApiResponse (
                    status = "200",
                    content = {@OpenApiContent(from = ReturnModel.class)},
                    description = "Info report in JSON."
                )
            }
        ),
        @OpenApi(
            summary = "P4 Search usage information",
            description = "P4 Search usage information",
            operationId = "usage",
            path = "/usage",
            versions = {"v1.3", "v1.4"},
            methods = HttpMethod.GET,
            tags = {"Usage"},
            responses = {
                @OpenApiResponse (
                    status = "200",
                    content = {@OpenApiContent(from = ReturnModel.class)},
                    description = "Usage report in JSON."
                )
            }
        )
    })
    public static void routes() {
        LOGGER.info("Loading StatusController.");

        // status, time and lastindexed share the api/{ver}/status prefix, and the bare prefix maps
        // to status itself. Role.ALL lets any caller reach them, which is why status decides by
        // role how much detail to return.
        ApiBuilder.path("api/{ver}/status", () -> {
            ApiBuilder.get(StatusController::status, Role.ALL());
            ApiBuilder.path("time",() -> ApiBuilder.get(StatusController::time, Role.ALL()));
            ApiBuilder.path("lastindexed",() -> ApiBuilder.get(StatusController::lastIndexed, Role.ALL()));
        });

        ApiBuilder.path("api/{ver}/build", () -> ApiBuilder.get(StatusController::build, Role.ALL()));
        ApiBuilder.path("api/{ver}/ready", () -> ApiBuilder.get(StatusController::ready, Role.ALL()));
        // info and usage are the only endpoints in this class limited to Role.ADMIN_PLUS.
        ApiBuilder.path("api/{ver}/info", () -> ApiBuilder.get(StatusController::info, Role.ADMIN_PLUS()));
        ApiBuilder.path("api/{ver}/usage", () -> ApiBuilder.get(StatusController::usage, Role.ADMIN_PLUS()));
    }

    /**
     * A new InfoModel is built for every request; this class caches nothing between calls.
     */
    public static void info(Context ctx) {
        ReturnModel.ok(new InfoModel(), ctx);
    }

    public static void usage(Context ctx) {
        ReturnModel.ok(new UsageModel(), ctx);
    }

    /**
     * The configured build version string is returned unchanged as the response data.
     */
    public static void build(Context ctx) {
        String ver = ServiceConfiguration.getBuildVersion();
        ReturnModel.ok(ver, ctx);
    }

    /**
     * Blocking readiness probe that treats waitFor as a number of seconds. The loop sleeps one
     * second per pass while the service is not ready, so waitFor=3 gives at most three sleeps
     * before the final check, holding the handling thread for about three seconds. A zero or
     * negative value skips the loop and answers at once.
     */
    public static void ready(Context ctx) throws InterruptedException, HSResourceException {
        int wait =  ValidateParams.getWaitFor(ctx);
        // Readiness is checked before each sleep, so a service that becomes ready mid-wait is
        // noticed within about one second.
        while (wait > 0 && !Main.isReady()) {
            wait--;
            Thread.sleep(1000);
        }
        // Readiness is checked again because the loop also ends when the wait runs out, and it may
        // have turned ready during the last sleep. If it is still not ready, an
        // HSResourceException ends the request instead of the ok reply.
        if (Main.isReady())
            ReturnModel.ok(ctx);
        else
            throw new HSResourceException("Wait timeout, P4Search is not ready.");
    }

    /**
     * Composite status report. Every caller gets the same base checks. Admin-level roles also get
     * the extension checks with descriptions intact, while other roles get entries whose
     * description is set to null. The overall outcome comes from isOK, which evaluates a separate
     * list rather than the one returned.
     */
    public static void status(Context ctx) {

        List<ServiceStatus> list = fetchStatus();

        // The caller's role is compared against the ADMIN_PLUS set, and any role outside that set
        // takes the else branch.
        Role role = Authorisation.getUserRole(ctx);
        if (Arrays.asList(Role.ADMIN_PLUS()).contains(role)) {
            list.addAll(enhancedStatus());
        }
        else {
            // Nulling the description hides the per-check detail text from non-admin callers while
            // name, title and status stay visible.
            list.forEach(e -> e.setDescription(null));
        }

        // isOK creates and inspects fresh status objects, not the ones in list, so the extension
        // statuses added above never affect the decision.
        if (isOK())
            ReturnModel.ok(list, ctx);
        else {
            // badConfig wraps the list, and the JSON of the returned wrapper is then written
            // explicitly as the response body.
            ReturnModel wrapped = ReturnModel.badConfig(list, ctx);
            ctx.result(wrapped.toJson());
        }
    }

    /**
     * Server time in milliseconds since the Unix epoch, read at request time.
     */
    public static void time(Context ctx) {
        long date = new Date().getTime();
        ReturnModel.ok(date, ctx);
    }

    /**
     * The stored last-indexed value is passed through as a string without parsing.
     */
    public static void lastIndexed(Context ctx) {
        String date = ServiceConfiguration.getLastIndexed();
        ReturnModel.ok(date, ctx);
    }

    /**
     * Builds the base checks as new objects on every call, in a fixed order that is also the order
     * of entries in the status response. Both status and isOK call it, so each status request
     * creates this set twice.
     */
    private static List<ServiceStatus> fetchStatus() {

        List<ServiceStatus> status = new ArrayList<>();

        // P4 Search license
        status.add(new LicenseStatus());
        // P4 Server connection
        status.add(new PerforceStatus());
        // P4 Server authentication of P4 Search service
        status.add(new PerforceAuthStatus());
        // P4 Server authentication of index user
        status.add(new IndexUserStatus());
        // Elasticsearch host connection
        status.add(new ElasticStatus());
        // Elasticsearch Protect plugin
        status.add(new ElasticPluginStatus());
        // Image detection service
        status.add(new AutoDetectStatus());
        // Optical Character Recognition service
        status.add(new OcrStatus());
        // Speech recognition
        status.add(new SpeechStatus());
        // Tesseract
        status.add(new TesseractStatus());
        // External URL configuration
        status.add(new ExternalUrlStatus());
        // Render service status
        status.add(new RenderServiceStatus());
        // Ready status
        status.add(new ReadyStatus());

        return status;
    }

    /**
     * Extension checks for admin callers. All four share one index connection, which
     * try-with-resources closes before the list is returned. If opening the connection fails, the
     * result is empty and the response leaves out the extension entries. The catch also covers an
     * exception thrown by a constructor or by close.
     */
    private static List<ServiceStatus> enhancedStatus() {
        List<ServiceStatus> status = new ArrayList<>();
        try {
            try (CloseableConnection p4 = ConnectionSession.getIndexConnection()) {
                // Helix Core Search: extensions status
                status.add(new ExtensionStatus(p4, "asset-ext", "Helix Core Asset (extension)", "helix-core-search-asset"));
                status.add(new ExtensionStatus(p4, "index-ext", "Helix Core Indexer (extension)", "helix-core-search-indexer"));
                status.add(new ExtensionStatus(p4, "obliterate-ext", "Helix Core Obliterate (extension)", "helix-core-search-obliterate"));
                status.add(new ExtensionStatus(p4, "ping-ext", "Helix Core Ping (extension)", "helix-core-search-ping"));
            }
        } catch (Exception e) {
            // Return whatever extension statuses were gathered before the failure
        }
        return status;
    }

    /**
     * Overall health decision used by status. Only four names are required: a FAIL on p4-status,
     * p4-auth, p4-index or es-status logs an error and returns false at once, so entries after it
     * are neither examined nor logged. A failing check with any other name only adds a warning,
     * and the result stays true.
     */
    public static boolean isOK() {

        List<ServiceStatus> list = fetchStatus();
        for (ServiceStatus service : list) {
            // Matching is done on the getName string, so a check whose name differs from these
            // four literals is treated as optional.
            switch (service.getName()) {
                case "p4-status":
                case "p4-auth":
                case "p4-index":
                case "es-status":
                    if (service.getStatus() == ServiceStatus.STATUS.FAIL) {
                        LOGGER.error("Required status failed: " + service.getTitle() + ": " + service.getDescription());
                        return false;
                    }
                    break;
                default:
                    break;
            }

            // This is reached for required checks that did not fail and for every optional one;
            // only an optional FAIL can log here, since a required FAIL has already returned.
            if (service.getStatus() == ServiceStatus.STATUS.FAIL)
                LOGGER.warn("Optional service: " + service.getTitle() + ": " + service.getDescription());
        }

        // True means none of the four required checks reported FAIL; any other status value never
        // counts against the result.
        return true;
    }
}
