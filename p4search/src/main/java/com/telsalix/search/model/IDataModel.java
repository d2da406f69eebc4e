package com.telsalix.search.model;

/**
 * Data model that can be stored in the index
 */
public interface IDataModel {
    /**
     * Identifier under which the model is stored in the index.
     */
    String getId();

    /**
     * Return JSON string for indexing
     *
     * @return JSON string to send to elastic
     */
    String toJson();
}
