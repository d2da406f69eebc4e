/*
 * Reports the speech-to-text service's health from a new SpeechFactory. An HSRequestException
 * while creating or querying it becomes FAIL with its message.
 */
package com.telsalix.search.configuration;

import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.model.service.SpeechFactory;

public class SpeechStatus extends ServiceStatus {

	public SpeechStatus() {
		super("Speech", "Speech to Text service");
		try {
			SpeechFactory speechFactory = new SpeechFactory();
			description = speechFactory.description();
			status = speechFactory.status();
		} catch (HSRequestException exc) {
			description = exc.getLocalizedMessage();
			status = STATUS.FAIL;
		}
	}

}
