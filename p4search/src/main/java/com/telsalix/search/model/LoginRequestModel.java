package com.telsalix.search.model;

import io.javalin.openapi.OpenApiExample;

/**
 * Login request body: the user, the password and, optionally, the client IP for host-based protections.
 */
public class LoginRequestModel {

    private String user;
    private String passwd;
    private String ip;

    @OpenApiExample("E.g. bruno")
    public String getUser() {
        return user;
    }

    @OpenApiExample("<password>")
    public String getPasswd() {
        return passwd;
    }

    @OpenApiExample("Optional: the end user's IP address (defaults to the caller's IP)")
    public String getIp() {
        return ip;
    }

    /**
     * The IP can be replaced after parsing, e.g. with the caller's IP when the body gives none.
     */
    public void setIp(final String ip) {
        this.ip = ip;
    }
}
