/*
 * Holds startup until ElasticSearch can be used. It first reads the server's untrusted
 * certificates into the pending list, then polls status and cluster health, then creates or
 * upgrades the index templates and verifies their mappings. The first two steps repeat through
 * retryForever until they complete without an exception, so waitFor does not return while either
 * keeps failing.
 */
package com.telsalix.search.service;

import com.telsalix.search.configuration.ElasticStatus;
import com.telsalix.search.configuration.ServiceStatus;
import com.telsalix.search.elastic.ElasticRestClient;
import com.telsalix.search.elastic.ElasticSearch;
import com.telsalix.search.elastic.IndexHelper;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSUnavailableException;
import com.telsalix.search.security.CertManager;

import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElasticService {
	private static final Logger LOGGER = LoggerFactory.getLogger(ElasticService.class);
	/**
	 * Set only through setStatus; waitFor never changes it.
	 */
	private static Status status = Status.UNKNOWN;

	public static Status getStatus() {
		return status;
	}

	public static void setStatus(Status status) {
		ElasticService.status = status;
	}

	public static void waitFor() {
		ElasticService.LOGGER.info("Waiting for service ElasticSearch...");

		// Read any untrusted Elastic server certificates into the pending list...
		Service.retryForever(ElasticService::verifyElasticCerts);

		// Wait for Elastic to become available and healthy...
		Service.retryForever(ElasticService::waitForElastic);

		// Create or update Elastic Index Templates as required...
		boolean created = IndexHelper.create();
		// When create reports false, the templates are upgraded instead.
		if (!created) {
			IndexHelper.upgrade();
		}
		IndexHelper.verifyTemplateMappings();

		ElasticService.LOGGER.info("ElasticSearch: READY");
	}

	private static boolean verifyElasticCerts() throws IOException, GeneralSecurityException, HSException {
		CertManager certManager = CertManager.getInstance();
		URL elasticUrl = ElasticSearch.getElasticUrl();
		certManager.readCerts(elasticUrl);
		// The value only satisfies Callable; any exception from readCerts makes retryForever try
		// again.
		return true;
	}

	/**
	 * Signals failure by throwing rather than returning, because retryForever retries only on
	 * exceptions.
	 */
	private static ElasticStatus waitForElastic() throws HSUnavailableException {
		ElasticStatus elasticStatus = new ElasticStatus();
		ServiceStatus.STATUS status = elasticStatus.getStatus();
		if (status.equals(ServiceStatus.STATUS.FAIL)) {
			throw new HSUnavailableException("ElasticSearch not ready: " + elasticStatus.getDescription());
		} else if (!ElasticRestClient.isHealthy()) {
			throw new HSUnavailableException("Elastic Cluster not healthy.");
		}
		return elasticStatus;
	}

	public enum Status {
		READY, IN_PROGRESS, FAILED, UNKNOWN
	}
}
