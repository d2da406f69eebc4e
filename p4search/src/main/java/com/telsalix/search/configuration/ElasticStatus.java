/*
 * Checks the Elasticsearch hosts in a fixed order, and the first problem found sets the result.
 * The order is: no configured hosts, cluster unreachable, version below ES_MIN_VERSION, unhealthy
 * cluster, unfinished index migration, insecure mode. The first four give FAIL, and the last two
 * give WARNING. Only a reachable, recent, healthy, migrated and secure cluster reports SUCCESS,
 * with the host list as its description.
 */
package com.telsalix.search.configuration;

import com.telsalix.search.elastic.ElasticRestClient;
import com.telsalix.search.service.ElasticService;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.artifact.versioning.ComparableVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElasticStatus extends ServiceStatus {

    private static final Logger LOGGER = LoggerFactory.getLogger(ElasticStatus.class);
    /**
     * Lowest accepted server version. It is compared with Maven's ComparableVersion, so each part
     * is compared as a number rather than as text.
     */
    public static final String ES_MIN_VERSION = "7.17.10";

    public ElasticStatus() {
        super("es-status", "Elasticsearch Hosts");
        String hosts = ServiceConfiguration.getElasticHosts();
        if (StringUtils.isEmpty(hosts)) {
            description = "No configured hosts.";
            status = STATUS.FAIL;
            LOGGER.error(description);
        } else {
            if (!ElasticRestClient.isUp()) {
                description = "Unable to connect to ElasticSearch host.";
                status = STATUS.FAIL;
                LOGGER.error(description);
            } else {
                // check version
                ComparableVersion minVer = new ComparableVersion(ES_MIN_VERSION);
                ComparableVersion esVer = ElasticRestClient.getVersion();
                // A null version counts as too old. Numeric comparison matters here: 7.17.9 is
                // below 7.17.10 and fails, although as plain strings it would sort higher.
                if (esVer == null || esVer.compareTo(minVer) < 0) {
                    description = "Elastic version too old; got: " + esVer + " requires " + minVer;
                    status = STATUS.FAIL;
                    LOGGER.error(description);
                    return;
                } else {
                    LOGGER.info("Elastic version: " + esVer);
                }
                if (!ElasticRestClient.isHealthy()) {
                    description = "Elastic Cluster not healthy.";
                    status = STATUS.FAIL;
                    LOGGER.error(description);
                } else {
                    ElasticService.Status migrationStatus = ElasticService.getStatus();
                    // Migration is checked before the insecure flag, so an unfinished migration
                    // hides the insecure warning.
                    if (migrationStatus != ElasticService.Status.READY) {
                        description = "Index Migration: " + migrationStatus;
                        status = STATUS.WARNING;
                        LOGGER.info(description);
                    } else if (ServiceConfiguration.getInsecure()) {
                        description = "Using insecure Elasticsearch.";
                        status = STATUS.WARNING;
                        LOGGER.warn(description);
                    } else {
                        description = "Hosts: " + hosts;
                        status = STATUS.SUCCESS;
                    }
                }
            }
        }
    }

    @Override
    public String getDescription() {
        return description;
    }
}
