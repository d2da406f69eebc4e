package com.telsalix.search.elastic;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * One row of {@code GET /_cat/plugins?format=JSON&h=name,component,version,description}.
 */
public class ElasticPluginModel {

    /**
     * Field names match the requested columns, and Gson fills them by name.
     */
    private String name;
    private String component;
    private String version;
    private String description;

    /**
     * @param json the JSON array answered by {@code _cat/plugins}
     * @return the plugins, one per node
     */
    public static List<ElasticPluginModel> getPlugins(String json) {
        // Returns one entry per node and plugin, as the _cat rows come back.
        return new Gson().fromJson(json, new TypeToken<List<ElasticPluginModel>>() { }.getType());
    }

    public String getComponent() {
        return component;
    }

    public String getVersion() {
        return version;
    }
}
