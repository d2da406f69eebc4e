/*
 * Holds extracted text for one depot file revision, with an id of the form content-<depot
 * path>#<rev>, the same layout as DefaultFileModel.getId. The content stays null until setContent
 * is called.
 */
package com.telsalix.search.model;

/**
 * The class can store text content in elastic
 * for the given depot file revision
 */
public class PartialContentModel extends DefaultModel implements IDataModel {
    private String id;
    private String depotFile;
    private int rev;
    private String content;

    public PartialContentModel(String depotFile, int rev) {
        this.depotFile = depotFile;
        this.rev = rev;
        this.id = ModelType.CONTENT.getName() + "-" + depotFile + "#" + rev;
    }

    @Override
    public String getId() {
        return id;
    }

    public String getDepotFile() {
        return depotFile;
    }

    public int getRev() {
        return rev;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
