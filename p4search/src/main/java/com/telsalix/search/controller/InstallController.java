/*
 * Reports whether the four P4 Search extensions are installed and current on the P4 Server; it
 * never installs them. The GET route handler and the start-up hook waitFor both go through
 * checkExtensions. That method opens one index connection, builds one ExtensionStatus per
 * extension with it, and then closes it. The route returns the list as is, while waitFor logs each
 * entry and adds a single install hint when any entry is not SUCCESS.
 */
package com.telsalix.search.controller;

import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.search.configuration.ExtensionStatus;
import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.configuration.ServiceStatus;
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

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Checks the P4 Search server extensions installed on the P4 Server (asset, indexer, obliterate and ping).
 * </p>
 * <p>
 * No extension package ships with the service, so nothing is installed from here: missing or out-of-date
 * extensions are reported, for an administrator to install with {@code p4 extension --install <package> -y}.
 * </p>
 */
public class InstallController {

    private static final Logger LOGGER = LoggerFactory.getLogger(InstallController.class);

    /**
     * The documented path is /install, while the route registered below is api/{ver}/install, with
     * the version as a path parameter.
     */
    @OpenApi(
            summary = "Get the status of the P4 Server extensions",
            description = "Gets the install status and version of the P4 Search extensions on the P4 Server " +
                    "(asset, indexer, obliterate and ping).<br/>" +
                    "Supports X-Auth-Token authentication and bearer token authentication (admin or greater).",
            operationId = "install",
            path = "/install",
            security = {@OpenApiSecurity(name = "ApiKeyAuth"), @OpenApiSecurity(name = "BearerAuth")},
            versions = {"v1", "v1.1", "v1.2", "v1.3", "v1.4"},
            methods = HttpMethod.GET,
            tags = {"Install"},
            responses = {
                    @OpenApiResponse(status = "200", content = {@OpenApiContent(from = ServiceStatus.class)}),
                    @OpenApiResponse(status = "401", content = {@OpenApiContent(from = ReturnModel.class)})
            }
    )
    public static void routes() {
        LOGGER.info("Loading InstallController.");
        ApiBuilder.path("api/{ver}/install", () -> ApiBuilder.get(InstallController::status, Role.ADMIN_PLUS()));
    }

    /**
     * A P4JavaException from the connection or the checks is not caught here and leaves the
     * handler.
     */
    public static void status(Context ctx) throws P4JavaException {
        ReturnModel.ok(checkExtensions(), ctx);
    }

    /**
     * Called on start (after the P4 Server is ready) when extension auto-update is enabled:
     * logs each extension that is missing or out of date.
     */
    public static void waitFor() {
        // When auto-update is off, no connection to the P4 Server is opened at all.
        if (!ServiceConfiguration.getExtensionUpdate()) {
            LOGGER.info("Extension auto-update disabled; not checking the P4 Server extensions.");
            return;
        }
        LOGGER.info("Checking P4 Server extensions...");
        try {
            // Starts true; any status other than SUCCESS, WARNING included, clears it.
            boolean installed = true;
            for (ServiceStatus status : checkExtensions()) {
                if (status.getStatus() == ServiceStatus.STATUS.SUCCESS) {
                    LOGGER.info("... " + status.getTitle() + ": " + status.getDescription());
                } else {
                    LOGGER.warn("... " + status.getTitle() + ": " + status.getDescription());
                    installed = false;
                }
            }
            // The hint is logged once, after every status has been logged, not once for each
            // missing extension.
            if (!installed) {
                LOGGER.warn("No extension package ships with the service: install or update the extensions "
                        + "on the P4 Server with 'p4 extension --install <package> -y'.");
            }
        } catch (P4JavaException e) {
            // A failed check only logs a warning and is not rethrown, so start-up goes on.
            LOGGER.warn("Unable to check the P4 Server extensions: " + e.getLocalizedMessage());
        }
        // Logged after both a successful and a failed check; only the disabled case returns before
        // reaching it.
        LOGGER.info("Extensions: READY");
    }

    private static List<ServiceStatus> checkExtensions() throws P4JavaException {
        List<ServiceStatus> list = new ArrayList<>();
        // Each ExtensionStatus receives the open connection, so all four must be built inside this
        // block; try-with-resources closes the connection on leaving it, also when a constructor
        // throws.
        try (CloseableConnection p4 = ConnectionSession.getIndexConnection()) {
            list.add(new ExtensionStatus(p4, "asset-ext", "Helix Core Asset (extension)", "helix-core-search-asset"));
            list.add(new ExtensionStatus(p4, "index-ext", "Helix Core Indexer (extension)", "helix-core-search-indexer"));
            list.add(new ExtensionStatus(p4, "obliterate-ext", "Helix Core Obliterate (extension)", "helix-core-search-obliterate"));
            list.add(new ExtensionStatus(p4, "ping-ext", "Helix Core Ping (extension)", "helix-core-search-ping"));
        }
        // Without an exception the list holds four entries, in the order asset, index, obliterate,
        // ping.
        return list;
    }
}
