package com.telsalix.search.model;

import io.javalin.openapi.OpenApiExample;

/**
 * Request body to view a thumbnail, preview, model or ribbon of a file revision.
 */
public class ViewRequestModel {

    /**
     * Holds the path and the revision together, e.g. //depot/a.jpg#1.
     */
    private String depotFile;

    @OpenApiExample("E.g. //depot/main/assets/images/tomatoes.jpeg#1")
    public String getDepotFile() {
        return depotFile;
    }
}
