/*
 * Reports the image detection service's health from a new DetectFactory's description and status.
 * An HSRequestException while creating or querying the factory becomes FAIL with the exception's
 * message.
 */
package com.telsalix.search.configuration;

import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.model.service.DetectFactory;

public class AutoDetectStatus extends ServiceStatus {

	public AutoDetectStatus() {
		super("auto-detect", "Image detection service");
		try {
			DetectFactory detectFactory = new DetectFactory();
			description = detectFactory.description();
			status = detectFactory.status();
		} catch (HSRequestException exc) {
			description = exc.getLocalizedMessage();
			status = STATUS.FAIL;
		}
	}

	@Override
	public String getDescription() {
		return description;
	}
}
