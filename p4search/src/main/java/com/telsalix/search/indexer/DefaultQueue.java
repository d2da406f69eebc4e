/*
 * Bounded in-memory task queue paired with a journal, used as the base for the named queues that
 * QueueID exposes. Adding a task records it in the journal and then enqueues it. The task classes
 * remove their own journal entry once their work completes, so the journal keeps tasks that are
 * queued or not yet completed. Polling, listing and size checks touch only the in-memory queue;
 * clearing empties both.
 */
package com.telsalix.search.indexer;

import com.telsalix.search.Task;
import com.telsalix.search.indexer.journal.Journal;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DefaultQueue {

    private final String name;
    private final LinkedBlockingQueue<Task> queue;
    private final Journal jnl;

    protected DefaultQueue(String name, int capacity) {
        this.name = name;
        this.queue = new LinkedBlockingQueue<>(capacity);
        this.jnl = new Journal(this);
    }

    public void startJnl() {
        jnl.start();
    }

    public Journal getJnl() {
        return jnl;
    }

    /**
     * The journal write comes first, so a task is never queued without being journaled. When the
     * queue is at capacity, LinkedBlockingQueue.add throws IllegalStateException after the journal
     * write has already happened.
     */
    public boolean add(Task task) throws IOException {
        LOGGER.debug(name + " Adding: " + task.getID());
        jnl.add(task);
        return queue.add(task);
    }

    public Task poll() {
        Task task = queue.poll();
        if (task != null) {
            LOGGER.debug(name + " Polling: " + task.getID());
        }
        return task;
    }

    public void clear() throws IOException {
        LOGGER.debug(name + " Clearing...");
        queue.clear();
        jnl.clear();
    }

    public void clearRotatedJournal() throws IOException {
        LOGGER.debug("Clearing tmp journal...");
        jnl.clearRotatedJournal();
    }

    public List<Task> list() {
        LOGGER.debug(name + " Listing all tasks...");
        return queue.stream().toList();
    }

    public boolean hasTasks() {
        return !queue.isEmpty();
    }

    public int size() {
        return queue.size();
    }

    public void status() {
        LOGGER.info(name + ": " + queue.size());
    }

    public String getName() {
        return name;
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultQueue.class);
}
