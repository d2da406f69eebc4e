/*
 * Serves admin-only REST endpoints under api/{ver}/config that read and change the service
 * configuration and the log4j2 XML file. routes registers every handler with the ADMIN_PLUS role.
 * Reads use ServiceConfiguration's in-memory properties, and writes go through saveConfiguration
 * or setProperty. reload rereads the configuration and then refreshes the default index. The log
 * endpoints read and overwrite the file named by getLog4j2Config, and posting a new file restarts
 * Log4j2 from it and reloads the log tail.
 */
package com.telsalix.search.controller;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telsalix.search.LogTail;
import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.elastic.DefaultIndex;
import com.telsalix.search.exception.HSElasticException;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSModelException;
import com.telsalix.search.exception.HSUnavailableException;
import com.telsalix.search.model.ReturnModel;
import com.telsalix.search.model.SearchConfigModel;
import com.telsalix.search.model.ValidateParams;
import com.telsalix.search.security.Role;

import io.javalin.apibuilder.ApiBuilder;
import io.javalin.http.Context;
import io.javalin.openapi.HttpMethod;
import io.javalin.openapi.OpenApi;
import io.javalin.openapi.OpenApiContent;
import io.javalin.openapi.OpenApiResponse;
import io.javalin.openapi.OpenApiSecurity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.ConfigurationFactory;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.xml.XmlConfigurationFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * API for retrieving and updating Perforce Search configuration values
 */
public class ConfigController {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigController.class);

    @OpenApi(
            summary = "Get the service configuration parameters and their current values",
            description = "Gets the service configuration parameters and their current values." +
                    "<br/>Supports X-Auth-Token authentication and bearer token authentication (admin or greater).",
            operationId = "configuration",
            path = "/config",
            security = {@OpenApiSecurity(name = "ApiKeyAuth"), @OpenApiSecurity(name = "BearerAuth")},
            versions = {"v1.2","v1.3","v1.4"},
            methods = HttpMethod.GET,
            responses = @OpenApiResponse(status = "200", content = @OpenApiContent(from = ReturnModel.class),
                    description = "Get the current values of the service configuration parameters. For example: <br/>"
            + "<pre>{<br/>" +
                    "  \"status\": {<br/>" +
                    "    \"code\": 200,<br/>" +
                    "    \"message\": \"OK\"<br/>" +
                    "  },<br/>" +
                    "  \"data\": [<br/>" +
                    "    {<br/>" +
                    "      \"com.telsalix.p4search.service.host\": \"0.0.0.0\",<br/>" +
                    "      \"com.telsalix.p4search.core.p4trust\": \"\",<br/>" +
                    "      \"com.telsalix.p4search.index.restricted\": \"true\",<br/>" +
                    "      \"com.telsalix.p4search.tika.maxfilesize\": \"10485760\",<br/>" +
                    "      \"com.telsalix.p4search.core.service.p4user\": \"p4search\",<br/>" +
                    "      \"com.telsalix.p4search.elastic.tracktotalhits\": \"10000\",<br/>" +
                    "      \"com.telsalix.p4search.service.version\": \"2021.3.2187544\",<br/>" +
                    "      \"com.telsalix.p4search.index.threads\": \"8\",<br/>" +
                    "      \"com.telsalix.p4search.service.keypass\": \"\",<br/>" +
                    "      \"com.telsalix.p4search.service.keystore\": \"\",<br/>" +
                    "      \"com.telsalix.p4search.index.bulksize\": \"10000\",<br/>" +
                    "      \"com.telsalix.p4search.core.allowed\": \"\", <br/>" +
                    "      \"com.telsalix.p4search.service.product\": \"p4search\",<br/>" +
                    "      \"com.telsalix.p4search.index.name\": \"perforce1\",<br/>" +
                    "      \"com.telsalix.p4search.core.service.p4ticket\": \"YOUR_P4_TICKET\",<br/>" +
                    "      \"com.telsalix.p4search.elastic.hosts\": \"http://localhost:9200\",<br/>" +
                    "      \"com.telsalix.p4search.service.port\": \"1601\",<br/>" +
                    "      \"com.telsalix.p4search.elastic.filter\": \"true\",<br/>" +
                    "      \"com.telsalix.p4search.elastic.user\": \"\",<br/>" +
                    "      \"com.telsalix.p4search.elastic.pass\": \"\",<br/>" +
                    "      \"com.telsalix.p4search.service.protocol\": \"http\",<br/>" +
                    "      \"com.telsalix.p4search.core.p4port\": \"localhost:1666\"<br/>" +
                    "    }<br/>" +
                    "  [<br/>" +
                    "} </pre>"),
            tags = "Config"
    )
    public static void routes() {
        LOGGER.info("Loading ConfigController.");

        // {ver} is a path parameter, so every version prefix reaches the same handlers, and
        // nothing here checks its value.
        ApiBuilder.path("api/{ver}/config", () -> {
            ApiBuilder.get(ConfigController::getConfig, Role.ADMIN_PLUS());
            ApiBuilder.post(ConfigController::postConfig, Role.ADMIN_PLUS());
            // The nested paths give config/log, config/property/{property} and config/reload.
            // reload is a GET even though it changes server state.
            ApiBuilder.path("log", () -> {
                ApiBuilder.get(ConfigController::getLogConfig, Role.ADMIN_PLUS());
                ApiBuilder.post(ConfigController::postLogConfig, Role.ADMIN_PLUS());
            });
            ApiBuilder.path("property/{property}", () -> {
                ApiBuilder.get(ConfigController::getProperty, Role.ADMIN_PLUS());
                ApiBuilder.put(ConfigController::putProperty, Role.ADMIN_PLUS());
            });
            ApiBuilder.path("reload", () -> {
                ApiBuilder.get(ConfigController::reload, Role.ADMIN_PLUS());
            });
        });
    }

    /**
     * Get the settings of all configuration parameters.
     *
     * @param  ctx                                               /api context
     *
     * @throws ConfigurationException                            Apache Commons Configuration exception
     * @throws IOException                                       IO exception
     * @throws HSModelException                                  Model exception
     */
    public static void getConfig(Context ctx) throws ConfigurationException, IOException, HSModelException {
        // The request's locale is handed to SearchConfigModel together with the full in-memory
        // property set, and the model is wrapped in the standard ok envelope.
        Locale locale = ValidateParams.locale(ctx);
        SearchConfigModel model = new SearchConfigModel(ServiceConfiguration.getProperties(), locale);
        ReturnModel.ok(model,ctx);
    }

    /**
     * Update the service configuration parameters.
     *
     * @param  ctx                                               /api context
     *
     * @throws ConfigurationException                            Apache Commons Configuration exception.
     * @throws HSException                                       IO exception.
     */
    public static void postConfig(Context ctx) throws ConfigurationException, HSException {
        // The body must be a flat JSON object of key/value pairs. For example,
        // {"com.telsalix.p4search.index.threads": 8} yields one property with the value "8",
        // because getAsString turns numbers into their string form. A body that is valid JSON but
        // not an object makes getAsJsonObject throw IllegalStateException.
        String requestBody = ctx.body();
        PropertiesConfiguration properties = new PropertiesConfiguration();
        JsonElement jsonElement = JsonParser.parseString(requestBody);
        JsonObject rootObject = jsonElement.getAsJsonObject();
        for (String key : rootObject.keySet()) {
            String value = rootObject.get(key).getAsString();
            properties.setProperty(key, value);
        }
        // Only the keys sent in the body are collected here, and saveConfiguration decides how
        // they combine with the existing settings. An IO failure is logged with its message and
        // rethrown as HSException.
        try {
            ServiceConfiguration.saveConfiguration(properties);
            ReturnModel.ok(ctx);
        }
        catch (IOException e) {
            LOGGER.error(e.getMessage());
            throw new HSException(e);
        }
    }

    /**
     * Return the current log4j2.xml contents.
     *
     * @param  ctx                                               /api context
     *
     * @throws IOException                                       If there was a problem reading file.
     */
    public static void getLogConfig(Context ctx) throws IOException {
        // The path is read from the configuration on each call, so a changed location applies at
        // once. A missing file is logged and raised as an IOException instead of returning empty
        // content.
        File destFile = new File(ServiceConfiguration.getLog4j2Config());
        if(!destFile.exists()) {
          String msg = "Error: log4j2.xml not found!";
          LOGGER.error(msg);
          throw new IOException(msg);
        }
        // The whole XML is returned as one UTF-8 string inside the ok envelope.
        String cfg = FileUtils.readFileToString(destFile, StandardCharsets.UTF_8);
        ReturnModel.ok(cfg, ctx);
    }

    /**
     * Save a new log4j2.xml configuration and reinitialize logging.
     *
     * @param  ctx                                               /api context
     *
     * @throws IOException                                       If there was a problem reading file.
     */
    public static void postLogConfig(Context ctx) throws IOException {
        // The body must be a JSON object whose data member holds the XML as a string. If data is
        // absent, get returns null and the following call throws NullPointerException.
        String requestBody = ctx.body();
        JsonElement jsonElement = JsonParser.parseString(requestBody);
        JsonObject rootObject = jsonElement.getAsJsonObject();
        String value = rootObject.get("data").getAsString();
        File destFile = new File(ServiceConfiguration.getLog4j2Config());
        // A failed setWritable is only logged. The write below still runs and throws IOException
        // if the file cannot be written.
        if(!destFile.setWritable(true)) {
            LOGGER.error("Unable to change the writable permission.");
        }
        LOGGER.info("Saving log4j2.xml: " + destFile.getAbsolutePath());
        // The file is overwritten before Log4j2 is touched, so the new XML persists even if
        // reinitialising fails.
        FileUtils.writeStringToFile(destFile, value, StandardCharsets.UTF_8);
        // The saved file, not the request string, is read back, so logging starts from exactly
        // what was written to disk.
        try(FileInputStream is = new FileInputStream(destFile)) {
            ConfigurationSource configurationSource = new ConfigurationSource(is);
            // Configurator.initialize is given a null class loader and the source read from the
            // file.
            Configurator.initialize(null, configurationSource);
            ConfigurationFactory factory = XmlConfigurationFactory.getInstance();
            LoggerContext context = (LoggerContext)LogManager.getContext(false);
            // The current LoggerContext is then started with an XML configuration parsed from the
            // same source, replacing the configuration its loggers use.
            Configuration configuration = factory.getConfiguration(context, configurationSource);
            context.start(configuration);
        }
        // LogTail.reload runs only after the new logging configuration has started.
        LogTail.reload();
        ReturnModel.ok(ctx);
    }

    /**
     * Get the setting of a configuration parameter.
     *
     * @param  ctx                                               /api context
     */
    public static void getProperty(Context ctx) {
        // Only keys starting with com.telsalix.p4search pass the check. For example,
        // config/property/com.telsalix.p4search.index.threads returns that setting, while any
        // other key fails with "Unknown property key" before the lookup.
        String property = ctx.pathParamAsClass("property", String.class).check(c -> c.startsWith("com.telsalix.p4search"), "Unknown property key").get();
        String value = ServiceConfiguration.getProperties().getString(property);
        ReturnModel.ok(value, ctx);
    }

    /**
     * Update the setting of a configuration parameter.
     *
     * @param  ctx                                               /api context
     *
     * @throws ConfigurationException                            Apache Commons Configuration exception
     * @throws IOException                                       IO exception
     */
    public static void putProperty(Context ctx) throws ConfigurationException, IOException {
        String property = ctx.pathParamAsClass("property", String.class).check(c -> c.startsWith("com.telsalix.p4search"), "Unknown property key").get();
        // The raw body, not JSON, becomes the new value. For example, a body of 8 sets the key to
        // "8". The key passes the same prefix check as in getProperty.
        String body = ctx.body();
        ServiceConfiguration.setProperty(property, body);
        ReturnModel.ok(ctx);
    }

    /**
     * Reload the configuration parameters into memory.
     *
     * @param  ctx                                               /api context
     *
     * @throws ConfigurationException                            Apache Commons Configuration exception.
     * @throws IOException                                       IO exception.
     * @throws HSElasticException                                Elasticsearch Perforce Search Plugin exception.
     * @throws HSUnavailableException                            Exception thrown if service is down.
     */
    public static void reload(Context ctx) throws ConfigurationException, IOException, HSElasticException, HSUnavailableException {
        // The configuration is reloaded first, so DefaultIndex.refresh runs after the new values
        // are in memory.
        ServiceConfiguration.loadConfiguration();
        DefaultIndex.refresh();
        ReturnModel.ok(ctx);
    }
}
