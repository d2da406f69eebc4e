package com.telsalix.search.security;

import com.auth0.jwt.algorithms.Algorithm;

import java.security.SecureRandom;

/**
 * Signing key of the JWTs the service issues: HMAC256 with a secret generated once per process,
 * so tokens (like the sessions in {@link SessionManager}) do not outlive a restart.
 */
public class KeyManager {

    /**
     * Built once at class load; every token signed or checked in this process uses this key.
     */
    private static final Algorithm ALGORITHM = Algorithm.HMAC256(secret());

    public static Algorithm getAlgorithm() {
        return ALGORITHM;
    }

    private static byte[] secret() {
        byte[] secret = new byte[64];
        new SecureRandom().nextBytes(secret);
        return secret;
    }
}
