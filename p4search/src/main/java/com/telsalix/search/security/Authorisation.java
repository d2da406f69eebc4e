/*
 * Resolves the role of an incoming request by trying each kind of credential in a fixed order: the
 * index token header, a legacy ticket, basic auth, a bearer header, a WebSocket bearer, then the
 * refresh cookie. The first method that succeeds decides the role, and ANONYMOUS is returned if
 * none does. Most failures are swallowed so the next method can be tried. Expired tokens are
 * rethrown as TokenExpiredException and end the chain, an unauthorized bearer or cookie logs the
 * session out first, and a cookie with a bad signature is cleared.
 */
package com.telsalix.search.security;

import com.auth0.jwt.exceptions.SignatureVerificationException;
import com.auth0.jwt.exceptions.TokenExpiredException;
import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.controller.LoginController;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.exception.HSUnauthorized;
import com.telsalix.search.model.AuthModel;
import com.telsalix.search.perforce.connection.ConnectionSession;

import io.javalin.http.Context;
import io.javalin.http.Cookie;

import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class to handle authorisation on requests that come in
 * E.g. verifying sessionToken within the header
 */
public class Authorisation {

    private static final Logger LOGGER = LoggerFactory.getLogger(Authorisation.class);

    public static Role getUserRole(Context ctx) throws TokenExpiredException {

        String token = ctx.header("X-Auth-Token");
        // equals is called on the configured token, so a missing header simply fails this
        // comparison.
        if (ServiceConfiguration.getIndexToken().equals(token)) {
            return Role.X_AUTH;
        }

        try {
            AuthModel ticketAuth = ConnectionSession.readLegacy(ctx);
            // The legacy role is granted only if verifyLogin does not throw; its returned model is
            // not used.
            ConnectionSession.verifyLogin(ticketAuth);
            return Role.LEGACY;
        } catch (Exception e) {
            // Do nothing
        }

        try {
            // ** Basic auth verification
            AuthModel basicAuth = ConnectionSession.readBasic(ctx);
            // The role comes from the verified model, not from the credentials as read.
            AuthModel authModel = ConnectionSession.verifyLogin(basicAuth);
            return authModel.getRole();
        } catch (Exception e) {
            // Do nothing
        }

        try {
            // ** Bearer auth verification
            AuthModel bearerAuth = ConnectionSession.readBearer(ctx);
            // The bearer role is taken straight from the read token, with no verifyLogin call.
            return bearerAuth.getRole();
        } catch (HSUnauthorized e) {
            // After a logout attempt, the method falls through to the next method instead of
            // returning.
            try {
                LoginController.logout(ctx);
            } catch (HSException logoutException) {
                LOGGER.warn("Unable to logout Session: " + logoutException.getLocalizedMessage());
            }
        } catch (TokenExpiredException e) {
            // Rethrowing keeps the original expiry instant and stops any later method from being
            // tried.
            throw new TokenExpiredException("Token has expired", e.getExpiredOn());
        } catch (Exception e) {
            // Do nothing
        }

        try {
            // ** Bearer auth verification for WebSockets
            AuthModel bearerAuth = ConnectionSession.readWsBearer(ctx);
            return bearerAuth.getRole();
        } catch (HSUnauthorized e) {
            try {
                LoginController.logout(ctx);
            } catch (HSException logoutException) {
                LOGGER.warn("Unable to logout WebSocket: " + logoutException.getLocalizedMessage());
            }
        } catch (TokenExpiredException e) {
            throw new TokenExpiredException("Token has expired", e.getExpiredOn());
        } catch (Exception e) {
            // Do nothing
        }

        try {
            // ** Cookie auth verification
            String refreshToken = ctx.cookie("refreshToken");
            AuthModel bearerAuth = ConnectionSession.verifyCookie(refreshToken);
            return bearerAuth.getRole();
        } catch (HSUnauthorized e) {
            try {
                LoginController.logout(ctx);
            } catch (HSException logoutException) {
                LOGGER.warn("Unable to logout Session: " + logoutException.getLocalizedMessage());
            }
        } catch (TokenExpiredException e) {
            throw new TokenExpiredException("Token has expired", e.getExpiredOn());
        } catch (HSRequestException e) {
            // A missing cookie is an error only on the refresh endpoint; on any other path it
            // falls through to ANONYMOUS.
            if (ctx.fullUrl().endsWith("login/refresh")) {
                // With HSRequestException == nothing specified to refresh
                throw new TokenExpiredException("Cookie not found", Instant.now());
            }
        } catch (SignatureVerificationException e) {
            // Remove Cookie as clearly invalid
            Cookie cookie = new Cookie("refreshToken", "");
            // An empty value with a max age of zero tells the browser to delete the cookie.
            cookie.setHttpOnly(true);
            cookie.setMaxAge(0);
            ctx.cookie(cookie);
            throw new TokenExpiredException("Cookie is invalid", Instant.now());
        } catch (Exception e) {
            // Do nothing
        }

        return Role.ANONYMOUS;
    }
}
