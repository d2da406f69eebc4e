/*
 * Maps the application's readiness flag to SUCCESS, or to WARNING while it is not yet ready.
 */
package com.telsalix.search.configuration;

import com.telsalix.search.Main;

public class ReadyStatus extends ServiceStatus {

	public ReadyStatus() {
		super("ready", "P4Search Ready Status");
		if (Main.isReady()) {
			status = STATUS.SUCCESS;
			description = "P4Search is ready to index changes.";
		} else {
			status = STATUS.WARNING;
			description = "P4Search is not yet ready (please wait and do not restart).";
		}
	}
}
