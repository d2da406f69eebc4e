/*
 * Gives admin-only access to the service's log files over HTTP and streams the live log to
 * websocket clients. The REST handlers list log files, delete or download one by name, and report
 * the current live log's name, resolving names through LogTail. Websocket clients are kept in a
 * shared concurrent map from their context to the time of their connect or latest ping. onConnect
 * sends the live-log limit and the buffered log, onMessage answers reload and ping requests, and
 * broadcast pushes a single new line to every open session.
 */
package com.telsalix.search.controller;

import com.telsalix.search.LogTail;
import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSNotFoundException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.model.LogFileModel;
import com.telsalix.search.model.ReturnModel;
import com.telsalix.search.model.ValidateParams;
import com.telsalix.search.security.Role;

import io.javalin.http.Context;
import io.javalin.openapi.HttpMethod;
import io.javalin.openapi.OpenApi;
import io.javalin.openapi.OpenApiParam;
import io.javalin.openapi.OpenApiResponse;
import io.javalin.openapi.OpenApiSecurity;
import io.javalin.openapi.OpenApis;
import io.javalin.websocket.WsCloseContext;
import io.javalin.websocket.WsConnectContext;
import io.javalin.websocket.WsContext;
import io.javalin.websocket.WsMessageContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kong.unirest.json.JSONObject;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static io.javalin.apibuilder.ApiBuilder.delete;
import static io.javalin.apibuilder.ApiBuilder.get;
import static io.javalin.apibuilder.ApiBuilder.path;
import static io.javalin.apibuilder.ApiBuilder.ws;

/**
 * Log controller.
 */
public class LoggingController {
    private static final Logger LOGGER = LoggerFactory.getLogger(LoggingController.class);
    /**
     * Maps each connected websocket context to the time it connected, refreshed on every ping; a
     * concurrent map lets connect, close, ping and broadcast touch it without extra locking.
     */
    private static Map<WsContext, Date> sessions;

    static {
        sessions = new ConcurrentHashMap<>();
    }

    /**
     * Api mapping for handling get requests for get a list of log files, live log streaming, downloading
     * a log file, and deleting a log file.
     */
    @OpenApis(
            {
                    @OpenApi(
                            summary = "Stream live logs using a websocket",
                            description = "Streams live logs using a websocket.<br/>This API endpoint supports basic authentication and bearer token authentication.",
                            operationId = "liveLog",
                            path = "/log/live",
                            security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth"),},
                            versions = {"v1.3", "v1.4"},
                            tags = "Logging",
                            responses = {
                                    @OpenApiResponse(status = "200"),
                                    @OpenApiResponse(status = "401")
                            }),
                    @OpenApi(
                            summary = "Get a list log files",
                            description = "Gets a list of all the log files in P4 Search.<br/>This API endpoint supports basic authentication and bearer token authentication.",
                            operationId = "listLogs",
                            path = "/log/list",
                            methods = HttpMethod.GET,
                            security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth"),},
                            versions = {"v1.3", "v1.4"},
                            tags = "Logging",
                            responses = {
                                    @OpenApiResponse(status = "200"),
                                    @OpenApiResponse(status = "401")
                            }),
                    @OpenApi(
                            summary = "Delete a log file",
                            description = "Deletes a log file.<br/>This API endpoint supports basic authentication and bearer token authentication.",
                            operationId = "deleteLog",
                            path = "/log/delete",
                            queryParams = {@OpenApiParam(name = "fileName", description = "Name of the log file to delete")},
                            methods = HttpMethod.DELETE,
                            security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth"),},
                            versions = {"v1.3", "v1.4"},
                            tags = "Logging",
                            responses = {
                                    @OpenApiResponse(status = "200"),
                                    @OpenApiResponse(status = "401")
                            }),
                    @OpenApi(
                            summary = "Download a log file",
                            description = "Downloads a log file.<br/>This API endpoint supports basic authentication and bearer token authentication.",
                            operationId = "downloadLog",
                            path = "/log/download",
                            queryParams = {@OpenApiParam(name = "fileName", description = "Name of the log file to download")},
                            methods = HttpMethod.GET,
                            security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth"),},
                            versions = {"v1.3", "v1.4"},
                            tags = "Logging",
                            responses = {
                                    @OpenApiResponse(status = "200"),
                                    @OpenApiResponse(status = "401")
                            }),
                    @OpenApi(
                            summary = "Get the current live log file name",
                            description = "Gets the name of the current live log file.<br/>This API endpoint supports basic authentication and bearer token authentication.",
                            operationId = "current",
                            path = "/log/current",
                            methods = HttpMethod.GET,
                            security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth"),},
                            versions = {"v1.3", "v1.4"},
                            tags = "Logging",
                            responses = {
                                    @OpenApiResponse(status = "200"),
                                    @OpenApiResponse(status = "401")
                            }),
            }
    )
    public static void routes() {
        LOGGER.info("Loading LoggingController.");
        // Every route below sits under api/{ver}/log and requires Role.ADMIN_PLUS(), including the
        // websocket upgrade on "live".
        path("api/{ver}/log", () -> {
            ws("live", ws -> {
                ws.onConnect(LoggingController::onConnect);
                ws.onClose(LoggingController::onClose);
                ws.onMessage(LoggingController::onMessage);
            }, Role.ADMIN_PLUS());
            get("list", LoggingController::list, Role.ADMIN_PLUS());
            delete("delete", LoggingController::deleteFile, Role.ADMIN_PLUS());
            get("download", LoggingController::downloadFile, Role.ADMIN_PLUS());
            get("current", LoggingController::current, Role.ADMIN_PLUS());
        });
    }

    /**
     * Gets a list of all the log files in Helix Search.
     * @param ctx Context
     * @throws IOException if there is an IO error.
     */
    public static void list(Context ctx) throws IOException {
        List<LogFileModel> list = LogTail.listLogFiles();
        ReturnModel.ok(list, ctx);
    }

    /**
     * Deletes a specified log file.
     * @param ctx Context
     * @throws HSRequestException if there is an invalid request.
     * @throws HSNotFoundException if the specified log file does not exist.
     */
    public static void deleteFile(Context ctx) throws HSRequestException, HSNotFoundException {
        // The file name comes from ValidateParams, and findLogFile is documented to raise
        // HSNotFoundException when no such log exists, so an unknown name never reaches the
        // delete.
        String logfileName = ValidateParams.getFile(ctx);
        File logFile = LogTail.findLogFile(logfileName);
        try {
            // An IOException from the delete is rethrown as HSRequestException, so a failed delete
            // is reported as a bad request rather than a missing file.
            FileUtils.delete(logFile);
            ReturnModel.ok(ctx);
        } catch (IOException e) {
            throw new HSRequestException(e);
        }
    }

    /**
     * Downloads a log file.
     * @param ctx Context
     * @throws HSRequestException if there is an invalid request.
     * @throws HSNotFoundException if the specified log file does not exist.
     */
    public static void downloadFile(Context ctx) throws HSRequestException, HSNotFoundException {
        String logfileName = ValidateParams.getFile(ctx);
        File logFile = LogTail.findLogFile(logfileName);
        try {
            // Opening the stream is the step that can raise FileNotFoundException, which the catch
            // turns into HSNotFoundException.
            InputStream in = new FileInputStream(logFile);
            ReturnModel.ok(ctx);
            // ctx.result is set after ReturnModel.ok, so the file stream becomes the response
            // body.
            ctx.result(in);
        } catch (IOException e) {
            throw new HSNotFoundException("Unable to access plugin: " + e.getLocalizedMessage());
        }
    }

    /**
     * Gets the name of the current live log file.
     * @param ctx Context
     */
    public static void current(Context ctx) {
        // Only the bare file name of LogTail's current log is returned, not its path.
        String name = LogTail.getLog().getName();
        ReturnModel.ok(name, ctx);
    }

    public static void onConnect(WsConnectContext ctx)
    {
        LOGGER.debug("adding websocket session: " + ctx.sessionId());
        // The stored Date is the connect time until a later ping replaces it.
        sessions.put(ctx, new Date(System.currentTimeMillis()));
        JSONObject configJSON = new JSONObject();
        configJSON.put("com.telsalix.p4search.service.live-log-limit", ServiceConfiguration.getLiveLogLimit());
        // The "data" value is the configuration as a JSON string, so the client must parse it a
        // second time.
        ctx.send(Map.of("data", configJSON.toString()));
        // The whole in-memory buffer goes out as one "log" message with lines joined by "\n" and
        // no trailing newline; broadcast later appends "\n" to each line, so the text continues
        // seamlessly.
        ctx.send(Map.of("log", String.join("\n", LogTail.buffer)));
    }

    public static void onClose(WsCloseContext ctx) {
        // Removing the entry stops broadcast from reaching this context and drops its ping time.
        sessions.remove(ctx);
        LOGGER.debug("removing websocket session: " + ctx.sessionId());
    }

    public static void onMessage(WsMessageContext ctx)
    {
        // Any text other than ping or reload, including null, parses to UNDEFINED, which the
        // switch ignores without replying.
        Message message = Message.parse(ctx.message());
        switch (message) {
            case RELOAD:
                // Reload resends the full buffer in the same format as onConnect.
                ctx.send(Map.of("log", String.join("\n", LogTail.buffer)));
                break;
            case PING:
                // A ping only refreshes the session's timestamp and sends nothing back.
                sessions.put(ctx, new Date(System.currentTimeMillis()));
                LOGGER.debug("...ping: " + ctx.sessionId());
                break;
        }
    }

    public static void broadcast(String line) {
        // Iterating a ConcurrentHashMap key set does not throw if sessions connect or close during
        // the loop. Closed sessions are skipped here but stay in the map until onClose removes
        // them.
        sessions.keySet()
                .stream()
                .filter(ctx -> ctx.session.isOpen())
                .forEach(session -> {
                    // Each broadcast message carries exactly one line with a trailing "\n", under
                    // the same "log" key as the full-buffer messages.
                    session.send(Map.of("log", line + "\n"));
                });
    }

    /**
     * Returns the live shared map, not a copy, so any change a caller makes also affects
     * broadcast.
     */
    public static Map<WsContext, Date> getSessions() {
        return sessions;
    }

    /**
     * The websocket commands a client may send; UNDEFINED is the fallback for anything
     * unrecognised.
     */
    private enum Message {
        PING("ping"),
        RELOAD("reload"),
        UNDEFINED("undefined")
        ;
        private String id;
        Message(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        /**
         * Uses a case-insensitive linear scan, so "PING" and "ping" both give PING. The literal
         * text "undefined" also matches UNDEFINED, which has the same effect as no match.
         */
        public static Message parse(String id) {
            for(Message m : Message.values()) {
                if (m.getId().equalsIgnoreCase(id)) {
                    return m;
                }
            }
            return UNDEFINED;
        }
    }
}
