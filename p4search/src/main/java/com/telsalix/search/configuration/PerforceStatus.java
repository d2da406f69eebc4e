/*
 * Tests the connection to the Helix Core server. The result is SUCCESS only when a newly opened
 * local connection reports itself connected, and the description always shows the configured
 * P4PORT.
 */
package com.telsalix.search.configuration;

import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.ConnectionFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PerforceStatus extends ServiceStatus {

	private static final Logger LOGGER = LoggerFactory.getLogger(PerforceStatus.class);

	
	public PerforceStatus() {
		super("p4-status", "Helix Core server connection");
		description = getDescription();
		try (final CloseableConnection p4 = ConnectionFactory.getLocalConnection()) {
			if (p4.isConnected()) {
				status = STATUS.SUCCESS;
				// If closing the connection throws after this return, the catch runs and control
				// falls through to FAIL below.
				return;
			}
		} catch (Exception exc) {
			LOGGER.error(exc.getLocalizedMessage());
		}
		status = STATUS.FAIL;
	}
	
	public static boolean ok() {
		PerforceStatus service = new PerforceStatus();
		return (service.status == STATUS.SUCCESS);
	}
	
	@Override
	public String getDescription() {
		return "P4PORT: " + ServiceConfiguration.getP4Port();
	}
}
