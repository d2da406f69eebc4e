/*
 * Checked HSException subtype, made from a message key or from a wrapped cause.
 */
package com.telsalix.search.exception;

public class HSUnauthorized extends HSException {

    public HSUnauthorized(String message) {
        super(message);
    }

    public HSUnauthorized(Exception cause) {
        super(cause);
    }
}
