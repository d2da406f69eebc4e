/*
 * Holds startup until the Perforce server answers and accepts authentication, each checked by
 * retryForever until it completes. It then logs the license description and updates the index
 * filter to exclude depots. A failure while updating the filter is logged and startup still
 * reports ready.
 */
package com.telsalix.search.service;

import com.telsalix.search.configuration.LicenseStatus;
import com.telsalix.search.configuration.PerforceAuthStatus;
import com.telsalix.search.configuration.PerforceStatus;
import com.telsalix.search.controller.IndexFilterController;
import com.telsalix.search.model.IndexFilterModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PerforceService {
	private static final Logger LOGGER = LoggerFactory.getLogger(PerforceService.class);

	public static void waitFor() {
		PerforceService.LOGGER.info("Waiting for service: Perforce...");

		// Wait for Perforce to become available and authenticated...
		Service.retryForever(PerforceStatus::ok);
		// Runs only after the connection check has completed.
		Service.retryForever(PerforceAuthStatus::ok);

		// Check registered Perforce license...
		LicenseStatus licenseStatus = new LicenseStatus();
		PerforceService.LOGGER.info("License: " + licenseStatus.getDescription());

		// Update exclusions with any new depots...
		try {
			PerforceService.LOGGER.info("Checking for new depots and updating filters.");

			IndexFilterModel indexFilter = IndexFilterController.getIndexFilter();
			indexFilter.excludeDepots();
			IndexFilterController.saveIndexFilter(indexFilter);
		} catch (Exception e) {
			// Swallowed so that the service continues and still logs READY.
			PerforceService.LOGGER.error("Error setting index filter", e);
		}

		PerforceService.LOGGER.info("Perforce: READY");
	}
}
