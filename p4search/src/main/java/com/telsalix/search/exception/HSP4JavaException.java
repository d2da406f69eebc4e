/*
 * Checked HSException subtype; the cause constructor reuses the cause's localized message.
 */
package com.telsalix.search.exception;

public class HSP4JavaException extends HSException {

    public HSP4JavaException(String message) {
        super(message);
    }

    public HSP4JavaException(Exception cause) {
        super(cause);
    }
}
