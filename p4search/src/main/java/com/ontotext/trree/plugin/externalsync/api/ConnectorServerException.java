package com.ontotext.trree.plugin.externalsync.api;

/**
 * Unchecked failure of the search server behind a connector.
 */
public class ConnectorServerException extends RuntimeException {
    /**
     * It is unchecked, so it passes through callers without a throws clause.
     */
    public ConnectorServerException(String message, Throwable cause) {
        super(message, cause);
    }
}
