package com.telsalix.search.model;

import com.google.gson.Gson;

/**
 * Base of the models: serialises the model's fields to JSON (for the index, the REST answers and the attributes).
 */
public class DefaultModel {

    public DefaultModel() {
    }

    /**
     * Return the model as a JSON string
     *
     * @return JSON string of the model's fields
     */
    public String toJson() {
        // Gson writes the runtime subclass's non-transient fields and leaves out null ones.
        return new Gson().toJson(this);
    }
}
