package com.telsalix.search.model;

/**
 * The status of an answer: an HTTP code and a message.
 */
public class StatusModel {

    private final int code;
    private final String message;

    public StatusModel(final int code, final String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return String.valueOf(code);
    }
}
