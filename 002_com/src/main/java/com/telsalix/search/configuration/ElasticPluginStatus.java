/*
 * Reports, as a service status entry, whether the Elasticsearch permission filter plugin is
 * present. The constructor takes its description from the permission-required setting and its
 * status from findStatus. That status is WARNING when permissions are not required, SUCCESS when
 * the cluster reports the plugin, and FAIL otherwise.
 */
package com.telsalix.search.configuration;

import com.telsalix.search.elastic.ElasticPermissionFilter;
import com.telsalix.search.elastic.ElasticRestClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Check for elastic security Protect plugin.
 */
public class ElasticPluginStatus extends ServiceStatus {

    private static final Logger LOGGER
        = LoggerFactory.getLogger(ElasticPluginStatus.class);

    public ElasticPluginStatus() {
        super("es-plugin", "Elasticsearch Protect plugin");
        description = getDescription();
        status = findStatus();
    }

    private STATUS findStatus() {
        // When permissions are not required, the cluster is never queried, so the status stays
        // WARNING even if Elasticsearch is unreachable.
        if (!ServiceConfiguration.getPermissionRequired()) {
            LOGGER.warn("ElasticSearch plugin disabled: "
                + ElasticPermissionFilter.P4FILTER_PLUGIN);
            return STATUS.WARNING;
        }
        try {
            if (ElasticRestClient.getInstance().hasPlugin(
                ElasticPermissionFilter.P4FILTER_PLUGIN)) {
                return STATUS.SUCCESS;
            }
        } catch (Exception e) {
            // An exception from the client and an absent plugin both give FAIL, so the status
            // alone does not tell them apart.
            return STATUS.FAIL;
        }
        return STATUS.FAIL;
    }

    @Override
    public String getDescription() {
        return "Plugin: " + ElasticPermissionFilter.P4FILTER_PLUGIN + "("
            + (ServiceConfiguration.getPermissionRequired()
            ? "enabled" : "disabled") + ")";
    }
}
