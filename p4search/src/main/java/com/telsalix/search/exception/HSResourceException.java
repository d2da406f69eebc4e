/*
 * Checked HSException subtype carrying only a message, decoded through Message when read.
 */
package com.telsalix.search.exception;

public class HSResourceException extends HSException {

    public HSResourceException(String message) {
        super(message);
    }
}
