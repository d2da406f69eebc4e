/*
 * Startup entry point. It logs build, runtime, Tika parser and OCR tool information, then creates
 * the Javalin server with the settings from JavalinSetup and the filters and exception mappings
 * from JavalinFilters, adds a role check before each matched route, and starts listening. After
 * the backing services report ready, it starts the journal on every queue and runs forever, moving
 * tasks from the index and background queues into their worker pools.
 */
package com.telsalix.search;

import com.telsalix.p4java.Metadata;
import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.configuration.TesseractStatus;
import com.telsalix.search.controller.InstallController;
import com.telsalix.search.exception.HSUnauthorized;
import com.telsalix.search.indexer.DefaultQueue;
import com.telsalix.search.indexer.QueueID;
import com.telsalix.search.indexer.changes.BGIndexerPool;
import com.telsalix.search.indexer.changes.ChangeIndexerPool;
import com.telsalix.search.security.Authorisation;
import com.telsalix.search.security.NonceMiddleware;
import com.telsalix.search.security.Role;
import com.telsalix.search.service.AutoCompleteService;
import com.telsalix.search.service.ElasticService;
import com.telsalix.search.service.PerforceService;

import io.javalin.Javalin;

import java.util.List;
import java.util.Set;

import org.apache.tika.Tika;
import org.apache.tika.config.TikaConfig;
import org.apache.tika.exception.TikaConfigException;
import org.apache.tika.mime.MediaType;
import org.apache.tika.mime.MediaTypeRegistry;
import org.apache.tika.parser.CompositeParser;
import org.apache.tika.parser.ParseContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {

    private final static Logger LOGGER = LoggerFactory.getLogger(Main.class);

    /**
     * The thread never returns: after startup it stays in the dispatch loop, and an
     * InterruptedException from its sleep ends the program.
     */
    public static void main(String[] args) throws InterruptedException {
        LogTail.start();

        LOGGER.info("P4Search build version: " + ServiceConfiguration.getBuildVersion());

        LOGGER.info("P4Java build version: " + Metadata.getP4JVersionString());

        LOGGER.info("JDK version: " + System.getProperty("java.version"));
        List<String> jdkModules = ModuleLayer.boot()
                .modules()
                .stream()
                .map(Module::getName)
                .toList();

        LOGGER.info("JDK modules: " + jdkModules.size());
        for (String m : jdkModules) {
            LOGGER.debug("... module: " + m);
        }

        TikaConfig config = TikaConfig.getDefaultConfig();
        String version = new Tika(config).toString();

        LOGGER.info("Tika version: " + version);

        MediaTypeRegistry registry = config.getMediaTypeRegistry();
        LOGGER.info("Tika media types: " + registry.getTypes().size());
        for (MediaType type : registry.getTypes()) {
            LOGGER.debug("... media: " + type);
        }

        // The cast assumes the default Tika configuration's parser is a CompositeParser.
        CompositeParser parser = (CompositeParser) config.getParser();
        Set<MediaType> parsers = parser.getSupportedTypes(new ParseContext());
        LOGGER.info("Tika CompositeParser types: " + parsers.size());
        for (MediaType type : parsers) {
            LOGGER.debug("... parser: " + type);
        }

        // we should have these installed
        try {
            // A TikaConfigException is only logged, so startup goes on without these tools.
            LOGGER.info("Tesseract installed: " + TesseractStatus.hasTesseract());
            LOGGER.info("ImageMagick installed: " + TesseractStatus.hasImageMagick());
        } catch (TikaConfigException e) {
            LOGGER.error(e.getLocalizedMessage(), e);
        }

        LOGGER.info("Starting Javalin...");
        LOGGER.info("... Global rate limit: " + ServiceConfiguration.getGlobalRateLimit());
        LOGGER.info("... Login rate limit: " + ServiceConfiguration.getLoginRateLimit());

        String host = ServiceConfiguration.getHost();
        int port = ServiceConfiguration.getP4searchPort();

        try {
            Javalin javalin = Javalin.create(JavalinSetup::config);
            JavalinFilters.responses(javalin);
            JavalinFilters.exceptions(javalin);

            // Routes declared with no roles skip the check entirely, including the nonce handling.
            javalin.beforeMatched(ctx -> {
                if (ctx.routeRoles().isEmpty()) {
                    return;
                }

                Role userRole = Authorisation.getUserRole(ctx);
                // HSUnauthorized is mapped by JavalinFilters to the unauthorized response.
                if (!ctx.routeRoles().contains(userRole)) {
                    throw new HSUnauthorized("Unauthorized");
                }

                // nonce handling for content security policy
                NonceMiddleware.nonceHandler(ctx, userRole);
            });

            // start returns once the server is listening, so the code after the try block runs in
            // this thread.
            javalin.start(host, port);
        } catch (Exception e) {
            LOGGER.error("Javalin failed to start!");
            LOGGER.error(e.getLocalizedMessage(), e);
            // Any failure while creating or starting the server ends the process with exit status
            // 1.
            System.exit(1);
        }

        // Waits on each service in turn before the queues are started, so no indexing begins until
        // all four have returned.
        ElasticService.waitFor();
        PerforceService.waitFor();
        AutoCompleteService.waitFor();
        InstallController.waitFor();

        String protocol = ServiceConfiguration.getProtocol();
        String url = protocol + "://" + host + ":" + port;
        LOGGER.info("P4Search is ready: " + url);

        for (QueueID q : QueueID.values()) {
            DefaultQueue queue = q.getQueue();
            queue.startJnl();
        }

        DefaultPool pool = ChangeIndexerPool.getInstance();
        DefaultPool bgPool = BGIndexerPool.getInstance();
        DefaultQueue queue = QueueID.INDEX_QUEUE.getQueue();
        DefaultQueue bgQueue = QueueID.BG_INDEX_QUEUE.getQueue();
        // Each pass moves at most one task from each queue, so the two queues are served
        // alternately rather than one emptied before the other.
        while (true) {

            // When both queues are empty, any pool that has stopped running is reset so it can
            // take new tasks, and the loop sleeps 100 ms instead of spinning.
            if (!queue.hasTasks() && !bgQueue.hasTasks()) {

                if (!pool.isRunning()) {
                    pool.reset();
                }

                if (!bgPool.isRunning()) {
                    bgPool.reset();
                }

                Thread.sleep(100);
                continue;
            }

            // Each queue is checked again here because one may be empty while the other has work.
            if (queue.hasTasks()) {
                Task task = queue.poll();
                pool.submit(task);
            }

            if (bgQueue.hasTasks()) {
                Task task = bgQueue.poll();
                bgPool.submit(task);
            }
        }
    }

}
