package com.telsalix.search.dsl.autofill;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A runnable class responsible for forking the workload of updating autocomplete caches to a background thread
 */
public class AutoCompleteUpdaterRunnable implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(AutoCompleteUpdaterRunnable.class);

    @Override
    public void run() {
        LOGGER.info("CRON: Updating DSL cache...");
        // Exceptions are caught and logged here, so a failed refresh does not escape run and the
        // finished message is still logged.
        try {
            AutoCompleteTerms.populateAll();
        } catch (Exception e) {
            LOGGER.error("Unable to populate DSL autocomplete: " + e.getLocalizedMessage(), e);
        }
        LOGGER.info("CRON: Finished updating DSL cache.");
    }
}
