/*
 * Starts the search service. It begins log tailing, logs platform, Tika and OCR tool details, then
 * creates and starts the Javalin server with role checks on HTTP and websocket routes. Once the
 * server is up, it blocks until the four awaited services report ready, starts journal processing
 * on every queue, and sets the ready flag. The main thread then never returns; it keeps moving
 * tasks from the index and background queues into their indexer pools.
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
	private static final Logger LOGGER = LoggerFactory.getLogger(Main.class);

	private static final String MAGIC = "fUzbDcBACPp3CgdowkImdv8pKuD9NUcMPhAiBz0gu7T8gfeYDk6FhGresf5jN0Zt/rMj/d5lq6nztf9QVihdkUyEYjSdFAfujOBVkCxrLT1tUbsDIu/4AA==";

	/**
	 * Read and written only through the synchronized accessors. It is set to true once, after
	 * startup has finished, and nothing in this class sets it back.
	 */
	private static boolean ready = false;

	/**
	 * Should only be set when a healthy startup has finished.
	 * I.e. PerforceService & ElasticService & AutoCompleteService & QueueID & Pools have all started.
	 *
	 * @return boolean
	 */
	public synchronized static boolean isReady() {
		return ready;
	}

	/**
	 * Should only be set when a healthy startup has finished.
	 * I.e. PerforceService & ElasticService & AutoCompleteService & QueueID & Pools have all started.
	 */
	private synchronized static void setReady(final boolean ready) {
		Main.ready = ready;
	}

	public static void main(final String[] args) throws InterruptedException {
		// start tailing the log file
		LogTail.start();
		LOGGER.info("P4Search build version: " + ServiceConfiguration.getBuildVersion());
		LOGGER.info("P4Java build version: " + Metadata.getP4JVersionString());
		LOGGER.info("JDK version: " + System.getProperty("java.version"));
		final List<String> jdkModules = ModuleLayer.boot().modules().stream().map(Module::getName).toList();
		LOGGER.info("JDK modules: " + jdkModules.size());
		for (final String m : jdkModules) {
			LOGGER.debug("... module: " + m);
		}

		// print Tika info
		final TikaConfig config = TikaConfig.getDefaultConfig();
		final String version = new Tika(config).toString();
		LOGGER.info("Tika version: " + version);
		final MediaTypeRegistry registry = config.getMediaTypeRegistry();
		LOGGER.info("Tika media types: " + registry.getTypes().size());
		for (final MediaType type : registry.getTypes()) {
			LOGGER.debug("... media: " + type);
		}
		// The default configuration's parser must be a CompositeParser, or this cast throws and
		// main ends before the server is created.
		final CompositeParser parser = (CompositeParser) config.getParser();
		final Set<MediaType> parsers = parser.getSupportedTypes(new ParseContext());
		LOGGER.info("Tika CompositeParser types: " + parsers.size());
		for (final MediaType type : parsers) {
			LOGGER.debug("... parser: " + type);
		}

		try {
			// A TikaConfigException from either check is logged and startup continues.
			LOGGER.info("Tesseract installed: " + TesseractStatus.hasTesseract());
			LOGGER.info("ImageMagick installed: " + TesseractStatus.hasImageMagick());
		} catch (TikaConfigException e) {
			LOGGER.error(e.getLocalizedMessage(), e);
		}

		LOGGER.info("Starting Javalin...");
		LOGGER.info("... Global rate limit: " + ServiceConfiguration.getGlobalRateLimit());
		LOGGER.info("... Login rate limit: " + ServiceConfiguration.getLoginRateLimit());
	    final String host = ServiceConfiguration.getHost();
	    final int port = ServiceConfiguration.getP4searchPort();
	    try {
	    	// Any exception while creating, configuring or starting the server is caught below and
	    	// ends the process with exit code 1.
	    	final Javalin javalin = Javalin.create(JavalinSetup::config);
	    	JavalinFilters.responses(javalin);
	    	JavalinFilters.swagger(javalin);
	    	JavalinFilters.exceptions(javalin);
	    	javalin.beforeMatched(ctx -> {
	    		// open access to anyone?
	    		if (ctx.routeRoles().isEmpty()) {
	    			return;
	    		}
	    		// The caller's single role must be listed on the route. The nonce handler runs
	    		// only for permitted requests; any other request throws HSUnauthorized.
	    		final Role userRole = Authorisation.getUserRole(ctx);
	    		if (ctx.routeRoles().contains(userRole)) {
					NonceMiddleware.nonceHandler(ctx, userRole);
		    	} else {
		    		throw new HSUnauthorized("Unauthorized");
		    	}
	    	});
	    	// the same role check for websocket routes (log/live), which beforeMatched does not reach
	    	javalin.wsBeforeUpgrade(ctx -> {
	    		if (!ctx.routeRoles().isEmpty() && !ctx.routeRoles().contains(Authorisation.getUserRole(ctx))) {
	    			throw new HSUnauthorized("Unauthorized");
	    		}
	    	});
	    	javalin.start(host, port);
	    } catch (final Exception e) {
	    	LOGGER.error("Javalin failed to start!");
	    	LOGGER.error(e.getLocalizedMessage(), e);
	    	System.exit(1);
	    }

	    // wait for services to report healthy status
		ElasticService.waitFor();
		PerforceService.waitFor();
		AutoCompleteService.waitFor();
		InstallController.waitFor();

	    // start up journal file processing:
		for (final QueueID q : QueueID.values()) {
			// Journal processing starts for every queue defined in QueueID, not only the two
			// polled below.
			final DefaultQueue queue = q.getQueue();
			queue.startJnl();
		}

	    // loop while service is up, checking index queue for tasks
	    final DefaultPool pool = ChangeIndexerPool.getInstance();
		final DefaultPool bgPool = BGIndexerPool.getInstance();
		final DefaultQueue queue = QueueID.INDEX_QUEUE.getQueue();
		final DefaultQueue bgQueue = QueueID.BG_INDEX_QUEUE.getQueue();
		final String protocol = ServiceConfiguration.getProtocol();
		final String url = protocol + "://" + host + ":" + port;
	    LOGGER.info(Banner.decode(MAGIC) + ServiceConfiguration.getBuildVersion()
				+ "\n\n       " + url);
		setReady(true);
		// Each pass moves at most one task from each queue, so a busy index queue does not hold
		// back the background queue. When both queues are empty, any pool that is not running is
		// reset and the thread sleeps 100 ms before checking again.
		while (true) {
			if (!queue.hasTasks() && !bgQueue.hasTasks()) {
				// only burn cycles if we need to
				if (!pool.isRunning()) {
					pool.reset();
				}
				if (!bgPool.isRunning()) {
					bgPool.reset();
				}
				Thread.sleep(100L);
				continue;
			}
			if (queue.hasTasks()) {
				final Task task = queue.poll();
				pool.submit(task);
			}
			if (bgQueue.hasTasks()) {
				final Task task = bgQueue.poll();
				bgPool.submit(task);
			}
		}
	}
}
