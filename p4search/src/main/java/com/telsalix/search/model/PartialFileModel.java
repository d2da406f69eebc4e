/*
 * Carries only a document id supplied by the caller and a head flag, which stays false until
 * setHead is called.
 */
package com.telsalix.search.model;

public class PartialFileModel extends DefaultModel implements IDataModel {
    private String id;
    private boolean head;

    public PartialFileModel(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    public boolean isHead() {
        return head;
    }

    public void setHead(boolean head) {
        this.head = head;
    }
}
