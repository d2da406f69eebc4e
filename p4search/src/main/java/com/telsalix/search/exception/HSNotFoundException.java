/*
 * Checked HSException subtype with a message only; getLocalizedMessage decodes hs. keys.
 */
package com.telsalix.search.exception;

public class HSNotFoundException extends HSException {

    public HSNotFoundException(String message) {
        super(message);
    }
}
