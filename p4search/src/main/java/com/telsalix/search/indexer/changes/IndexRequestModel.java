package com.telsalix.search.indexer.changes;

/**
 * Request body of index/changes and index/estimate: which changes to index.
 */
public class IndexRequestModel {

    /**
     * Fields the body leaves out stay null, and force stays false.
     */
    private String depotFile;
    private String from;
    private String to;
    private String user;
    private boolean force;

    /**
     * @return depot path limiting the changes, e.g. //depot/...
     */
    public String getDepotFile() {
        return depotFile;
    }

    /**
     * @return first change (number or revision specifier)
     */
    public String getFrom() {
        return from;
    }

    /**
     * @return last change (number or revision specifier)
     */
    public String getTo() {
        return to;
    }

    /**
     * @return only changes submitted by this user
     */
    public String getUser() {
        return user;
    }

    /**
     * @return true to re-index changes that are already indexed
     */
    public boolean isForce() {
        return force;
    }
}
