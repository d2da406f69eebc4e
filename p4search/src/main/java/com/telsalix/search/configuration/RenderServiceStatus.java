/*
 * Reports the render service's state from a new RenderFactory, then checks 3D model support. A
 * local render service with no registered workers fails outright, as does any exception from the
 * factory. Otherwise, missing model support sets WARNING and appends a note to the factory's
 * description.
 */
package com.telsalix.search.configuration;

import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.search.controller.RenderController;
import com.telsalix.search.model.service.RenderFactory;
import com.telsalix.search.model.service.local.LocalRenderService;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.ConnectionSession;
import com.telsalix.search.perforce.connection.P4JavaHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RenderServiceStatus extends ServiceStatus {

	private static final Logger LOGGER = LoggerFactory.getLogger(RenderServiceStatus.class);

	public RenderServiceStatus() {
		super("render-status", "Render Service Status");
		status = STATUS.WARNING;
		description = "Not configured.";
		try {
			RenderFactory renderFactory = new RenderFactory();
			description = renderFactory.description();
			status = renderFactory.status();
			// Only the local implementation needs workers registered with the render controller;
			// other implementations skip this check.
			if (renderFactory.get() instanceof LocalRenderService &&
					!RenderController.hasWorkers()) {
				status = STATUS.FAIL;
				description += ". No workers registered.";
				return;
			}
		} catch (Exception exc) {
			status = STATUS.FAIL;
			description = exc.getLocalizedMessage();
			return;
		}
		if (hasModelSupport() == false) {
			status = STATUS.WARNING;
			description += ". 3D model or BigTraits not enabled.";
		}
	}

	/**
	 * True only when the 3D model setting is "GLB" in any case and BigTraits is set on the server,
	 * which is checked over the index connection. A P4JavaException counts as false.
	 */
	public static boolean hasModelSupport() {
		if (!"GLB".equalsIgnoreCase(ServiceConfiguration.get3dModel())) {
			LOGGER.warn("3D model not enabled.");
			return false;
		}

		try (final CloseableConnection admin = ConnectionSession.getIndexConnection()) {
			if (P4JavaHelper.isBigTraitsSet(admin)) {
				return true;
			}
			LOGGER.error("BigTraits not enabled.");
		} catch (P4JavaException exc) {
			LOGGER.error(exc.getLocalizedMessage());
		}
		return false;
	}
}
