package com.telsalix.search.model;

/**
 * Name and size of an Elasticsearch index, or the name of an index template or policy.
 */
@SuppressWarnings("unused")
public class IndexInfoModel {

    private final String name;
    private final String size;

    /**
     * Size stays null for index templates and policies, which have no size.
     */
    public IndexInfoModel(final String name) {
        this(name, null);
    }

    public IndexInfoModel(final String name, final String size) {
        this.name = name;
        this.size = size;
    }
}
