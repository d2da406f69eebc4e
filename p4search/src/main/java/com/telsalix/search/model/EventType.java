package com.telsalix.search.model;

/**
 * Usage events recorded in the stats index (e.g. {@code "event": "P4_DOWNLOAD"}).
 */
public enum EventType {
    /**
     * The constant names are the event values in the stats, so renaming one changes what gets
     * recorded.
     */
    P4_DOWNLOAD,
    P4_UPLOAD,
    P4_DELETE,
    P4_VIEW
}
