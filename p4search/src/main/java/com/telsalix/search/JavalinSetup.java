/*
 * Builds the HTTP server setup that is passed to Javalin.create. It sets JSON as the default
 * content type, lenient slash matching, classpath static files, optional TLS, generated OpenAPI
 * documents with a Swagger UI, CORS, security headers and a route overview, and adds the API
 * routes last. config is the entry point and passes the other private methods to the plugins as
 * callbacks. Protocol, keystore, host, port, origins and the external URL are all read from
 * ServiceConfiguration. swaggerCSP is public and is not called from here.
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

/**
 * Static methods for Javalin setup.
 */
public class JavalinSetup {

	private static final Logger LOGGER = LoggerFactory.getLogger(JavalinSetup.class);

	/**
	 * Only configures the server; the caller starts it. Plugins are registered first and the
	 * endpoints from JavalinEndpoints are added at the end.
	 */
	public static void config(final JavalinConfig config) {
		LOGGER.info("Starting Javalin...");

		config.http.defaultContentType = "application/json";
		// With both flags a request for //api//x/ is routed as /api/x.
		config.router.treatMultipleSlashesAsSingleSlash = true;
		config.router.ignoreTrailingSlashes = true;

		// serve static /public classpath resources
		config.staticFiles.add("/public", Location.CLASSPATH);
		config.showJavalinBanner = true;

		// TLS is enabled only when the protocol is exactly the lowercase string https; any other
		// value keeps plain HTTP.
		final String protocol = ServiceConfiguration.getProtocol();
		if ("https".equals(protocol)) {
			final String location = ServiceConfiguration.getKeystoreLocation();
			final String password = ServiceConfiguration.getKeystorePass();
			final SslPlugin sslPlugin = new SslPlugin(conf -> {
				conf.keystoreFromPath(location, password);
				// With insecure false no plain HTTP connector is opened, so the configured service
				// port serves HTTPS only.
				conf.insecure = false;
				conf.host = ServiceConfiguration.getHost();
				conf.securePort = ServiceConfiguration.getP4searchPort();
			});
			config.registerPlugin(sslPlugin);
		}

		// Both the OpenAPI and the Swagger plugins are given this path, and the UI at /swagger
		// loads its definition from it, so the two settings must stay equal.
		final String deprecatedDocsPath = "/openapi";
		final OpenApiPlugin openApiPlugin = new OpenApiPlugin(conf -> {
			conf.withDocumentationPath(deprecatedDocsPath);
			conf.withRoles(Role.ALL());
			// Runs once for each documented API version, and passes that version to getServer so
			// each definition points at its own /api/<version> base.
			conf.withDefinitionConfiguration(
					(version, definition) ->
							definition.withInfo(JavalinSetup::getOpenApiInfo)
									.withServer(openApiServer -> getServer(openApiServer, version))
									.withSecurity(getSecurity())
									.withDefinitionProcessor(JavalinSetup::getDefinitionProcessor)
			);
		});
		config.registerPlugin(openApiPlugin);

		final SwaggerPlugin swaggerPlugin = new SwaggerPlugin(conf -> {
			conf.setUiPath("/swagger");
			conf.setDocumentationPath(deprecatedDocsPath);
			conf.setRoles(Role.ALL());
		});
		config.registerPlugin(swaggerPlugin);


		// Every generated JSON schema is written to standard output, name first and then full
		// content, on each startup.
		for (final JsonSchemaResource schema : new JsonSchemaLoader().loadGeneratedSchemes()) {
			System.out.println(schema.getName());
			System.out.println(schema.getContentAsString());
		}

		// allowedOrigins and globalHeaders are callbacks that the bundled plugins call with their
		// own config objects.
		config.bundledPlugins.enableCors(JavalinSetup::allowedOrigins);
		// add x-frame etc. security headers to resources
		config.bundledPlugins.enableGlobalHeaders(JavalinSetup::globalHeaders);
		// show javalin routes
		config.bundledPlugins.enableRouteOverview("routes", Role.ALL());

		// Register API routes
		config.router.apiBuilder(JavalinEndpoints::routes);
	}

	/**
	 * This method sets global header security headers on every response.
	 *
	 * @param globalHeadersConfig GlobalHeadersConfig
	 */
	private static void globalHeaders(final GlobalHeadersConfig globalHeadersConfig) {
		// These headers go on every response, including the Swagger UI pages; the looser
		// swaggerCSP policy is not applied here.
		globalHeadersConfig.contentSecurityPolicy(globalCSP());
		globalHeadersConfig.xFrameOptions(GlobalHeadersConfig.XFrameOptions.DENY);
		globalHeadersConfig.xContentTypeOptionsNoSniff();
		final String protocol = ServiceConfiguration.getProtocol();
		if ("https".equals(protocol)) {
			// only for SSL, two years, inc. subdomains
			globalHeadersConfig.strictTransportSecurity(Duration.ofDays(730), true);
		}
	}

	/**
	 * This method separates the global CSP from the Swagger UI CSP.
	 * The script hash below allows one specific inline script.
	 *
	 * @return String
	 */
	private static String globalCSP() {
		final String swaggerHash = "sha256-+8obLwkhaPbnV5SkVoA5Lg9CzPvhm6RU9otZMVzif88=";
		// Inline scripts run only if their hash matches the one above, while inline styles are
		// always allowed; the named external hosts are allowed per directive, and images may also
		// come from map tile hosts.
		return "default-src 'self';" +
				"script-src 'self' 'unsafe-eval' '" + swaggerHash + "' https://unpkg.com;" +
				"style-src 'self' 'unsafe-inline' https://unpkg.com;" +
				"connect-src 'self' data: blob: https://unpkg.com;" +
				"img-src 'self'  data: blob: https://unpkg.com https://*.openstreetmap.org;" +
				"base-uri 'self';" +
				"form-action 'self'";
	}

	/**
	 * This method supports Swagger UI, which needs inline scripts and eval.
	 *
	 * @return String
	 */
	public static String swaggerCSP() {
		// Unlike globalCSP this allows any inline script, the validator host and a font-src
		// directive; the directives are joined with a semicolon and a space.
		return "default-src 'self'; " +
				"script-src 'self' 'unsafe-inline' 'unsafe-eval' https://unpkg.com https://validator.swagger.io; " +
				"style-src 'self' 'unsafe-inline' https://unpkg.com https://validator.swagger.io; " +
				"img-src 'self' data: blob: https://unpkg.com https://validator.swagger.io; " +
				"font-src 'self' https://unpkg.com https://validator.swagger.io; " +
				"connect-src 'self' data: blob: https://unpkg.com https://validator.swagger.io; " +
				"base-uri 'self'; " +
				"form-action 'self'";
	}

	/**
	 * Configures the allowed CORS origins and exposed headers.
	 * Falls back to the external URL when no origins are configured.
	 *
	 * @param corsConfig CorsPluginConfig
	 */
	private static void allowedOrigins(final CorsPluginConfig corsConfig) {
		// Both lists are read on every call. Each branch adds one rule that allows credentials and
		// exposes the same headers; only the allowed hosts differ.
		final List<String> origins = ServiceConfiguration.getAllowedOrigin();
		final List<String> exposeHeaders = ServiceConfiguration.getExposedHeaders();
		// With no configured origins, the only allowed origin is the service's own external URL.
		if (origins.isEmpty()) {
			corsConfig.addRule(r -> {
				r.allowHost(ServiceConfiguration.getExternalUrl());
				r.allowCredentials = true;
				exposeHeaders.forEach(r::exposeHeader);
			});
		} else {
			corsConfig.addRule(r -> {
				origins.forEach(r::allowHost);
				r.allowCredentials = true;
				exposeHeaders.forEach(r::exposeHeader);
			});
		}
	}

	/**
	 * Only the version comes from configuration, so the documented version follows the build; all
	 * other fields are fixed text.
	 */
	private static void getOpenApiInfo(final OpenApiInfo openApiInfo) {
		final OpenApiContact openApiContact = new OpenApiContact();
		openApiContact.setName("Vendor Support");
		openApiContact.setUrl("https://www.vendor.example/support");

		final OpenApiLicense openApiLicense = new OpenApiLicense();
		openApiLicense.setName("Software license agreement for Helix Search");
		openApiLicense.setIdentifier("Vendor EULA");
		openApiLicense.setUrl("https://www.vendor.example/doc.current/user/p4search_license.txt");

		openApiInfo.setTitle("Helix Search REST API");
		openApiInfo.setSummary("OpenAPI documentation for Helix Search REST API");
		openApiInfo.setDescription("Helix Search service indexes " +
				"Helix Core metadata and file content.<br/>" +
				"It allows searching for code, libraries, and images using thumbnail generation " +
				"and Artificial Intelligence (AI) tags for a wide range of digital assets.");
		openApiInfo.setTermsOfService("https://www.vendor.example/license-agreements");
		openApiInfo.setContact(openApiContact);
		openApiInfo.setLicense(openApiLicense);
		openApiInfo.setVersion(ServiceConfiguration.getBuildVersion());
	}

	/**
	 * Builds the server entry from the scheme and host of the external URL, always with an
	 * explicit port and the path /api/<version>. Any path in the external URL is dropped.
	 */
	private static void getServer(final OpenApiServer openApiServer, final String version) {
		final String external = ServiceConfiguration.getExternalUrl();
		try {
			final URL extURL = new URL(external);
			final String protocol = extURL.getProtocol();
			final String host = extURL.getHost();
			// A missing port is filled from the scheme default, so an https URL without a port
			// gives :443 and an http one gives :80.
			final String port = Integer.toString(extURL.getPort() != -1 ? extURL.getPort() : extURL.getDefaultPort());
			openApiServer.setUrl(protocol + "://" + host + ":" + port + "/api" + "/" + version);
		} catch (MalformedURLException e) {
			// On a malformed URL only an error is logged and setUrl is not called, so the
			// definition keeps whatever server URL the plugin already had.
			LOGGER.error("Bad external URL: " + e.getLocalizedMessage());
		}
	}

	/**
	 * Declares three alternative schemes: HTTP basic, bearer token, and an API key sent in the
	 * X-Auth-Token request header.
	 */
	private static SecurityComponentConfiguration getSecurity() {
		return new SecurityComponentConfiguration()
				.withSecurityScheme("BasicAuth", new BasicAuth())
				.withSecurityScheme("BearerAuth", new BearerAuth())
				.withSecurityScheme("ApiKeyAuth", new ApiKeyAuth("header", "X-Auth-Token"));
	}

	/**
	 * Serialises the finished definition as indented JSON, which is the text served at the
	 * documentation path.
	 */
	private static String getDefinitionProcessor(final ObjectNode content) {
		return content.toPrettyString();
	}

}
