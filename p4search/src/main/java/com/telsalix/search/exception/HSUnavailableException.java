/*
 * Checked HSException subtype; wrapping a cause copies the cause's localized text as its message.
 */
package com.telsalix.search.exception;

public class HSUnavailableException extends HSException {

    public HSUnavailableException(String message) {
        super(message);
    }

    public HSUnavailableException(Exception cause) {
        super(cause);
    }
}
