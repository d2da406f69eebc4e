/*
 * Checked exception for indexing failures, thrown for instance by PerforceIndexer.getChangeModel
 * when it holds no changelist.
 */
package com.telsalix.search.exception;

public class HSIndexException extends Exception {

    public HSIndexException(String message) {
        super(message);
    }

    public HSIndexException(String message, Throwable cause) {
        super(message, cause);
    }

    public HSIndexException(Throwable cause) {
        super(cause);
    }
}
