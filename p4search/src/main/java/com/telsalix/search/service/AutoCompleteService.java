package com.telsalix.search.service;

import com.telsalix.search.dsl.autofill.AutoCompleteTerms;
import com.telsalix.search.dsl.autofill.AutoCompleteUpdaterRunnable;
import com.telsalix.search.exception.HSUnavailableException;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoCompleteService {
	private static final Logger LOGGER = LoggerFactory.getLogger(AutoCompleteService.class);

	/**
	 * Minutes between the background updates of the DSL autocomplete caches.
	 */
	private static final long UPDATE_INTERVAL = 60;

	/**
	 * Blocks until the first fill succeeds or retries give up; either way the scheduler starts,
	 * and its first run comes one interval later.
	 */
	public static void waitFor() {
		AutoCompleteService.LOGGER.info("Waiting for service: AutoComplete...");

		// Fill the DSL autocomplete caches from the index...
		try {
			Service.retry(() -> {
				AutoCompleteTerms.populateAll();
				return true;
			});
		} catch (HSUnavailableException e) {
			AutoCompleteService.LOGGER.error("Unable to populate DSL autocomplete, retrying in the background: "
					+ e.getLocalizedMessage());
		}

		// ...and keep them up to date in the background.
		ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
		// Fixed delay: each update starts 60 minutes after the previous one finished.
		scheduler.scheduleWithFixedDelay(new AutoCompleteUpdaterRunnable(), UPDATE_INTERVAL, UPDATE_INTERVAL, TimeUnit.MINUTES);

		AutoCompleteService.LOGGER.info("AutoComplete: READY");
	}
}
