package com.ontotext.trree.plugin.externalsync.impl.elasticsearch.util;

import co.elastic.clients.elasticsearch._types.mapping.Property;
import co.elastic.clients.elasticsearch._types.mapping.PropertyVariant;

import java.util.Map;

/**
 * A nested, object or geo_point mapping property that keeps the live map of its sub-properties
 * (a built property only holds a copy), so that sub-properties can still be added to it.
 */
public class GraphDBPropertyWrapper extends Property {
    private final Map<String, Property> properties;

    public GraphDBPropertyWrapper(PropertyVariant value, Map<String, Property> properties) {
        super(value);
        // The map is stored by reference, so sub-properties put into it later are seen through
        // getProperties.
        this.properties = properties;
    }

    /**
     * This returns the same live map, so adding to it extends this property's sub-properties.
     */
    public Map<String, Property> getProperties() {
        return properties;
    }
}
