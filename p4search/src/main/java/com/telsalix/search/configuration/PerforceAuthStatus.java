/*
 * Checks that the service user can log in by opening and closing a local session connection. On
 * failure, the description is replaced by the exception message.
 */
package com.telsalix.search.configuration;

import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.ConnectionSession;

public class PerforceAuthStatus extends ServiceStatus {
	
	public PerforceAuthStatus() {
		super("p4-auth", "Helix Core Service authentication");
		description = getDescription();
		try (final CloseableConnection p4 = ConnectionSession.getLocalConnection()) {
			status = STATUS.SUCCESS;
		} catch (Exception e) {
			status = STATUS.FAIL;
			description = e.getLocalizedMessage();
		}
	}

	/**
	 * Builds a new instance, so each call opens a fresh connection.
	 */
	public static boolean ok() {
		PerforceAuthStatus service = new PerforceAuthStatus();
		return (service.status == STATUS.SUCCESS);
	}

	@Override
	public String getDescription() {
		return "P4USER: " + ServiceConfiguration.getServiceUser();
	}
}
