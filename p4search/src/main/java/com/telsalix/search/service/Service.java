/*
 * Runs a task again after failures. retry allows a given number of attempts, by default 20, with a
 * pause of 5000 ms by default, and then throws with the last failure; RequestException and Error
 * end it at once. retryForever repeats without limit using the configured setup interval.
 */
package com.telsalix.search.service;

import com.telsalix.p4java.exception.RequestException;
import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSUnavailableException;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Service {
	private static final Logger LOGGER = LoggerFactory.getLogger(Service.class);

	public static void retryVoid(Runnable runnable) throws HSUnavailableException {
		// Wraps the Runnable so it returns null and can share the retry loop.
		Callable<Object> callable = Executors.callable(runnable);
		Service.retry(callable);
	}

	public static <T> T retry(Callable<T> callable) throws HSUnavailableException {
		return Service.retry(callable, 20);
	}

	public static <T> T retry(Callable<T> callable, int attempts) throws HSUnavailableException {
		return Service.retry(callable, attempts, 5000);
	}

	public static <T> T retry(Callable<T> callable, int attempts, long delay) throws HSUnavailableException {
		// With 3 attempts and three failures, the count goes 3, 2, 1, 0 and the loop ends after
		// three calls and three pauses; 0 or less still makes one call.
		int retry = attempts;
		HSUnavailableException last;

		do {
			try {
				return callable.call();
			} catch (RequestException e) {
			    // Fail the first time for request exceptions...
				Service.LOGGER.warn("Aborting retry for: " + e.getLocalizedMessage());
				throw new HSUnavailableException(e);
			} catch (Exception e) {
				try {
					Service.LOGGER.info("Retry(" + retry + ") due to: ", e);
					Thread.sleep(delay);
					retry--;
					last = new HSUnavailableException(e);
				} catch (InterruptedException ie) {
					throw new HSUnavailableException(ie);
				}
			} catch (Error e) {
				Service.LOGGER.error("Aborting retry for: " + e.getLocalizedMessage());
				// The message is prefixed with "hs.unavailable^".
				throw new HSUnavailableException("hs.unavailable^" + e.getLocalizedMessage());
			}
		} while (retry > 0);

		Service.LOGGER.warn("Giving up retry with: " + last.getLocalizedMessage());
		throw new HSUnavailableException(last);
	}

	public static <T> T retryForever(Callable<T> callable) {
		// The interval is read once per call, so a change to it applies only to later calls.
		long delay = ServiceConfiguration.getSetupRetryInterval();

		while (true) {
			try {
				return callable.call();
			} catch (Exception | Error e) {
				try {
					Service.LOGGER.info("Retry due to: " + e.getLocalizedMessage());
					Thread.sleep(delay);
				} catch (InterruptedException ignored) {
				}
			}
		}
	}
}
