/*
 * Verifies the service's external URL by pinging it over the index user's connection.
 */
package com.telsalix.search.configuration;

import com.telsalix.search.model.StatusModel;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.ConnectionSession;
import com.telsalix.search.perforce.connection.P4JavaHelper;

public class ExternalUrlStatus extends ServiceStatus {

	public ExternalUrlStatus() {
		super("url-status", "Helix Search External Url");
		// Starts as FAIL, so any path that does not reach a 200 response leaves a failing status.
		status = STATUS.FAIL;
		description = "Url not tested.";
		try (CloseableConnection admin = ConnectionSession.getIndexConnection()) {
			StatusModel statusModel = P4JavaHelper.ping(admin);
			if (statusModel.getCode() == 200) {
				status = STATUS.SUCCESS;
				description = "External url verified.";
			} else {
				description = statusModel.getMessage();
			}
		} catch (Exception exc) {
			status = STATUS.FAIL;
			description = exc.getLocalizedMessage();
		}
	}

}
