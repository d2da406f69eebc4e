/*
 * Indexes one changelist by fanning its files out as FileIndexTasks on the alias's queue and
 * indexing the change document itself. Each attempt through Service.retry opens an index
 * connection, builds a PerforceIndexer, queues the files, then sends the change model. Only after
 * all of this succeeds is the task removed from its queue's journal and marked completed.
 */
package com.telsalix.search.indexer.changes;

import com.telsalix.search.DefaultTask;
import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.elastic.PerforceAlias;
import com.telsalix.search.indexer.IndexStats;
import com.telsalix.search.indexer.PerforceIndexer;
import com.telsalix.search.model.ChangeModel;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.ConnectionSession;
import com.telsalix.search.service.Service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangeIndexTask extends DefaultTask {

    private final PerforceAlias index;
    private final int change;
    private final boolean force;

    public ChangeIndexTask(PerforceAlias index, int change, boolean force) {
        // Marks the task LOADED and calls ServiceConfiguration.updateLastIndexed as soon as it is
        // constructed, before it is queued or run.
        super("c:" + change);
        this.index = index;
        this.change = change;
        this.force = force;
        update(IndexStats.STATE.LOADED);
        ServiceConfiguration.updateLastIndexed();
    }

    /**
     * Callable
     *
     * @return the queue stats object
     */
    @Override
    public IndexStats call() throws Exception {
        return Service.retry(this::indexChange, 5, 5000);
    }

    public PerforceAlias getIndex() {
        return index;
    }

    public int getChange() {
        return change;
    }

    public boolean isForce() {
        return force;
    }

    private IndexStats indexChange() throws Exception {
        LOGGER.info("Starting Change task: " + getID());
        checkResource();
        try (CloseableConnection p4 = ConnectionSession.getIndexConnection()) {
            update(IndexStats.STATE.STARTED);
            // The PerforceIndexer constructor already fetches and describes the change, so
            // indexFiles and getChangeModel work from that loaded state.
            PerforceIndexer indexer = new PerforceIndexer(p4, change);
            indexer.indexFiles(index, force);
            ChangeModel changeModel = indexer.getChangeModel();
            LOGGER.info("Sending index requests for change " + getID());
            index.safeIndex(changeModel);
        }
        LOGGER.info("Finished Change task: " + getID());
        index.getQueue().getJnl().remove(this);
        return update(IndexStats.STATE.COMPLETED);
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(ChangeIndexTask.class);
}
