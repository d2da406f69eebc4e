/*
 * Checked HSException subtype; a wrapped cause passes its localized message on.
 */
package com.telsalix.search.exception;

public class HSRequestException extends HSException {

    public HSRequestException(String message) {
        super(message);
    }

    public HSRequestException(Exception cause) {
        super(cause);
    }
}
