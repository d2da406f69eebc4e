/*
 * Checked HSException subtype built from a message only, possibly an hs. key.
 */
package com.telsalix.search.exception;

public class HSModelException extends HSException {

    public HSModelException(String message) {
        super(message);
    }
}
