/*
 * Authenticates web requests and returns checked server connections. getConnection(Context) tries
 * four credential sources in turn: the X-Auth-Token header, a Basic header, a Bearer JWT, then
 * legacy query or body fields. Each reader yields an AuthModel of user, ticket and address, and
 * the String overload turns that into a connection via ConnectionFactory, a logging callback and
 * checkLogin. login and verifyLogin open a connection, then verifyTicket reads back the ticket,
 * the role and the ticket lifetime into a new AuthModel. Bearer tokens are accepted only while
 * SessionManager still holds their uuid, and SessionManager also supplies the server ticket.
 */
package com.telsalix.search.perforce.connection;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.telsalix.p4java.exception.AccessException;
import com.telsalix.p4java.exception.NullPointerError;
import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.p4java.server.CmdSpec;
import com.telsalix.p4java.server.callback.ICommandCallback;
import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.controller.LegacySearchFilter;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSP4JavaException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.exception.HSUnauthorized;
import com.telsalix.search.model.AuthModel;
import com.telsalix.search.model.LoginRequestModel;
import com.telsalix.search.security.KeyManager;
import com.telsalix.search.security.Role;
import com.telsalix.search.security.SessionManager;

import io.javalin.http.Context;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetch a new Connection session and perform login.
 */
public class ConnectionSession {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectionSession.class);

    /**
     * Return a connection from a web request, using any available auth methods.
     */
    public static CloseableConnection getConnection(Context ctx)
        throws P4JavaException, HSUnauthorized {
        // Each attempt that fails with a request or server error is dropped silently so the next
        // source is tried; only the legacy reader's failure surfaces, as HSUnauthorized, and
        // exception types not listed in a catch propagate unchanged.
        try {
            return getConnectionAuthToken(ctx);
        } catch (P4JavaException | HSRequestException e) {
        }
        try {
            return getConnectionBasicAuth(ctx);
        } catch (P4JavaException | HSRequestException e) {
        }
        // JWTVerificationException is caught here as well because verifyBearer lets the JWT
        // library's verification failures escape unwrapped.
        try {
            return getConnectionBearerAuth(ctx);
        } catch (P4JavaException | HSException | JWTVerificationException e) {
        }
        try {
            AuthModel authModel = readLegacy(ctx);
            return getConnection(authModel);
        } catch (P4JavaException | HSRequestException e) {
            // The reason from the last attempt is not passed on; the caller sees only the generic
            // message.
            throw new HSUnauthorized("Unauthorized");
        }
    }

    /**
     * Return a connection for a web index request, using the X-Auth-Token header.
     */
    private static CloseableConnection getConnectionAuthToken(Context ctx)
        throws HSRequestException, P4JavaException {
        String token = ctx.header("X-Auth-Token");
        if (StringUtils.isEmpty(token)) {
            throw new HSRequestException("hs.noXAuthToken");
        }
        // MessageDigest.isEqual compares the whole arrays rather than stopping at the first
        // differing byte, so the response time does not reveal how much of the token matched.
        byte[] expected = ServiceConfiguration.getIndexToken().getBytes(StandardCharsets.UTF_8);
        byte[] actual = token.getBytes(StandardCharsets.UTF_8);
        if (!MessageDigest.isEqual(expected, actual)) {
            throw new HSRequestException("hs.badXAuthToken");
        }
        LOGGER.info("[login] AuthToken");
        // A matching token yields the configured index account rather than a per-user session, and
        // getIndexConnection runs no checkLogin.
        return getIndexConnection();
    }

    /**
     * Return a connection for a request, using basic auth headers.
     */
    private static CloseableConnection getConnectionBasicAuth(Context ctx)
        throws HSRequestException, P4JavaException {
        AuthModel authModel = readBasic(ctx);
        LOGGER.info("[login] BasicAuth");
        return getConnection(authModel);
    }

    /**
     * Return a connection for a login request token, using Bearer auth headers.
     */
    private static CloseableConnection getConnectionBearerAuth(Context ctx)
        throws HSException, P4JavaException {
        AuthModel authModel = readBearer(ctx);
        LOGGER.info("[login] BearerAuth");
        return getConnection(authModel);
    }

    /**
     * Return a connection using the user, ticket and address of an auth model.
     */
    public static CloseableConnection getConnection(AuthModel authModel)
        throws P4JavaException {
        String user = authModel.getUser();
        String ticket = authModel.getTicket();
        String ip = authModel.getIp();
        return getConnection(user, ticket, ip);
    }

    /**
     * Return a checked connection for a particular server address, user and ticket.
     */
    public static CloseableConnection getConnection(String user, String ticket, String ip)
        throws P4JavaException {

        // Logged before the null check, so a missing address appears in the log as "null".
        LOGGER.info("[connect] " + user + "/" + ip);

        // Fails before any connection is opened; getConnection(Context) treats this like any other
        // failed attempt.
        if (ip == null) {
            throw new P4JavaException("hs.noIpAddress");
        }

        CloseableConnection p4 = ConnectionFactory.getConnection(ip);

        p4.setUserName(user);
        p4.setAuthTicket(ticket);

        // The callback is registered before checkLogin, so the status query issued there already
        // passes through it.
        ICommandCallback logging = new ConnectionLogging(p4);
        p4.registerCallback(logging);

        // The connection is closed here only on failure, because the caller never receives it; on
        // success ownership passes to the caller, who must close it.
        try {
            checkLogin(p4);
        } catch (P4JavaException e) {
            p4.close();
            throw e;
        }

        return p4;
    }

    /**
     * Return a local connection for the service account.
     */
    public static CloseableConnection getLocalConnection() throws P4JavaException {

        // Service-account credentials come from configuration rather than from a request.
        String user = ServiceConfiguration.getServiceUser();
        String ticket = ServiceConfiguration.getServiceTicket();

        CloseableConnection p4 = ConnectionFactory.getLocalConnection();

        p4.setUserName(user);
        p4.setAuthTicket(ticket);

        ICommandCallback logging = new ConnectionLogging(p4);
        p4.registerCallback(logging);

        try {
            checkLogin(p4);
        } catch (P4JavaException e) {
            p4.close();
            throw e;
        }

        return p4;
    }

    /**
     * Builds an index-account connection the same way as getLocalConnection but returns it without
     * calling checkLogin, so the index ticket is not validated here.
     */
    public static CloseableConnection getIndexConnection() throws P4JavaException {
        String user = ServiceConfiguration.getIndexUser();
        String ticket = ServiceConfiguration.getIndexTicket();

        CloseableConnection p4 = ConnectionFactory.getLocalConnection();

        p4.setUserName(user);
        p4.setAuthTicket(ticket);

        ICommandCallback logging = new ConnectionLogging(p4);
        p4.registerCallback(logging);

        return p4;
    }

    /**
     * Checks whether a Perforce connection has a valid logged in session.
     * It is possible for a Connection to be Auth not needed, or Auth expiring in hours.
     * In both cases this function will indicate the session is valid.
     * Will return a date if is a limited ticket and valid.
     * Will return "Far future" date if valid unlimited account (ticket).
     * Will return null if the login status is empty; any other status is thrown.
     *
     * @return Date object representing session lifetime.
     */
    private static Date checkLogin(CloseableConnection p4) throws P4JavaException {

        // Checked first so that getLoginStatus is never called on a connection that is not open.
        if (!p4.isConnected()) {
            throw new P4JavaException("hs.noConnection");
        }

        String loginStatus = p4.getLoginStatus();

        // An account that needs no ticket is reported as Date(Long.MAX_VALUE), the far-future
        // lifetime.
        if (loginStatus.contains("not necessary")) {
            return new Date(Long.MAX_VALUE);
        }

        // For example "... ticket expires in 11 hours 59 minutes." is handed to getExpiry to turn
        // into an absolute Date.
        if (loginStatus.contains("ticket expires in")) {
            return getExpiry(loginStatus);
        }

        // An empty status gives a null lifetime, which verifyTicket passes straight into the
        // AuthModel.
        if (loginStatus.isEmpty()) {
            return null;
        }

        // Any other status text becomes the exception message, so callers see the server's own
        // wording.
        throw new P4JavaException(loginStatus);
    }

    private static Date getExpiry(final String loginStatus) throws P4JavaException {
        try {
            // matches() anchors both ends, so the whole status must fit; the final "." matches any
            // single character. For "... expires in 2 hours 30 minutes." this gives (2*3600 +
            // 30*60) * 1000 = 9,000,000 ms added to the current time.
            final String pattern = ".* expires in (\\d+) hours (\\d+) minutes.";
            final Pattern regex = Pattern.compile(pattern);
            final Matcher matcher = regex.matcher(loginStatus);
            if (matcher.matches()) {
                String hourStr = matcher.group(1);
                String minStr = matcher.group(2);

                long hours = Long.parseLong(hourStr);
                long minutes = Long.parseLong(minStr);

                long milli = ((hours * 60 * 60) + (minutes * 60)) * 1000;
                return new Date(System.currentTimeMillis() + milli);
            }
        } catch (PatternSyntaxException | NumberFormatException e) {
            // A parse failure is only logged and then falls through to hs.badExpire, the same
            // result as a status that does not match.
            LOGGER.warn("Unable to parse expires time.");
        }
        throw new P4JavaException("hs.badExpire");
    }

    /**
     * Given a POJO with connection details verify them.
     *
     * @param loginModel containing user/ticket/ip.
     * @return the verified auth details.
     */
    public static AuthModel verifyLogin(final AuthModel loginModel) throws HSUnauthorized, HSP4JavaException {

        final String ip = loginModel.getIp();
        final String user = loginModel.getUser();
        final String ticket = loginModel.getTicket();

        // try-with-resources closes the connection once verifyTicket has read the user, ticket,
        // role and lifetime from it.
        try (CloseableConnection p4 = ConnectionSession.getConnection(user, ticket, ip)) {
            return verifyTicket(p4, ip);
        } catch (P4JavaException e) {
            // The server's message is appended after "^" to the hs.unauthorized key.
            throw new HSUnauthorized("hs.unauthorized^" + e.getLocalizedMessage());
        }

    }

    /**
     * Given a POJO with password details verify them.
     *
     * @param loginModel containing user/passwd/ip.
     * @return the auth details of the logged in session.
     */
    public static AuthModel login(final LoginRequestModel loginModel) throws HSUnauthorized, HSP4JavaException {

        final String ip = loginModel.getIp();
        final String user = loginModel.getUser();
        final String pass = loginModel.getPasswd();

        // ConnectionFactory is used directly because no ticket exists yet; the password login
        // below is what obtains one.
        try (CloseableConnection p4 = ConnectionFactory.getConnection(ip)) {
            p4.setUserName(user);

            try {
                // A rejected password becomes HSUnauthorized with the server's text, while
                // NullPointerError is reported as hs.noP4.
                p4.login(pass);
            } catch (AccessException e) {
                throw new HSUnauthorized("hs.unauthorized^" + e.getLocalizedMessage());
            } catch (NullPointerError e) {
                throw new HSP4JavaException("hs.noP4");
            }

            // After login the connection holds a session, so verifyTicket can read the new ticket,
            // role and lifetime.
            return verifyTicket(p4, ip);
        } catch (P4JavaException e) {
            throw new HSUnauthorized("hs.unauthorized^" + e.getLocalizedMessage());
        }

    }

    private static AuthModel verifyTicket(final CloseableConnection p4, final String ip) throws HSP4JavaException, P4JavaException {

        String user = p4.getUserName();
        String ticket = p4.getAuthTicket();

        // The ticket stored for this user and server address is also looked up, but it is used
        // only when the connection itself holds no ticket.
        String authTicket = p4.getAuthTicket(user, p4.getServerAddress());
        ticket = ticket == null ? authTicket : ticket;

        if (ticket == null) {
            throw new HSP4JavaException("hs.nullTicket");
        }

        // checkLogin runs last and throws on an unexpected status, so no AuthModel is built for a
        // session it rejects.
        Role role = checkAuthRole(p4);
        Date life = checkLogin(p4);

        return AuthModel.ticket(user, ticket, ip, role, life);

    }

    /**
     * Runs the protections command with -m, reads the permMax field of the first row and maps it
     * to a Role.
     */
    public static Role checkAuthRole(final CloseableConnection p4) throws HSP4JavaException {

        try {
            final List<Map<String, Object>> resultMaps = p4.execMapCmdList(
                CmdSpec.PROTECTS, new String[]{"-m"}, null);

            // No result rows means the lowest role rather than an error.
            if (resultMaps == null || resultMaps.isEmpty()) {
                return Role.USER;
            }

            final String permMax = resultMaps.get(0).get("permMax").toString();

            // Only "admin" and "super" raise the role; any other level falls through to USER at
            // the end.
            if ("admin".equals(permMax)) {
                return Role.ADMIN;
            }

            if ("super".equals(permMax)) {
                return Role.SUPER;
            }

        } catch (P4JavaException e) {
            throw new HSP4JavaException("hs.p4javaError^" + e.getLocalizedMessage());
        }

        return Role.USER;
    }

    public static AuthModel readLegacy(Context ctx) throws HSRequestException {
        // Query parameters supply the defaults, and a non-empty JSON body parsed as
        // LegacySearchFilter overrides each field that it sets to a non-empty value.
        String user = ctx.queryParam("user");
        String ticket = ctx.queryParam("ticket");
        if (!StringUtils.isEmpty(ctx.body())) {
            try {
                LegacySearchFilter filter = new Gson().fromJson(ctx.body(), LegacySearchFilter.class);
                if (filter != null) {
                    user = StringUtils.isEmpty(filter.getUserId()) ? user : filter.getUserId();
                    ticket = StringUtils.isEmpty(filter.getTicket()) ? ticket : filter.getTicket();
                }
            } catch (JsonSyntaxException e) {
                // Malformed JSON becomes a request error, which getConnection(Context) turns into
                // HSUnauthorized.
                throw new HSRequestException(e);
            }
        }
        // Both values are required whichever source they came from.
        if (StringUtils.isEmpty(user) || StringUtils.isEmpty(ticket)) {
            throw new HSRequestException("hs.noUserTicket");
        }
        // The address recorded is the IP of the incoming request.
        return AuthModel.ticket(user, ticket, ctx.ip());
    }

    /**
     * Return user:ticket from HTTP BASIC AUTH header.
     */
    public static AuthModel readBasic(Context ctx) throws HSRequestException {
        String authHeader = ctx.header("Authorization");
        // The prefix check is case-sensitive; the substring below uses "basic ", which has the
        // same length and only serves to skip the prefix.
        if (authHeader == null || !authHeader.startsWith("Basic ")) {
            throw new HSRequestException("hs.noBasicAuth");
        }
        String baseHeader = authHeader.substring("basic ".length());
        // A malformed Base64 value throws IllegalArgumentException from the decoder rather than
        // HSRequestException.
        byte[] bytes = Base64.getDecoder().decode(baseHeader);
        String decode = new String(bytes);
        // Exactly one ":" is required: "bob:ABC" gives ["bob", "ABC"], while "bob:" gives ["bob"]
        // because split drops trailing empty strings, and that case is rejected.
        String[] bits = decode.split(":");
        if (bits.length != 2) {
            throw new HSRequestException("hs.badBasicAuth");
        }
        String user = bits[0];
        String ticket = bits[1];
        String ip = ctx.ip();
        bits = ticket.split("/");
        if (bits.length == 2) {
            ticket = bits[0];
            ip = bits[1];
            try {
                // The boolean result is ignored; rejection arrives as an exception, and every
                // exception, including a failed name lookup, becomes hs.basicIpTrust.
                isTrustedAddress(ip);
            } catch (Exception e) {
                throw new HSRequestException("hs.basicIpTrust^" + e.getLocalizedMessage());
            }
        }
        LOGGER.info("[login] BasicAuth: " + user + "/" + ip);
        return AuthModel.ticket(user, ticket, ip);
    }

    /**
     * Return Perforce server details from a Bearer auth header.
     */
    public static AuthModel readBearer(final Context ctx) throws HSException {

        String token = ctx.header("Authorization");
        // "Bearer" may appear anywhere in the header; the token taken is the text after the first
        // "Bearer ", so "Bearer abc.def.ghi" yields "abc.def.ghi".
        if (token == null || !token.contains("Bearer")) {
            throw new HSRequestException("hs.noBearer");
        }

        String bearer = token.split("Bearer ")[1];

        return verifyBearer(bearer);
    }

    /**
     * Return Perforce server details from a JWT Bearer cookie.
     */
    public static AuthModel verifyCookie(final String token) throws HSException {
        // The null check is done here so that verifyBearer always receives a string from the
        // cookie path.
        if (token == null) {
            throw new HSRequestException("Cookie not found");
        }
        return verifyBearer(token);
    }

    /**
     * Return Perforce server details from a Websocket authenticated request.
     */
    public static AuthModel readWsBearer(final Context ctx) throws HSException {
        // The WebSocket path carries the token in the "token" query parameter instead of a header.
        String bearer = ctx.queryParam("token");
        return verifyBearer(bearer);
    }

    /**
     * The signature is checked with KeyManager's algorithm, and verify throws the unchecked
     * JWTVerificationException on failure instead of HSUnauthorized.
     */
    private static AuthModel verifyBearer(String bearer) throws HSUnauthorized {
        final Algorithm algorithm = KeyManager.getAlgorithm();
        final JWTVerifier verifier = JWT.require(algorithm).build();
        final DecodedJWT jwt = verifier.verify(bearer);
        final String uuid = jwt.getClaim("uuid").asString();
        // A valid signature is not enough, because the uuid must still be held by SessionManager;
        // a session removed there no longer authenticates its tokens.
        if (!SessionManager.has(uuid)) {
            throw new HSUnauthorized("hs.badBearAuth");
        }
        final String user = jwt.getSubject();
        // The token never carries the server ticket; it is looked up server-side by uuid.
        final String ticket = SessionManager.getP4Ticket(uuid);
        final String ip = jwt.getClaim("ipaddr").asString();
        final String roleStr = jwt.getClaim("level").asString();
        // Role.valueOf throws IllegalArgumentException if the level claim names no Role constant.
        final Role role = Role.valueOf(roleStr);
        final Date life = jwt.getClaim("life").asDate();
        final AuthModel authModel = AuthModel.ticket(user, ticket, ip, role, life);
        // The uuid is attached so later code can find the session this model came from.
        authModel.setUUID(uuid);
        return authModel;
    }

    public static boolean isTrustedAddress(String ip) throws Exception {
        // getByName accepts both literal addresses and host names, so a host name may trigger a
        // DNS lookup; loopback and wildcard addresses pass at once.
        InetAddress inetAddress = InetAddress.getByName(ip);
        if (inetAddress.isLoopbackAddress() || inetAddress.isAnyLocalAddress()) {
            LOGGER.info("Trusted local address: " + ip);
            return true;
        }
        // Each comma-separated configured entry is resolved and compared by address, so an entry
        // can be a host name that resolves to the given IP.
        String trustedString = ServiceConfiguration.getTrustedAddresses();
        String[] trustedArray = trustedString.split(",");
        for (String trusted : trustedArray) {
            InetAddress trustedAddress = InetAddress.getByName(trusted);
            if (inetAddress.equals(trustedAddress)) {
                LOGGER.info("Trusted whitelisted address: " + ip);
                return true;
            }
        }
        // This method never returns false; rejection is an exception carrying the address, which
        // readBasic converts into a request error.
        throw new P4JavaException("hs.badAddress^" + ip);
    }

}
