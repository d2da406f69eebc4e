package com.telsalix.search.exception;

import kong.unirest.HttpResponse;

/**
 * Base of the service's checked exceptions. Messages may be message keys of the form {@code hs.key^detail};
 * {@link #getLocalizedMessage()} returns them as readable text (see {@link Message}).
 */
public class HSException extends Exception {

    public HSException(String message) {
        super(message);
    }

    public HSException(Exception cause) {
        // The cause's localized message becomes this message, so wrapping an HSException keeps its
        // decoded text instead of the raw key.
        super(cause.getLocalizedMessage(), cause);
    }

    @Override
    public String getLocalizedMessage() {
        // Decoding happens on every read; getMessage still returns the raw key or text.
        return Message.decode(getMessage());
    }

    /**
     * Throws when an HTTP response of an external service is not a 2xx success.
     *
     * @param response the response
     * @throws HSException with the status and the body of the response
     */
    public static void check(HttpResponse<String> response) throws HSException {
        // Only a 2xx status passes; the body goes into the message as it is.
        if (!response.isSuccess()) {
            throw new HSException("HTTP " + response.getStatus() + " " + response.getStatusText()
                    + ": " + response.getBody());
        }
    }
}
