/*
 * Follows the service's log file on a background thread, keeps the newest lines in a shared
 * bounded queue and passes each new line to LoggingController.broadcast. start creates the single
 * instance once; reload stops the current tailer and builds a new one. The file location comes
 * from the root logger's RollingFile appender, with a relative default as fallback. The directory
 * methods resolve against that file, so start must run before them.
 */
package com.telsalix.search;

import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.controller.LoggingController;
import com.telsalix.search.exception.HSNotFoundException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.model.LogFileModel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.io.input.Tailer;
import org.apache.commons.io.input.TailerListener;
import org.apache.commons.io.input.TailerListenerAdapter;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tails the service's rolling log file, keeping recent lines in a buffer
 * and broadcasting each new line.
 */
public class LogTail {

	private static final Logger LOGGER = LoggerFactory.getLogger(LogTail.class);

	private static LogTail INSTANCE = null;
	public static Queue<String> buffer;
	private final Thread tailThread;
	private Tailer tailer;
	private File log;

	/**
	 * If no root appender is both named RollingFile and a RollingFileAppender, the relative
	 * default path is used.
	 */
	private LogTail() {
		String logLocation = "log/p4search.log";
		final LoggerContext context = (LoggerContext)LogManager.getContext(true);
		final Map<String, Appender> logMap = context.getRootLogger().getAppenders();
		for (final Map.Entry<String, Appender> entry : logMap.entrySet()) {
			final Appender appender = entry.getValue();
			if ("RollingFile".equals(appender.getName()) && appender instanceof RollingFileAppender) {
				RollingFileAppender fileAppender = (RollingFileAppender) appender;
				LOGGER.info("... found RollingFile Logger: " + fileAppender.getFileName());
				logLocation = fileAppender.getFileName();
			}
		}
		// Each construction replaces the shared buffer with an empty queue, so a reload drops the
		// lines kept so far.
		buffer = new ConcurrentLinkedQueue<>();
		log = new File(logLocation);
		final TailerListener listener = new LogListener();
		tailThread = new Thread(() -> {
			LOGGER.debug("Starting logging thread...");
			// Polls every 500 ms and starts at the current end of the file, so only lines written
			// afterwards reach the listener. tailer is assigned inside this thread, so it can
			// still be null right after construction.
			tailer = new Tailer(log, listener, 500, true);
			tailer.run();
			LOGGER.debug("Logging thread stopped.");
		});
		tailThread.start();
	}

	public static synchronized void start() {
		if (INSTANCE == null) {
			INSTANCE = new LogTail();
		}
	}

	public static void reload() {
		// The null check covers a reload that arrives before the old thread has created its
		// Tailer.
		if (INSTANCE != null && INSTANCE.tailer != null) {
			INSTANCE.tailer.stop();
		}
		INSTANCE = new LogTail();
	}

	public static class LogListener extends TailerListenerAdapter {

		@Override
		public void handle(final String line) {
			synchronized (this) {
				buffer.add(line);
				// The limit is read for every line. With a limit of 100, adding the 101st line
				// polls out the oldest one; a limit of zero or below empties the buffer each time.
				while (buffer.size() > ServiceConfiguration.getLiveLogLimit()) {
					buffer.poll();
				}
				LoggingController.broadcast(line);
			}
		}

	}

	public static List<LogFileModel> listLogFiles() throws IOException {
		// Lists every entry in the log file's directory, not only log files. A null from
		// listFiles, such as for a missing directory, gives an empty list.
		final File logDir = INSTANCE.log.getParentFile();
		final List<LogFileModel> list = new ArrayList<>();
		final File[] dir = logDir.listFiles();
		if (dir == null) {
			return list;
		}
		for (final File f : dir) {
			list.add(new LogFileModel(f));
		}
		return list;
	}

	public static File findLogFile(final String logfileName) throws HSRequestException, HSNotFoundException {
		final File parentDir = INSTANCE.log.getParentFile();
		final File logFile = new File(parentDir, logfileName);
		// A name such as ../other normalises to a path outside the log directory, so it is
		// rejected before the existence check.
		if (!logFile.toPath().normalize().startsWith(parentDir.toPath())) {
			throw new HSRequestException("Unable to normalise path: " + logfileName);
		}
		if (!logFile.exists()) {
			throw new HSNotFoundException("Log file not found: " + logfileName);
		}
		return logFile;
	}

	public static File getLog() {
		return INSTANCE.log;
	}

}
