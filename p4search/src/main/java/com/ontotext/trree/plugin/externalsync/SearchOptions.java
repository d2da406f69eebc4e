package com.ontotext.trree.plugin.externalsync;

/**
 * The search options of one query: the tags around highlighted snippets, the snippet size, and the page
 * (limit and offset) of results to return.
 */
public class SearchOptions {
    /**
     * These are the default tags around highlighted terms.
     */
    public String snippetPre = "<em>";
    public String snippetPost = "</em>";
    /** Snippet (fragment) size in characters; 0 keeps Elasticsearch's default */
    public int snippetSize;

    /**
     * Limit and offset are kept as strings and stay null until set.
     */
    private String limit;
    private String offset;

    public String getLimit() {
        return limit;
    }

    public void setLimit(String limit) {
        this.limit = limit;
    }

    public String getOffset() {
        return offset;
    }

    public void setOffset(String offset) {
        this.offset = offset;
    }
}
