/*
 * Checked HSException subtype built from a message or from a wrapped cause.
 */
package com.telsalix.search.exception;

public class HSQueryException extends HSException {

    public HSQueryException(String message) {
        super(message);
    }

    public HSQueryException(Exception cause) {
        super(cause);
    }
}
