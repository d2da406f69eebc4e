/*
 * Base for indexed documents. At construction it stamps each one with the creation time in epoch
 * milliseconds, the service build version and the model type name, which subclasses use in their
 * ids.
 */
package com.telsalix.search.model;

import com.telsalix.search.configuration.ServiceConfiguration;

public abstract class ElasticModel extends DefaultModel implements IDataModel {
    private final String type;
    protected long indexDate;
    protected String productVersion;

    public ElasticModel(ModelType type) {
        this.indexDate = System.currentTimeMillis();
        this.productVersion = ServiceConfiguration.getBuildVersion();
        this.type = type.getName();
    }

    public String getType() {
        return type;
    }

    public long getIndexDate() {
        return indexDate;
    }

    public String getProductVersion() {
        return productVersion;
    }
}
