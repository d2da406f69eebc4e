/*
 * Gathers change numbers from a streamed 'changes' command and signals completion to threads
 * waiting on the callback's monitor. handleResult adds each change, or on a p4error records the
 * message and stops the stream. endResults marks a normal finish. Both paths go through finish,
 * which sets done and wakes the waiters, after which isFail, getException and getChanges give the
 * outcome.
 */
package com.telsalix.search.perforce.callback;

import com.telsalix.p4java.server.callback.IStreamingCallback;
import com.telsalix.search.perforce.connection.CloseableConnection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects the change numbers streamed by a 'changes' command.
 * Waiters synchronize on the callback and wait until {@link #isDone()}.
 */
public class ChangesStreamingCallback implements IStreamingCallback {

    private static final Logger LOGGER = LoggerFactory.getLogger(ChangesStreamingCallback.class);

    private final CloseableConnection p4;
    private final List<Integer> changes = new ArrayList<>();
    private boolean done = false;
    private boolean fail = false;
    private String exception;

    public ChangesStreamingCallback(CloseableConnection p4) {
        this.p4 = p4;
    }

    @Override
    public boolean startResults(int key) {
        LOGGER.debug("P4: streaming changes on connection: " + p4.hashCode());
        return true;
    }

    @Override
    public boolean handleResult(Map<String, Object> resultMap, int key) {
        // An error row stops the streaming by returning false and marks the callback done and
        // failed, so later rows are not read.
        if (resultMap.containsKey("p4error")) {
            exception = String.valueOf(resultMap.get("p4error"));
            LOGGER.warn("P4: changes failed: " + exception);
            finish(true);
            return false;
        }
        Object change = resultMap.get("change");
        if (change != null) {
            synchronized (this) {
                // Change values arrive as objects and are parsed from their text, e.g. "1234"
                // becomes 1234; a non-numeric value throws NumberFormatException.
                changes.add(Integer.valueOf(change.toString()));
            }
        }
        return true;
    }

    @Override
    public boolean endResults(int key) {
        LOGGER.debug("P4: streamed " + changes.size() + " changes on connection: " + p4.hashCode());
        finish(false);
        return true;
    }

    private synchronized void finish(boolean failed) {
        // fail stays set once set, so a later finish(false) from endResults does not clear it.
        fail = fail || failed;
        done = true;
        // Wakes every thread waiting on this callback so it can recheck isDone.
        notifyAll();
    }

    public synchronized boolean isDone() {
        return done;
    }

    public synchronized boolean isFail() {
        return fail;
    }

    public synchronized String getException() {
        return exception;
    }

    /**
     * Returns the collected list itself, in arrival order, not a copy.
     */
    public synchronized List<Integer> getChanges() {
        return changes;
    }
}
