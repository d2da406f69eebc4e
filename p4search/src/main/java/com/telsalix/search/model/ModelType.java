package com.telsalix.search.model;

import com.telsalix.search.exception.HSRequestException;

import org.apache.commons.lang3.StringUtils;

/**
 * Data model to index
 */
public enum ModelType {
    ENTITY("entity"),
    CONTENT("content"),
    ASSET("asset"),
    REVISION("revision"),
    CHANGE("change"),
    USER("user"),
    GRAPH_COMMIT("graph-commit");

    private final String name;

    ModelType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Matches the lowercase names, not the constant names, ignoring case: "GRAPH-COMMIT" matches,
     * "GRAPH_COMMIT" does not. A null or empty model gives "Model not defined."
     */
    public static ModelType parse(String model) throws HSRequestException {
        // A) Check NULL values
        if (StringUtils.isEmpty(model))
            throw new HSRequestException("Model not defined.");

        // B) Get model from string
        for (ModelType m : ModelType.values()) {
            if (model.equalsIgnoreCase(m.getName())) return m;
        }

        // C) Unknown type of model from string
        throw new HSRequestException("Unknown model: " + model);
    }

    /**
     * Returns the index name, not the constant, so ModelType.valueOf(toString()) does not
     * round-trip.
     */
    @Override
    public String toString() {
        return name;
    }
}
