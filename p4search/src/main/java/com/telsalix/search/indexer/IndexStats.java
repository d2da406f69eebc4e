package com.telsalix.search.indexer;

import com.telsalix.search.DefaultTask;

import java.util.Date;

/**
 * The state of a task at a point in time, as shown by index/status and index/completed.
 */
public class IndexStats {

    public enum STATE {
        LOADED, FAILED, COMPLETED, STARTED
    }

    private final String taskID;
    private final STATE state;
    /**
     * Fixed when the snapshot is built; a later state needs a new instance.
     */
    private final Date time = new Date();
    /**
     * Zero until setDuration is called.
     */
    private long duration;

    /**
     * Keeps only the task id, not the task.
     */
    public IndexStats(DefaultTask task, STATE state) {
        this.taskID = task.getID();
        this.state = state;
    }

    public String getTaskID() {
        return taskID;
    }

    public STATE getState() {
        return state;
    }

    public Date getTime() {
        return time;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * @param duration seconds since the task started, set by the pool that runs it
     */
    public void setDuration(long duration) {
        this.duration = duration;
    }
}
