package com.telsalix.search.controller;

import io.javalin.openapi.OpenApiExample;

/**
 * The credentials a legacy caller puts in its search body, next to the {@link RawSearchFilter} keys:
 * <pre>{"userId": "bruno", "ticket": "&lt;P4 ticket&gt;", "query": {...}, ...}</pre>
 * Read with Gson by ConnectionSession.readLegacy, which ignores the other keys.
 */
public class LegacySearchFilter {

    /**
     * Set by Gson through the fields, since there are no setters. The field names must therefore
     * match the body keys userId and ticket.
     */
    private String userId;
    private String ticket;

    @OpenApiExample("E.g. bruno")
    public String getUserId() {
        return userId;
    }

    @OpenApiExample("<P4 ticket of the user>")
    public String getTicket() {
        return ticket;
    }
}
