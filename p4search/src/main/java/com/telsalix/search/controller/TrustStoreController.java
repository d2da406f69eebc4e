/*
 * Registers the trust store REST routes under api/{ver}/truststore. Each handler reads the
 * lower-cased alias from the path where there is one, calls the shared CertManager singleton for
 * either the trusted store or the pending set, and replies through ReturnModel.ok. The two list
 * handlers turn the alias-to-certificate maps into lists of small string maps through describe. An
 * unknown alias raises HSNotFoundException before CertManager is changed, and an unreadable
 * certificate body raises HSRequestException.
 */
package com.telsalix.search.controller;

import com.telsalix.search.exception.HSNotFoundException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.model.ReturnModel;
import com.telsalix.search.security.CertManager;
import com.telsalix.search.security.Role;

import io.javalin.apibuilder.ApiBuilder;
import io.javalin.http.Context;
import io.javalin.openapi.HttpMethod;
import io.javalin.openapi.OpenApi;
import io.javalin.openapi.OpenApiContent;
import io.javalin.openapi.OpenApiParam;
import io.javalin.openapi.OpenApiRequestBody;
import io.javalin.openapi.OpenApiResponse;
import io.javalin.openapi.OpenApiSecurity;
import io.javalin.openapi.OpenApis;

import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists, trusts and deletes the Elasticsearch server certificates held by {@link CertManager}:
 * the trusted ones (in the trust store) and the pending ones (read from Elasticsearch but not yet trusted).
 * Certificates are named by their alias, the lower-case subject name.
 */
public class TrustStoreController {

    private static final Logger LOGGER = LoggerFactory.getLogger(TrustStoreController.class);

    /**
     * Appended to every OpenAPI description below; the leading <br/> starts the note on its own
     * line when the description is shown as HTML.
     */
    private static final String AUTH_NOTE = "<br/>Supports X-Auth-Token authentication and bearer token authentication (admin or greater).";

    /**
     * These annotations only document the routes and do not register them. Their paths omit the
     * api/{ver} prefix that routes() uses, so a route changed there must be changed here by hand
     * to keep the documentation accurate.
     */
    @OpenApis({
        @OpenApi(summary = "List trusted certificates", description = "Lists the Elasticsearch certificates in the trust store." + AUTH_NOTE,
            operationId = "trustedCerts", path = "/truststore", methods = HttpMethod.GET,
            security = {@OpenApiSecurity(name = "ApiKeyAuth"), @OpenApiSecurity(name = "BearerAuth")},
            versions = {"v1.2", "v1.3", "v1.4"}, tags = "Trust store",
            responses = @OpenApiResponse(status = "200", content = @OpenApiContent(from = ReturnModel.class),
                description = "A list of {alias, subject, issuer, expires}.")),
        @OpenApi(summary = "Trust a certificate", description = "Adds an X.509 certificate (PEM or DER body) to the trust store." + AUTH_NOTE,
            operationId = "addCert", path = "/truststore", methods = HttpMethod.POST,
            security = {@OpenApiSecurity(name = "ApiKeyAuth"), @OpenApiSecurity(name = "BearerAuth")},
            versions = {"v1.2", "v1.3", "v1.4"}, tags = "Trust store",
            requestBody = @OpenApiRequestBody(description = "X.509 certificate", content = @OpenApiContent(from = String.class)),
            responses = @OpenApiResponse(status = "200", content = @OpenApiContent(from = ReturnModel.class))),
        @OpenApi(summary = "Delete a trusted certificate", description = "Removes a certificate from the trust store." + AUTH_NOTE,
            operationId = "deleteCert", path = "/truststore/{alias}", methods = HttpMethod.DELETE,
            security = {@OpenApiSecurity(name = "ApiKeyAuth"), @OpenApiSecurity(name = "BearerAuth")},
            versions = {"v1.2", "v1.3", "v1.4"}, tags = "Trust store",
            pathParams = @OpenApiParam(name = "alias", description = "Certificate alias", required = true),
            responses = {@OpenApiResponse(status = "200", content = @OpenApiContent(from = ReturnModel.class)),
                @OpenApiResponse(status = "404", content = @OpenApiContent(from = ReturnModel.class))}),
        @OpenApi(summary = "List pending certificates", description = "Lists the Elasticsearch certificates read on start that are not yet trusted." + AUTH_NOTE,
            operationId = "pendingCerts", path = "/truststore/pending", methods = HttpMethod.GET,
            security = {@OpenApiSecurity(name = "ApiKeyAuth"), @OpenApiSecurity(name = "BearerAuth")},
            versions = {"v1.2", "v1.3", "v1.4"}, tags = "Trust store",
            responses = @OpenApiResponse(status = "200", content = @OpenApiContent(from = ReturnModel.class),
                description = "A list of {alias, subject, issuer, expires}.")),
        @OpenApi(summary = "Trust all pending certificates", description = "Moves every pending certificate into the trust store." + AUTH_NOTE,
            operationId = "trustAllCerts", path = "/truststore/pending", methods = HttpMethod.POST,
            security = {@OpenApiSecurity(name = "ApiKeyAuth"), @OpenApiSecurity(name = "BearerAuth")},
            versions = {"v1.2", "v1.3", "v1.4"}, tags = "Trust store",
            responses = @OpenApiResponse(status = "200", content = @OpenApiContent(from = ReturnModel.class))),
        @OpenApi(summary = "Discard all pending certificates", description = "Clears the pending certificates." + AUTH_NOTE,
            operationId = "clearPendingCerts", path = "/truststore/pending", methods = HttpMethod.DELETE,
            security = {@OpenApiSecurity(name = "ApiKeyAuth"), @OpenApiSecurity(name = "BearerAuth")},
            versions = {"v1.2", "v1.3", "v1.4"}, tags = "Trust store",
            responses = @OpenApiResponse(status = "200", content = @OpenApiContent(from = ReturnModel.class))),
        @OpenApi(summary = "Trust a pending certificate", description = "Moves one pending certificate into the trust store." + AUTH_NOTE,
            operationId = "trustCert", path = "/truststore/pending/{alias}", methods = HttpMethod.POST,
            security = {@OpenApiSecurity(name = "ApiKeyAuth"), @OpenApiSecurity(name = "BearerAuth")},
            versions = {"v1.2", "v1.3", "v1.4"}, tags = "Trust store",
            pathParams = @OpenApiParam(name = "alias", description = "Certificate alias", required = true),
            responses = {@OpenApiResponse(status = "200", content = @OpenApiContent(from = ReturnModel.class)),
                @OpenApiResponse(status = "404", content = @OpenApiContent(from = ReturnModel.class))}),
        @OpenApi(summary = "Discard a pending certificate", description = "Removes one pending certificate." + AUTH_NOTE,
            operationId = "deletePendingCert", path = "/truststore/pending/{alias}", methods = HttpMethod.DELETE,
            security = {@OpenApiSecurity(name = "ApiKeyAuth"), @OpenApiSecurity(name = "BearerAuth")},
            versions = {"v1.2", "v1.3", "v1.4"}, tags = "Trust store",
            pathParams = @OpenApiParam(name = "alias", description = "Certificate alias", required = true),
            responses = {@OpenApiResponse(status = "200", content = @OpenApiContent(from = ReturnModel.class)),
                @OpenApiResponse(status = "404", content = @OpenApiContent(from = ReturnModel.class))})
    })
    public static void routes() {
        LOGGER.info("Loading TrustStoreController.");

        // "pending" is registered before "{alias}" so that it is matched first
        ApiBuilder.path("api/{ver}/truststore", () -> {
            // GET and POST on the base path itself (no sub-path) list the trusted certificates and
            // add one from the request body; all eight routes require Role.ADMIN_PLUS().
            ApiBuilder.get(TrustStoreController::listTrusted, Role.ADMIN_PLUS());
            ApiBuilder.post(TrustStoreController::addCert, Role.ADMIN_PLUS());
            ApiBuilder.path("pending", () -> {
                ApiBuilder.get(TrustStoreController::listPending, Role.ADMIN_PLUS());
                ApiBuilder.post(TrustStoreController::trustAll, Role.ADMIN_PLUS());
                ApiBuilder.delete(TrustStoreController::clearPending, Role.ADMIN_PLUS());
                // With the pending block nested first, DELETE api/v1.3/truststore/pending/abc
                // reaches deletePending, while DELETE api/v1.3/truststore/abc falls through to
                // deleteTrusted below.
                ApiBuilder.post("{alias}", TrustStoreController::trustPending, Role.ADMIN_PLUS());
                ApiBuilder.delete("{alias}", TrustStoreController::deletePending, Role.ADMIN_PLUS());
            });
            ApiBuilder.delete("{alias}", TrustStoreController::deleteTrusted, Role.ADMIN_PLUS());
        });
    }

    /**
     * A KeyStoreException from reading the store is not caught here and leaves the handler as is.
     */
    public static void listTrusted(Context ctx) throws KeyStoreException {
        ReturnModel.ok(describe(CertManager.getInstance().getCerts()), ctx);
    }

    /**
     * The raw body bytes go to CertManager unchanged, so it decides between PEM and DER.
     */
    public static void addCert(Context ctx) throws KeyStoreException, HSRequestException {
        try {
            CertManager.getInstance().addX509CertificateToTrustStore(ctx.bodyAsBytes());
        } catch (CertificateException e) {
            // Wrapping the CertificateException keeps the parser's message and reports a malformed
            // body as a request error, not a key store failure; no response is written before this
            // point.
            throw new HSRequestException("Invalid certificate: " + e.getLocalizedMessage());
        }
        ReturnModel.ok(ctx);
    }

    public static void deleteTrusted(Context ctx) throws KeyStoreException, HSNotFoundException {
        // Aliases are stored as lower-case subject names, so a path alias of CN=ES01 is looked up
        // as cn=es01.
        String alias = ctx.pathParam("alias").toLowerCase();
        CertManager certManager = CertManager.getInstance();
        // Checking first means an unknown alias is reported as not found and deleteCert is only
        // called for an alias the store holds.
        if (!certManager.getCerts().containsKey(alias)) {
            throw new HSNotFoundException("Certificate not found: " + alias);
        }
        certManager.deleteCert(alias);
        ReturnModel.ok(ctx);
    }

    /**
     * Unlike the trusted list, reading the pending set declares no checked exception.
     */
    public static void listPending(Context ctx) {
        ReturnModel.ok(describe(CertManager.getInstance().listPendingCerts()), ctx);
    }

    public static void trustAll(Context ctx) throws KeyStoreException {
        // Every pending certificate is written to the trust store in one call; ok is sent only if
        // no KeyStoreException was thrown.
        CertManager.getInstance().trustAllCerts();
        ReturnModel.ok(ctx);
    }

    public static void clearPending(Context ctx) {
        CertManager.getInstance().clearPending();
        ReturnModel.ok(ctx);
    }

    public static void trustPending(Context ctx) throws KeyStoreException, HSNotFoundException {
        // pendingAlias has already thrown HSNotFoundException if the alias is not pending, so
        // trustPendingCert only sees known aliases.
        String alias = pendingAlias(ctx);
        CertManager.getInstance().trustPendingCert(alias);
        ReturnModel.ok(ctx);
    }

    public static void deletePending(Context ctx) throws HSNotFoundException {
        // Shares pendingAlias with trustPending, so both report a missing pending alias with the
        // same message.
        String alias = pendingAlias(ctx);
        CertManager.getInstance().deletePendingCert(alias);
        ReturnModel.ok(ctx);
    }

    /**
     * Looks only in the pending set: an alias that is trusted but no longer pending is not found
     * here.
     */
    private static String pendingAlias(Context ctx) throws HSNotFoundException {
        String alias = ctx.pathParam("alias").toLowerCase();
        if (!CertManager.getInstance().listPendingCerts().containsKey(alias)) {
            throw new HSNotFoundException("Pending certificate not found: " + alias);
        }
        return alias;
    }

    /**
     * Describe certificates by alias, subject, issuer and expiry date.
     */
    private static List<Map<String, String>> describe(Map<String, Certificate> certs) {
        // One entry per certificate, in the iteration order of the given map; an empty map gives
        // an empty list.
        List<Map<String, String>> list = new ArrayList<>();
        for (Map.Entry<String, Certificate> entry : certs.entrySet()) {
            // LinkedHashMap keeps the keys in the order alias, subject, issuer, expires for every
            // entry.
            Map<String, String> cert = new LinkedHashMap<>();
            cert.put("alias", entry.getKey());
            // A certificate that is not X.509 is still listed, but its map holds only the alias.
            if (entry.getValue() instanceof X509Certificate x509) {
                // getName() gives the distinguished name in RFC 2253 form, for example
                // CN=es01,O=Example.
                cert.put("subject", x509.getSubjectX500Principal().getName());
                cert.put("issuer", x509.getIssuerX500Principal().getName());
                // Instant.toString() renders the expiry as ISO-8601 in UTC, ending in Z.
                cert.put("expires", x509.getNotAfter().toInstant().toString());
            }
            list.add(cert);
        }
        return list;
    }
}
