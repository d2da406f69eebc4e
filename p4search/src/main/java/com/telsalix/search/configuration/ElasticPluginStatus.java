/*
 * Reports whether the Elasticsearch permission plugin is in use. When the configuration does not
 * require permissions, the check stops at a WARNING without contacting Elasticsearch. Otherwise it
 * asks the shared REST client whether the plugin is installed.
 */
package com.telsalix.search.configuration;

import com.telsalix.search.elastic.ElasticPermissionFilter;
import com.telsalix.search.elastic.ElasticRestClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({"WeakerAccess", "unused"})
public class ElasticPluginStatus extends ServiceStatus {

    private static final Logger LOGGER = LoggerFactory.getLogger(ElasticPluginStatus.class);

    public ElasticPluginStatus() {
        super("es-plugin", "Elasticsearch Protect plugin");
        if (!ServiceConfiguration.getPermissionRequired()) {
            description = "ElasticSearch plugin disabled: "+ ElasticPermissionFilter.P4FILTER_PLUGIN;
            status = STATUS.WARNING;
            LOGGER.warn(description);
        } else {
            try {
                if (ElasticRestClient.getInstance().hasPlugin()) {
                    description = "Plugin: " + ElasticPermissionFilter.P4FILTER_PLUGIN + "(enabled)";
                    status = STATUS.SUCCESS;
                    LOGGER.info(description);
                }
            } catch (Exception exc) {
                description = exc.getLocalizedMessage();
                status = STATUS.FAIL;
                LOGGER.error(description, exc);
            }
        }
    }
}
