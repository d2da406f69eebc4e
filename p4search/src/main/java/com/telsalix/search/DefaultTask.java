/*
 * Provides a base for tasks that carry an ID, report their state to the shared change-indexer pool
 * and serialize themselves to JSON. Before work starts, checkResource compares heap headroom
 * against 1.5 times the Tika maximum file size. It compares free disk on the journal, p4java temp
 * and JVM temp directories against twice the sync maximum file size. It throws HSResourceException
 * at the first shortfall.
 */
package com.telsalix.search;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSResourceException;
import com.telsalix.search.indexer.IndexStats;
import com.telsalix.search.indexer.changes.ChangeIndexerPool;

import java.io.File;
import java.text.DateFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DefaultTask implements Task {

	private static final Logger LOGGER = LoggerFactory.getLogger(DefaultTask.class);
	/**
	 * Both thresholds are computed once, when the class loads, so later configuration changes do
	 * not alter them; e.g. a Tika limit of 100,000,000 bytes requires 150,000,000 bytes of heap
	 * headroom.
	 */
	private static final long FREE_MEM = (long)(ServiceConfiguration.getTikaMaxFileSize() * 1.5);
	private static final long FREE_DISK = (long)(ServiceConfiguration.getSyncMaxFileSize() * 2.0);
	
	private final String taskID;
	
	@Override
	public String getID() {
		return taskID;
	}

	public DefaultTask(final String taskID) {
		this.taskID = taskID;
	}

	/**
	 * Builds a fresh stats snapshot for this task in the given state, records it in the pool under
	 * this task's ID, and returns the same snapshot to the caller.
	 */
	public IndexStats update(final IndexStats.STATE state) {
		IndexStats status = new IndexStats(this, state);
		ChangeIndexerPool.getInstance().updateStatus(status, getID());
		return status;
	}

	@Override
	public String toData() {
		// Gson serializes the runtime class reflectively, so subclass fields are included; NaN and
		// infinite values are written instead of being rejected.
		Gson gson = new GsonBuilder().serializeSpecialFloatingPointValues()
				.setDateFormat(DateFormat.MEDIUM, DateFormat.MEDIUM).create();
		return gson.toJson(this);
	}
	
	public void checkResource() throws HSResourceException {
		// Checks run in order and stop at the first exception, so once memory or an earlier path
		// is short, later paths are not examined.
		checkMemory();

		String jnlPath = ServiceConfiguration.getJnlPath();
		checkFreeSpace(jnlPath);
		
		// Both temp lookups fall back to the root directory when the system property is unset.
		String p4javaTmpPath = System.getProperty("com.telsalix.p4java.tmpDir", "/");
		checkFreeSpace(p4javaTmpPath);
		
		String javaTmpPath = System.getProperty("java.io.tmpdir", "/");
		checkFreeSpace(javaTmpPath);
	}

	private void checkMemory() throws HSResourceException {
		Runtime runtime = Runtime.getRuntime();
        long free = runtime.freeMemory();
        long total = runtime.totalMemory();
        long used = total - free;
        long max = runtime.maxMemory();
        // Headroom is what the heap may still grow into, not just the free part of the allocated
        // heap; e.g. max 1000 MB, total 400 MB, free 100 MB gives used 300 MB and available 700
        // MB.
        long available = max - used;
        
		if (available < FREE_MEM) {
			LOGGER.info("free: " + free);
			LOGGER.info("total: " + total);
			LOGGER.info("used: " + used);
			LOGGER.info("max: " + max);
			LOGGER.info("available: " + available);
			throw new HSResourceException("Insufficient memory for worker thread: " + available + "/" + FREE_MEM);
		}
	}

	private void checkFreeSpace(String path) throws HSResourceException {
		// File.getFreeSpace returns 0 for a path that does not exist, so a missing directory fails
		// this check.
		long space = new File(path).getFreeSpace();
		if (space < FREE_DISK) {
			throw new HSResourceException("Insufficient disk space for worker thread: " + path + " " + space + "/" + FREE_DISK);
		}
	}

}
