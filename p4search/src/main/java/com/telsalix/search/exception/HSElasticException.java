/*
 * Checked HSException subtype, caught around Elasticsearch client calls; a wrapped cause supplies
 * its message.
 */
package com.telsalix.search.exception;

public class HSElasticException extends HSException {

    public HSElasticException(String message) {
        super(message);
    }

    public HSElasticException(Exception cause) {
        super(cause);
    }
}
