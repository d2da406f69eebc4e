/*
 * Builds the Javalin server configuration that Main passes to Javalin.create. config sets default
 * content type and routing rules, optionally adds TLS from a keystore, registers OpenAPI and
 * Swagger plugins that share one documentation path, enables CORS, global security headers and a
 * route overview, and mounts the endpoint routes. The private helpers are callbacks that those
 * plugins invoke to fill in headers, CORS rules, API info, the server URL, security schemes and
 * the rendered definition. Protocol, host, port, origins and URLs all come from
 * ServiceConfiguration.
 */
package com.telsalix.search;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.security.Role;

import io.javalin.community.ssl.SslPlugin;
import io.javalin.config.JavalinConfig;
import io.javalin.http.staticfiles.Location;
import io.javalin.openapi.ApiKeyAuth;
import io.javalin.openapi.BasicAuth;
import io.javalin.openapi.BearerAuth;
import io.javalin.openapi.JsonSchemaLoader;
import io.javalin.openapi.JsonSchemaResource;
import io.javalin.openapi.OpenApiContact;
import io.javalin.openapi.OpenApiInfo;
import io.javalin.openapi.OpenApiLicense;
import io.javalin.openapi.OpenApiServer;
import io.javalin.openapi.plugin.OpenApiPlugin;
import io.javalin.openapi.plugin.SecurityComponentConfiguration;
import io.javalin.openapi.plugin.swagger.SwaggerPlugin;
import io.javalin.plugin.bundled.CorsPluginConfig;
import io.javalin.plugin.bundled.GlobalHeadersConfig;

import java.net.MalformedURLException;
import java.net.URL;
import java.time.Duration;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavalinSetup {

    private final static Logger LOGGER = LoggerFactory.getLogger(JavalinSetup.class);

    /**
     * Configure the Javalin server.
     * @param config the Javalin config object
     */
    public static void config(JavalinConfig config) {
        LOGGER.info("Starting Javalin...");

        // set up default handlers
        config.http.defaultContentType = "application/json";
        // With both router flags set, "/api//x/" is matched the same as "/api/x".
        config.router.treatMultipleSlashesAsSingleSlash = true;
        config.router.ignoreTrailingSlashes = true;
        config.staticFiles.add("/public", Location.CLASSPATH);
        config.showJavalinBanner = true;

        // setup keystore
        String protocol = ServiceConfiguration.getProtocol();
        // Any other protocol value skips the plugin, so no TLS is set up and the server serves
        // plain HTTP on the port Main passes to start.
        if ("https".equals(protocol)) {
            String location = ServiceConfiguration.getKeystoreLocation();
            String password = ServiceConfiguration.getKeystorePass();
            SslPlugin sslPlugin = new SslPlugin(conf -> {
                conf.keystoreFromPath(location, password);
                // Setting insecure to false leaves the plugin without a plain HTTP connector, so
                // only the secure port is opened.
                conf.insecure = false;
                conf.host = ServiceConfiguration.getHost();
                conf.securePort = ServiceConfiguration.getP4searchPort();
            });
            config.registerPlugin(sslPlugin);
        }

        // Open API plugin
        String deprecatedDocsPath = "/openapi";
        // The OpenAPI plugin serves the generated definition at deprecatedDocsPath, and the
        // Swagger plugin below reads it from that same path, so the two paths must stay equal.
        OpenApiPlugin openApiPlugin = new OpenApiPlugin(conf -> {
            conf.withDocumentationPath(deprecatedDocsPath);
            conf.withRoles(Role.ALL());
            // The lambda is called for each documented version; that version string is passed on
            // to getServer, which builds the server URL for that version.
            conf.withDefinitionConfiguration((version, definition) -> definition
                    .withInfo(JavalinSetup::getOpenApiInfo)
                    .withServer(openApiServer -> getServer(openApiServer, version))
                    .withSecurity(getSecurity())
                    .withDefinitionProcessor(JavalinSetup::getDefinitionProcessor)
            );
        });
        config.registerPlugin(openApiPlugin);

        SwaggerPlugin swaggerPlugin = new SwaggerPlugin(conf -> {
            conf.setUiPath("/swagger");
            conf.setDocumentationPath(deprecatedDocsPath);
            conf.setRoles(Role.ALL());
        });
        config.registerPlugin(swaggerPlugin);

        // print the generated JSON schemas
        for (JsonSchemaResource generatedJsonSchema : new JsonSchemaLoader().loadGeneratedSchemes()) {
            System.out.println(generatedJsonSchema.getName());
            System.out.println(generatedJsonSchema.getContentAsString());
        }

        // allow origins as configured
        config.bundledPlugins.enableCors(JavalinSetup::allowedOrigins);

        // add headers for all requests
        config.bundledPlugins.enableGlobalHeaders(JavalinSetup::globalHeaders);

        // Exposes the route overview at "routes", limited to the roles that Role.ALL returns.
        config.bundledPlugins.enableRouteOverview("routes", Role.ALL());

        // provides grouping/filters api endpoints
        config.router.apiBuilder(JavalinEndpoints::routes);
    }

    /**
     * Builds the policy as one concatenated string, so each directive must keep its trailing
     * semicolon. The hash source in script-src lets an inline script run only if its digest
     * matches, while scripts otherwise come from self or the listed host.
     */
    private static void globalHeaders(GlobalHeadersConfig globalHeadersConfig) {
        String swaggerHash = "sha256-+8obLwkhaPbnV5SkVoA5Lg9CzPvhm6RU9otZMVzif88=";
        globalHeadersConfig.contentSecurityPolicy("default-src 'self';" +
            "script-src 'self' '" + swaggerHash + "' https://unpkg.com;" +
            "style-src 'self' 'unsafe-inline' https://unpkg.com;" +
            "connect-src 'self' data: blob: https://unpkg.com;" +
            "img-src 'self'  data: blob: https://unpkg.com https://*.openstreetmap.org;" +
            "base-uri 'self';" +
            "form-action 'self'"
        );

        // Specifies whether the page can be be embedded inside
        // a frame, iframe, or object.
        globalHeadersConfig.xFrameOptions(GlobalHeadersConfig.XFrameOptions.DENY);

        // Helps to prevent Internet Explorer and Google Chrome Frame from
        // sniffing a response away from the declared content-type.
        globalHeadersConfig.xContentTypeOptionsNoSniff();

        // Enforces secure (HTTP over SSL/TLS) connections
        String protocol = ServiceConfiguration.getProtocol();
        // HSTS is only sent over https, for 730 days; the true flag adds includeSubDomains.
        if ("https".equals(protocol)) {
            globalHeadersConfig.strictTransportSecurity(Duration.ofDays(730), true);
        }
    }

    /**
     * Every rule allows credentials and exposes the same configured headers; only the allowed host
     * differs.
     */
    private static void allowedOrigins(CorsPluginConfig corsConfig) {
        List<String> origins = ServiceConfiguration.getAllowedOrigin();
        List<String> exposeHeaders = ServiceConfiguration.getExposedHeaders();
        // With no configured origins the only allowed origin is the service's own external URL.
        if (origins.isEmpty()) {
            corsConfig.addRule(r -> {
                r.allowHost(ServiceConfiguration.getExternalUrl());
                r.allowCredentials = true;
                exposeHeaders.forEach(r::exposeHeader);
            });
        } else {
            // Adds one rule per configured origin, and each lambda captures its own origin value.
            for (String origin : origins) {
                corsConfig.addRule(r -> {
                    r.allowHost(origin);
                    r.allowCredentials = true;
                    exposeHeaders.forEach(r::exposeHeader);
                });
            }
        }
    }

    /**
     * Fills in the title, description, contact, license and terms of the API documentation; only
     * the version is read from ServiceConfiguration, at build time of the definition.
     */
    private static void getOpenApiInfo(OpenApiInfo openApiInfo) {
        OpenApiContact openApiContact = new OpenApiContact();
        openApiContact.setName("Perforce Support");
        openApiContact.setUrl("https://www.telsalix.com/support");

        OpenApiLicense openApiLicense = new OpenApiLicense();
        openApiLicense.setName("Software license agreement for Helix Search");
        openApiLicense.setIdentifier("Perforce EULA");
        openApiLicense.setUrl("https://www.telsalix.com/perforce/doc.current/user/p4search_license.txt");

        openApiInfo.setTitle("Helix Search REST API");
        openApiInfo.setSummary("OpenAPI documentation for Helix Search REST API");
        openApiInfo.setDescription(
                """
                Helix Search service indexes Helix Core metadata and file content.<br/>\
                It allows searching for code, libraries, and images using thumbnail generation \
                and Artificial Intelligence (AI) tags for a wide range of digital assets.\
                """
        );
        openApiInfo.setTermsOfService("https://www.telsalix.com/license-agreements");
        openApiInfo.setContact(openApiContact);
        openApiInfo.setLicense(openApiLicense);

        openApiInfo.setVersion(ServiceConfiguration.getBuildVersion());
    }

    /**
     * Derives the documented server base from the external URL.
     */
    private static void getServer(OpenApiServer openApiServer, String version) {
        String external = ServiceConfiguration.getExternalUrl();
        try {
            URL extURL = new URL(external);
            String protocol = extURL.getProtocol();
            String host = extURL.getHost();
            String port = Integer.toString(extURL.getPort() != -1 ? extURL.getPort() : extURL.getDefaultPort());
            openApiServer.setUrl(protocol + "://" + host + ":" + port + "/api/" + version);
        } catch (MalformedURLException e) {
            LOGGER.error("Bad external URL: " + e.getLocalizedMessage());
        }
    }

    /**
     * Declares three security schemes; the API key is expected in the X-Auth-Token request header.
     */
    private static SecurityComponentConfiguration getSecurity() {
        return new SecurityComponentConfiguration()
                .withSecurityScheme("BasicAuth", new BasicAuth())
                .withSecurityScheme("BearerAuth", new BearerAuth())
                .withSecurityScheme("ApiKeyAuth", new ApiKeyAuth("header", "X-Auth-Token"));
    }

    /**
     * Returns the definition as indented JSON text.
     */
    private static String getDefinitionProcessor(ObjectNode content) {
        // renders the definition
        return content.toPrettyString();
    }
}
