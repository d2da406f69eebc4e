package com.telsalix.search;

import com.telsalix.search.indexer.IndexStats;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A fixed size pool of indexing threads running queued tasks, with the latest state reported by each task.
 */
public class DefaultPool {

	private static final Logger LOGGER = LoggerFactory.getLogger(DefaultPool.class);

	private final int threads;
	private final Map<String, IndexStats> status = new ConcurrentHashMap<>();
	private ThreadPoolExecutor executor;

	/**
	 * @param threads number of worker threads; the pool starts on {@link #reset()}
	 */
	public DefaultPool(final int threads) {
		this.threads = threads;
	}

	/**
	 * (Re)starts the pool: running tasks are interrupted and the task states cleared.
	 */
	public synchronized void reset() {
		// shutdownNow interrupts running tasks and drops the queued ones.
		if (executor != null) {
			executor.shutdownNow();
		}
		// The core and maximum thread counts are equal and the queue is unbounded, so the pool
		// never grows past threads.
		executor = new ThreadPoolExecutor(threads, threads, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
		// States are cleared together with the executor swap, so old tasks' states do not mix with
		// the new pool's.
		status.clear();
	}

	public synchronized boolean isRunning() {
		return executor != null && !executor.isShutdown();
	}

	/**
	 * Runs the task once a worker thread is free; waits while all are busy, so tasks stay in their queue.
	 *
	 * @param task the task
	 * @throws InterruptedException if interrupted while waiting
	 */
	public void submit(final Task task) throws InterruptedException {
		// This polls every 100 ms until the active plus queued count drops below threads. It
		// throws NullPointerException if reset was never called.
		while (executor.getActiveCount() + executor.getQueue().size() >= threads) {
			Thread.sleep(100L);
		}
		// The lock makes the submit use the executor current under reset's lock.
		synchronized (this) {
			executor.submit(() -> run(task));
		}
	}

	private void run(final Task task) {
		try {
			// Failures are caught here so the worker thread survives. Only a DefaultTask can be
			// marked FAILED.
			task.call();
		} catch (final Exception e) {
			LOGGER.error("Task failed: " + task.getID(), e);
			if (task instanceof DefaultTask defaultTask) {
				defaultTask.update(IndexStats.STATE.FAILED);
			}
		}
	}

	/**
	 * Records the latest state of a task; a finished task gets the seconds since it started.
	 *
	 * @param stats the state
	 * @param id    the task ID
	 */
	public void updateStatus(final IndexStats stats, final String id) {
		// put returns the previous state, which is needed for the start time.
		final IndexStats last = status.put(id, stats);
		final boolean finished = stats.getState() == IndexStats.STATE.COMPLETED || stats.getState() == IndexStats.STATE.FAILED;
		if (finished && last != null && last.getState() == IndexStats.STATE.STARTED) {
			// The duration is in whole seconds, computed only when the previous state was STARTED.
			// For example, start 10:00:00.000 and end 10:01:05.900 give 65900 / 1000 = 65.
			stats.setDuration((stats.getTime().getTime() - last.getTime().getTime()) / 1000);
		}
	}

	public Map<String, Object> getPoolStatus() {
		final Map<String, Object> map = new HashMap<>();
		map.put("threads", threads);
		// This throws NullPointerException before the first reset.
		map.put("active", executor.getActiveCount());
		map.put("completed", executor.getCompletedTaskCount());
		return map;
	}

	public List<IndexStats> getRunningStatus() {
		return getByState(IndexStats.STATE.STARTED);
	}

	public List<IndexStats> getCompleted() {
		return getByState(IndexStats.STATE.COMPLETED, IndexStats.STATE.FAILED);
	}

	private List<IndexStats> getByState(final IndexStats.STATE... states) {
		final List<IndexStats.STATE> list = List.of(states);
		// The result is an unmodifiable snapshot of the matching states.
		return status.values().stream().filter(s -> list.contains(s.getState())).toList();
	}
}
