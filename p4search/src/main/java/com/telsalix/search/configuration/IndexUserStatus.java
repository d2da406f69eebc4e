/*
 * Tests that the index user can log in. Opening and closing an index connection without an
 * exception gives SUCCESS, and anything else gives FAIL.
 */
package com.telsalix.search.configuration;

import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.ConnectionSession;

public class IndexUserStatus extends ServiceStatus {
	
	public IndexUserStatus() {
		super("p4-index", "Helix Core Index authentication");
		// The description always names the configured index user, even when the check fails.
		description = getDescription();
		try (final CloseableConnection p4 = ConnectionSession.getIndexConnection()) {
			status = STATUS.SUCCESS;
		} catch (Exception e) {
			status = STATUS.FAIL;
		}
	}
	
	@Override
	public String getDescription() {
		return "P4USER: " + ServiceConfiguration.getIndexUser();
	}
}
