/*
 * Checked HSException subtype that JnlAction.parse throws for an unknown action marker.
 */
package com.telsalix.search.exception;

public class HSJnlException extends HSException {

    public HSJnlException(String message) {
        super(message);
    }

    public HSJnlException(Exception cause) {
        super(cause);
    }
}
