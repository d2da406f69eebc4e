package com.telsalix.search.security;

import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSUnauthorized;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In-memory store of login sessions: session UUID (the JWT "uuid" claim) to the user's P4 ticket and the
 * latest refresh token. A session expires when unused for the refresh token TTL.
 */
public class SessionManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(SessionManager.class);
    /**
     * Shared across request threads, hence the concurrent map; sessions live only in memory.
     */
    private static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();

    private static class Session {
        private final String ticket;
        private String refreshToken;
        /**
         * Set at creation and renewed by getP4Ticket and addRefreshToken; has does not renew it.
         */
        private long lastUsed = System.currentTimeMillis();

        private Session(String ticket) {
            this.ticket = ticket;
        }
    }

    /**
     * @param ticket the P4 ticket of the logged in user
     * @return the new session UUID
     */
    public static String create(String ticket) {
        String uuid = UUID.randomUUID().toString();
        SESSIONS.put(uuid, new Session(ticket));
        return uuid;
    }

    public static boolean has(String uuid) {
        // The null check is needed because ConcurrentHashMap rejects null keys.
        return uuid != null && SESSIONS.containsKey(uuid);
    }

    public static String getP4Ticket(String uuid) {
        Session session = SESSIONS.get(uuid);
        if (session == null) {
            return null;
        }
        session.lastUsed = System.currentTimeMillis();
        return session.ticket;
    }

    /**
     * Makes the token the session's only valid refresh token.
     */
    public static void addRefreshToken(String uuid, String token) throws HSUnauthorized {
        Session session = uuid == null ? null : SESSIONS.get(uuid);
        if (session == null) {
            throw new HSUnauthorized("hs.badBearAuth");
        }
        // Replacing the token makes every earlier one fail hasExpiredToken.
        session.refreshToken = token;
        session.lastUsed = System.currentTimeMillis();
    }

    /**
     * @return true if the token is not the session's latest refresh token (a reused one), or there is no session
     */
    public static boolean hasExpiredToken(String uuid, String token) {
        Session session = uuid == null ? null : SESSIONS.get(uuid);
        // Before any refresh token is added, every token counts as expired.
        return session == null || !token.equals(session.refreshToken);
    }

    public static void delete(String uuid) {
        if (uuid != null) {
            SESSIONS.remove(uuid);
        }
    }

    /**
     * Removes the sessions unused for longer than the refresh token TTL.
     */
    public static void purgeSessions() {
        // The TTL is in seconds: with 86400, sessions unused for over a day are dropped.
        long expired = System.currentTimeMillis() - 1000L * ServiceConfiguration.getRefreshTokenTTL();
        SESSIONS.values().removeIf(s -> s.lastUsed < expired);
        LOGGER.debug("Sessions: " + SESSIONS.size());
    }
}
