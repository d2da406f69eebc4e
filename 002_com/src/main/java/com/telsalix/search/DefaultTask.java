/*
 * Abstract base for tasks that hold a fixed ID, report their state to the shared change indexer
 * pool under that ID, and serialize themselves to JSON, leaving the rest of Task to subclasses.
 */
package com.telsalix.search;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.telsalix.search.indexer.IndexStats;
import com.telsalix.search.indexer.changes.ChangeIndexerPool;

import java.text.DateFormat;

public abstract class DefaultTask implements Task {

    private final String taskID;

    @Override
    public String getID() {
        return taskID;
    }

    public DefaultTask(String taskID) {
        this.taskID = taskID;
    }

    /**
     * Records the given state of this task with the change indexer pool.
     * @return the IndexStats that was recorded
     */
    public IndexStats update(IndexStats.STATE state) {
        IndexStats status = new IndexStats(this, state);
        // The status is filed under this task's ID.
        ChangeIndexerPool.getInstance().updateStatus(status, this.getID());
        return status;
    }

    @Override
    public String toData() {
        // Allowing special floating-point values lets NaN or infinite fields serialize instead of
        // making Gson throw; toJson(this) uses the runtime class, so subclass fields are included.
        Gson gson = new GsonBuilder()
            .serializeSpecialFloatingPointValues()
            .setDateFormat(DateFormat.MEDIUM, DateFormat.MEDIUM)
            .create();
        return gson.toJson(this);
    }
}
