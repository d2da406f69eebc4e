/*
 * Request body naming one depot file revision to index; it has no setters or constructor, and
 * getId joins its two fields into a revision spec.
 */
package com.telsalix.search.model;

import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiIgnore;

/**
 * Request body to index a single file revision.
 */
public class RevisionRequestModel {

    private String depotFile;
    private int rev;
    private boolean force;

    @OpenApiIgnore
    public String getId() {
        // Joins path and revision with '#', e.g. //depot/a.jpg and 2 give //depot/a.jpg#2;
        // @OpenApiIgnore keeps this derived value out of the API schema.
        return depotFile + "#" + rev;
    }

    @OpenApiExample("E.g. //depot/main/assets/images/tomatoes.jpeg")
    public String getDepotFile() {
        return depotFile;
    }

    @OpenApiExample("1")
    public int getRev() {
        return rev;
    }

    @OpenApiExample("true to regenerate existing previews and tags")
    public boolean isForce() {
        return force;
    }
}
