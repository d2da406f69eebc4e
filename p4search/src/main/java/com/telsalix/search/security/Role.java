package com.telsalix.search.security;

import io.javalin.security.RouteRole;

/**
 * Access roles of a request: set on routes, and resolved per request by {@link Authorisation#getUserRole}.
 * The groups are arrays, passed as the role varargs of a route.
 */
public enum Role implements RouteRole {
    ANONYMOUS, USER, ADMIN, SUPER, LEGACY, X_AUTH;

    /**
     * @return every role, anonymous and legacy included: an open route
     */
    public static RouteRole[] ALL() {
        // values() returns a new array each call. LEGACY and ANONYMOUS are in no other group, so
        // they reach open routes alone.
        return values();
    }

    /**
     * @return the administrators: ADMIN, SUPER and the X-Auth-Token holder
     */
    public static RouteRole[] ADMIN_PLUS() {
        return new RouteRole[]{ADMIN, SUPER, X_AUTH};
    }

    /**
     * @return logged in users and the administrators
     */
    public static RouteRole[] USER_PLUS() {
        return new RouteRole[]{USER, ADMIN, SUPER, X_AUTH};
    }
}
