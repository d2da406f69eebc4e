/*
 * Checks a per-session nonce on API version 1.4 and later requests. nonceHandler skips the check
 * when it is turned off in configuration, for OPTIONS requests, for non-API paths and for older
 * API versions. validateNonce compares the X-Nonce-Token request header with the nonce stored in
 * the session. generateAndAttachNonce returns the session nonce in the same response header, and
 * issues a new one on the login endpoints. Validation runs before attachment, so the login
 * endpoints, which skip validation, set up the nonce that later requests must send back.
 */
package com.telsalix.search.security;

import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSUnauthorized;

import io.javalin.http.Context;
import io.javalin.http.HandlerType;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NonceMiddleware {

    private static final Logger LOGGER = LoggerFactory.getLogger(NonceMiddleware.class);
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();
    private static Set<String> exemptEndpoints = Set.of("/api/v1.4/login", "/api/v1.4/login/refresh");

    public static String generateNonce() {
        // 24 random bytes encode to exactly 32 URL-safe Base64 characters, with no padding.
        byte[] randomBytes = new byte[24];
        SECURE_RANDOM.nextBytes(randomBytes);
        return Base64.getUrlEncoder().encodeToString(randomBytes);
    }

    public static void generateAndAttachNonce(Context ctx, Role userRole) {
        String path = ctx.path();
        // The existing session nonce is read first; on exempt endpoints it is replaced by a new
        // one below.
        String nonce = ctx.sessionAttribute("nonce");

        if (exemptEndpoints.contains(path)) {
            nonce = generateNonce();
            ctx.sessionAttribute("nonce", nonce);
        }

        // With no nonce in the session, no header is sent.
        if (nonce == null) {
            return;
        }

        ctx.header("X-Nonce-Token", nonce);
    }

    /**
     * Validates the nonce from the incoming request against the session's nonce.
     * Proceeds only if the nonce is present and matches, otherwise throws HSUnauthorized.
     */
    public static void validateNonce(Context ctx, Role userRole) throws HSUnauthorized {
        String path = ctx.path();

        if (exemptEndpoints.contains(path)) {
            return;
        }

        // These roles pass without a nonce; every other role must present one.
        if (userRole == Role.ANONYMOUS || userRole == Role.X_AUTH || userRole == Role.LEGACY) {
            return;
        }

        String requestNonce = ctx.header("X-Nonce-Token");
        String sessionNonce = ctx.sessionAttribute("nonce");

        // A session without a nonce rejects the request even if a header was sent, and a missing
        // header never equals a stored nonce.
        if (sessionNonce == null || !sessionNonce.equals(requestNonce)) {
            throw new HSUnauthorized("Invalid or missing nonce token");
        }
    }

    public static void nonceHandler(Context ctx, Role userRole) throws HSUnauthorized {
        if (!ServiceConfiguration.getNonce()) {
            return;
        }
        HandlerType handlerType = ctx.method();
        if (handlerType == HandlerType.OPTIONS) {
            return;
        }
        String path = ctx.path();
        // contains is used, so the API marker can appear anywhere in the path.
        if (!path.contains("/api/v")) {
            return;
        }
        // Prefixes include the trailing slash, e.g. "/api/v1.3/search" is skipped while
        // "/api/v1.4/search" is checked.
        if (path.startsWith("/api/v1/")
                || path.startsWith("/api/v1.1/")
                || path.startsWith("/api/v1.2/")
                || path.startsWith("/api/v1.3/")) {
            LOGGER.debug("No nonce validation support for api version less than 1.4");
            return;
        }

        // Validate incoming nonce token
        validateNonce(ctx, userRole);

        // Attach the session nonce to response headers, generating a new one for exempt endpoints
        generateAndAttachNonce(ctx, userRole);
    }
}
