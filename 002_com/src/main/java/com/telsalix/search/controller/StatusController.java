package com.telsalix.search.controller;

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
import com.telsalix.search.configuration.RenderServiceStatus;
import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.configuration.ServiceStatus;
import com.telsalix.search.configuration.SpeechStatus;
import com.telsalix.search.configuration.TesseractStatus;
import com.telsalix.search.model.InfoModel;
import com.telsalix.search.model.ReturnModel;
import com.telsalix.search.model.UsageModel;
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
import io.javalin.openapi.OpenApis;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Status information for the Search engine. We check:
 * 
 * Search is licensed.
 * We can connect to Perforce.
 * The Perforce service account can authenticate.
 * The Perforce index account can authenticate.
 * The elastic engine is up.
 * The elastic filter plugin is working.
 * Server has auto-detect images enabled.
 * Server can do OCR.
 * Server can do speech-to-text.
 * Server has Tesseract installed for OCR.
 * External URL.
 * Render service.
 * 
 * The Perforce connection, service/index authentication and elastic hosts are required;
 * the rest are optional.
 */
public class StatusController {
    private static final Logger LOGGER = LoggerFactory.getLogger(StatusController.class);

    @OpenApis({
        @OpenApi(
            summary = "Get status of the Helix Search service",
            description = "Gets status of the Helix Search service. <br/>"
                    + "Returns the status of services such as Helix Server, Elasticsearch hosts, Elasticsearch plugin "
                    + "and the Extensions.<br/>"
                    + "This API endpoint supports X-Auth-Token and bearer authentication. "
                    + "When used without authentication, the extension status is not returned.",
            operationId = "status",
            tags = { "Status" },
            path = "/status",
            methods = HttpMethod.GET,
            versions = {"v1", "v1.1", "v1.2", "v1.3", "v1.4"},
            security = { @OpenApiSecurity(name = "BasicAuth"), @OpenApiSecurity(name = "BearerAuth") },
            responses = {
                @OpenApiResponse(status = "200", 
                    content = @OpenApiContent(from = ServiceStatus.class),
                    description = "For example:<br/>"
                            + "<pre>{<br/>"
                            + "  \"status\": {<br/>"
                            + "    \"code\": 200,<br/>"
                            + "    \"message\": \"OK\"<br/>"
                            + "  },<br/>"
                            + "  \"data\": [<br/>"
                            + "    {<br/>"
                            + "      \"name\": \"license\",<br/>"
                            + "      \"title\": \"Helix Core Search license\",<br/>"
                            + "      \"status\": \"SUCCESS\"<br/>"
                            + "    },<br/>"
                            + "    {<br/>"
                            + "      \"name\": \"p4-status\",<br/>"
                            + "      \"title\": \"Helix Core server connection\",<br/>"
                            + "      \"status\": \"SUCCESS\",<br/>"
                            + "      \"description\": \"P4PORT: localhost:4000\"<br/>"
                            + "    },<br/>"
                            + "    {<br/>"
                            + "      \"name\": \"p4-auth\",<br/>"
                            + "      \"title\": \"Helix Core Service authentication\",<br/>"
                            + "      \"status\": \"SUCCESS\",<br/>"
                            + "      \"description\": \"P4USER: super\"<br/>"
                            + "    },<br/>"
                            + "    {<br/>"
                            + "      \"name\": \"p4-index\",<br/>"
                            + "      \"title\": \"Helix Core Index authentication\",<br/>"
                            + "      \"status\": \"SUCCESS\",<br/>"
                            + "      \"description\": \"P4USER: super\"<br/>"
                            + "    },<br/>"
                            + "    {<br/>"
                            + "      \"name\": \"es-status\",<br/>"
                            + "      \"title\": \"Elasticsearch Hosts\",<br/>"
                            + "      \"status\": \"SUCCESS\",<br/>"
                            + "      \"description\": \"Hosts: http://localhost:9200\"<br/>"
                            + "    },<br/>"
                            + "    {<br/>"
                            + "      \"name\": \"es-plugin\",<br/>"
                            + "      \"title\": \"Elasticsearch Protect plugin\",<br/>"
                            + "      \"status\": \"SUCCESS\",<br/>"
                            + "      \"description\": \"Plugin: p4search-filter(enabled)\"<br/>"
                            + "    },<br/>"
                            + "    {<br/>"
                            + "      \"name\": \"auto-detect\",<br/>"
                            + "      \"title\": \"Image detection service\",<br/>"
                            + "      \"status\": \"WARNING\",<br/>"
                            + "      \"description\": \"Disabled\"<br/>"
                            + "    },<br/>"
                            + "    {<br/>"
                            + "      \"name\": \"OCR\",<br/>"
                            + "      \"title\": \"Optical Character Recognition service\",<br/>"
                            + "      \"status\": \"WARNING\",<br/>"
                            + "      \"description\": \"Disabled\"<br/>"
                            + "    },<br/>"
                            + "    {<br/>"
                            + "      \"name\": \"tess-status\",<br/>"
                            + "      \"title\": \"Tesseract\",<br/>"
                            + "      \"status\": \"SUCCESS\",<br/>"
                            + "      \"description\": \"Tesseract installed and enabled\"<br/>"
                            + "    }<br/>"
                            + "  ]<br/>"
                            + "}</pre>"
                        ),
                @OpenApiResponse(status = "503", 
                    content = @OpenApiContent(from = ServiceStatus.class),
                    description = "For example:<br/>"
                            + "<pre>{<br/>"
                            + "  \"status\": {<br/>"
                            + "    \"code\": 503,<br/>"
                            + "    \"message\": \"Service Unavailable\"<br/>"
                            + "  },<br/>"
                            + "  \"data\": [<br/>"
                            + "    {<br/>"
                            + "      \"name\": \"license\",<br/>"
                            + "      \"title\": \"Helix Core Search license\",<br/>"
                            + "      \"status\": \"FAIL\"<br/>"
                            + "    },<br/>"
                            + "    {<br/>"
                            + "      \"name\": \"p4-status\",<br/>"
                            + "      \"title\": \"Helix Core server connection\",<br/>"
                            + "      \"status\": \"FAIL\",<br/>"
                            + "      \"description\": \"P4PORT: ssl:test-p4search:1666\"<br/>"
                            + "    },<br/>"
                            + "    {<br/>"
                            + "      \"name\": \"p4-auth\",<br/>"
                            + "      \"title\": \"Helix Core Service authentication\",<br/>"
                            + "      \"status\": \"FAIL\",<br/>"
                            + "      \"description\": \"P4USER: p4search\"<br/>"
                            + "    },<br/>"
                            + "     ...... <br/>"
                            + "  ]<br/>"
                            + "}</pre>"
                        )
            }
        ),
        @OpenApi(
            summary = "Get the time Helix Core Server was last indexed",
            description = "Gets the time Helix Core Server was last indexed.",
            operationId = "lastindexed",
            tags = { "Status" },
            path = "/status/lastindexed",
            methods = HttpMethod.GET,
            versions = {"v1.2", "v1.3", "v1.4"},
            responses = {
                @OpenApiResponse(status = "200", content = @OpenApiContent(from = ReturnModel.class),
                    description = "Date time of last index.") }
        ),
        @OpenApi(
            summary = "Get current version of Helix Search service",
            description = "Gets the current build version of the Helix Search service.",
            operationId = "build",
            tags = { "Build" },
            path = "/build",
            methods = HttpMethod.GET,
            versions = {"v1.2", "v1.3", "v1.4"},
            responses = {
                @OpenApiResponse(status = "200", content = @OpenApiContent(from = ReturnModel.class),
                    description = "Current build version of the Helix Search service. For example:<br/>"
                            + "<pre>{<br/>"
                            + "  \"status\": {<br/>"
                            + "    \"code\": 200,<br/>"
                            + "    \"message\": \"OK\"<br/>"
                            + "  },<br/>"
                            + "  \"data\": \"0.0.2416676\"<br/>"
                            + "}</pre>"
                ) }
        ),
        @OpenApi(
            summary = "HelixSearch service information",
            description = "HelixSearch service information",
            operationId = "info",
            tags = { "Info" },
            path = "/info",
            methods = HttpMethod.GET,
            versions = {"v1.3", "v1.4"},
            responses = {
                @OpenApiResponse(status = "200", content = @OpenApiContent(from = ReturnModel.class),
                    description = "Info report in JSON.") }
        ),
        @OpenApi(
            summary = "HelixSearch usage information",
            description = "HelixSearch usage information",
            operationId = "usage",
            tags = { "Usage" },
            path = "/usage",
            methods = HttpMethod.GET,
            versions = {"v1.3", "v1.4"},
            responses = {
                @OpenApiResponse(status = "200", content = @OpenApiContent(from = ReturnModel.class),
                    description = "Usage report in JSON.") }
        )
    })
    public static void routes() {
        LOGGER.info("Loading StatusController.");
        ApiBuilder.path("api/{ver}/status", () -> {
            ApiBuilder.get(StatusController::status, Role.ALL());
            ApiBuilder.path("time", () -> {
                ApiBuilder.get(StatusController::time, Role.ALL());
            });
            ApiBuilder.path("lastindexed", () -> {
                ApiBuilder.get(StatusController::lastIndexed, Role.ALL());
            });
        });
        ApiBuilder.path("api/{ver}/build", () -> {
            ApiBuilder.get(StatusController::build, Role.ALL());
        });
        ApiBuilder.path("api/{ver}/info", () -> {
            ApiBuilder.get(StatusController::info, Role.ADMIN_PLUS());
        });
        ApiBuilder.path("api/{ver}/usage", () -> {
            ApiBuilder.get(StatusController::usage, Role.ADMIN_PLUS());
        });
    }

    // ************************************************************************
    // ** Public Static API.
    // ************************************************************************

    /**
     * Get Info
     * 
     * Get the HelixSearch system information. Call to gather information for diagnostics.
     * 
     * @param ctx web context - all routes have this to deal with query parms, body, and return.
     */
    public static void info(Context ctx) {
        // Return the info report.
        ReturnModel.ok(new InfoModel(), ctx);
    }
    
    /**
     * Get Usage
     * 
     * Get the HelixSearch system usage information. Call to gather information for diagnostics.
     * 
     * @param ctx web context - all routes have this to deal with query parms, body, and return.
     */
    public static void usage(Context ctx) {
        // Return the usage report.
        ReturnModel.ok(new UsageModel(), ctx);
    }
    
    /**
     * Status
     * 
     * Check the status of our server. Requires no authentication.
     * 
     * @param ctx web context - all routes have this to deal with query parms, body, and return.
     */
    public static void status(Context ctx) {
        // First, collect the status of all the services.
        List<ServiceStatus> list = fetchStatus();
        list.addAll(enhancedStatus(ctx));
        if (isOK()) {
            ReturnModel.ok(list, ctx);
        } else {
            ReturnModel wrapped = ReturnModel.badConfig(list, ctx);
            ctx.result(wrapped.toJson());
        }
    }
    
    /**
     * Build version
     * 
     * Returns the build version of the service; no authentication required.
     * 
     * @param ctx web context - all routes have this to deal with query parms, body, and return.
     */
    public static void build(Context ctx) {
        String ver = ServiceConfiguration.getBuildVersion();
        ReturnModel.ok(ver, ctx);
    }
    
    /**
     * Date time
     * 
     * A very simple call to the server with no authentication required to make
     * sure server is up and running.
     * 
     * @param ctx web context - all routes have this to deal with query parms, body, and return.
     */
    public static void time(Context ctx) {
        long date = new Date().getTime();
        ReturnModel.ok(date, ctx);
    }
    
    /**
     * Last indexed date
     * 
     * Returns the last time the Helix Core server was indexed.
     * 
     * @param ctx web context - all routes have this to deal with query parms, body, and return.
     */
    public static void lastIndexed(Context ctx) {
        String date = ServiceConfiguration.getLastIndexed();
        ReturnModel.ok(date, ctx);
    }
    
    // ************************************************************************
    // ** Private Static API.
    // ************************************************************************

    /**
     * Status common in the service.
     * 
     * @return list of service statuses.
     */
    private static List<ServiceStatus> fetchStatus() {
        // Collect the service statuses.
        List<ServiceStatus> status = new ArrayList<ServiceStatus>();
        status.add(new LicenseStatus());
        status.add(new PerforceStatus());
        status.add(new PerforceAuthStatus());
        status.add(new IndexUserStatus());
        status.add(new ElasticStatus());
        status.add(new ElasticPluginStatus());
        status.add(new AutoDetectStatus());
        status.add(new OcrStatus());
        status.add(new SpeechStatus());
        status.add(new TesseractStatus());
        status.add(new ExternalUrlStatus());
        status.add(new RenderServiceStatus());
        return status;
    }

    /**
     * Status that requires admin/super access.
     * 
     * @param ctx web context.
     * @return extension statuses; empty if the caller is not admin/super or cannot connect.
     */
    private static List<ServiceStatus> enhancedStatus(Context ctx) {
        // Collect the extension statuses.
        List<ServiceStatus> status = new ArrayList<ServiceStatus>();
        try (CloseableConnection p4 = ConnectionSession.getConnection(ctx)) {
            Role role = ConnectionSession.checkAuthRole(p4);
            if (role == Role.ADMIN || role == Role.SUPER) {
                status.add(new ExtensionStatus(p4, "asset-ext", "Helix Core Asset (extension)", "helix-core-search-asset"));
                status.add(new ExtensionStatus(p4, "index-ext", "Helix Core Indexer (extension)", "helix-core-search-indexer"));
                status.add(new ExtensionStatus(p4, "obliterate-ext", "Helix Core Obliterate (extension)", "helix-core-search-obliterate"));
                status.add(new ExtensionStatus(p4, "ping-ext", "Helix Core Ping (extension)", "helix-core-search-ping"));
            }
        } catch (Exception e) {
            return status;
        };

        return status;
    }

    /**
     * This rerun the status check and confirms all the required services are OK.
     * @return true if no required service failed.
     */
    public static boolean isOK() {
        // Define the status.
        List<ServiceStatus> list = fetchStatus();
        for (ServiceStatus service : list) {
            switch(service.getName()) {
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
            if (service.getStatus() == ServiceStatus.STATUS.FAIL) {
                LOGGER.warn("Optional service: " + service.getTitle() + ": " + service.getDescription());
            }
        }
        return true;
    }
}
