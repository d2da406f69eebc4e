/*
 * Builds the render service status entry from the RenderFactory's own status and description, then
 * narrows it with extra checks. A local render service with no registered workers, or any
 * exception while consulting the factory, gives FAIL with an early return. Otherwise, missing 3D
 * model support downgrades the result to WARNING. Each downgrade appends a reason to the
 * description, except the exception case, which replaces it with the exception's message.
 */
package com.telsalix.search.configuration;

import com.telsalix.p4java.admin.ServerConfigurationValue;
import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.search.controller.RenderController;
import com.telsalix.search.model.service.RenderFactory;
import com.telsalix.search.model.service.local.LocalRenderService;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.ConnectionSession;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Get the status of the render service.
 */
public class RenderServiceStatus extends ServiceStatus {

    private static final Logger LOGGER
        = LoggerFactory.getLogger(RenderServiceStatus.class);

    public RenderServiceStatus() {
        super("render-status", "Render Service Status");

        status = STATUS.WARNING;
        description = "Not configured.";

        // determine current rendering service and status information
        try {
            RenderFactory renderFactory = new RenderFactory();
            description = renderFactory.description();
            status = renderFactory.status();
            if (renderFactory.get() instanceof LocalRenderService) {
                if (!RenderController.hasWorkers()) {
                    status = STATUS.FAIL;
                    description = description + ". No workers registered.";
                    // Returning here skips the model-support check, so this FAIL is never
                    // overwritten by the later WARNING.
                    return;
                }
            }
        } catch (Exception e) {
            status = STATUS.FAIL;
            description = e.getLocalizedMessage();
            return;
        }
        // model support and bigtraits must be enabled to render 3d models
        if (!hasModelSupport()) {
            // This replaces whatever status the factory reported, including SUCCESS.
            status = STATUS.WARNING;
            description = description + ". 3D model or BigTraits not enabled.";
        }
    }

    /**
     * Does the server have 3D model support enabled.
     * @return true or false
     */
    public static boolean hasModelSupport() {
        // ensure that the service has rendering 3D models enabled
        if (!"GLB".equalsIgnoreCase(ServiceConfiguration.get3dModel())) {
            LOGGER.warn("3D model not enabled.");
            return false;
        }
        // check for bigtraits enabled
        try (CloseableConnection admin
                 = ConnectionSession.getIndexConnection()) {
            // BigTraits counts as enabled only when trait.storagedepot.min comes back with a
            // non-empty value; an empty list or empty value falls through to false.
            List<ServerConfigurationValue> list =
                    admin.showServerConfiguration(null,
                            "trait.storagedepot.min");
            if (list.size() > 0 && !StringUtils.isEmpty(
                    list.get(0).getValue())) {
                return true;
            }
            LOGGER.error("BigTraits not enabled.");
        } catch (P4JavaException e) {
            // A P4JavaException is only logged and falls through to false; try-with-resources
            // closes the index connection on each path.
            LOGGER.error(e.getLocalizedMessage());
        }
        return false;
    }
}
