/*
 * Indexes one file revision from a changelist as an asset document and, when content indexing is
 * enabled, as a content document built from it. Each attempt through Service.retry opens an index
 * connection, checks whether the revision is the head, and sends the models together in one bulk
 * request. On success the task drops its entry from its alias queue's journal and reports
 * completion.
 */
package com.telsalix.search.indexer.changes;

import com.telsalix.p4java.core.IChangelist;
import com.telsalix.p4java.core.file.IExtendedFileSpec;
import com.telsalix.p4java.impl.generic.core.file.ExtendedFileSpec;
import com.telsalix.search.DefaultTask;
import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.elastic.PerforceAlias;
import com.telsalix.search.indexer.IndexStats;
import com.telsalix.search.indexer.journal.JnlChangelist;
import com.telsalix.search.model.AssetModel;
import com.telsalix.search.model.ContentModel;
import com.telsalix.search.model.IDataModel;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.ConnectionSession;
import com.telsalix.search.perforce.connection.P4JavaHelper;
import com.telsalix.search.service.Service;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileIndexTask extends DefaultTask {

    private final PerforceAlias index;
    private final ExtendedFileSpec file;
    private final JnlChangelist changelist;
    private final boolean force;

    public FileIndexTask(PerforceAlias index, IExtendedFileSpec file, IChangelist changelist, boolean force) {
        // The ID joins the change number with the file spec's string form; for example, change 42
        // gives "f:42-" followed by that text.
        super("f:" + changelist.getId() + "-" + file);
        this.index = index;
        // The cast requires the spec to be an ExtendedFileSpec; otherwise construction throws
        // ClassCastException.
        this.file = (ExtendedFileSpec) file;
        this.changelist = new JnlChangelist(changelist);
        this.force = force;
    }

    /**
     * Callable
     *
     * @return the queue stats object
     */
    @Override
    public IndexStats call() throws Exception {
        return Service.retry(this::indexFile, 5, 5000);
    }

    public PerforceAlias getIndex() {
        return index;
    }

    public ExtendedFileSpec getFile() {
        return file;
    }

    public JnlChangelist getChangelist() {
        return changelist;
    }

    public boolean isForce() {
        return force;
    }

    private IndexStats indexFile() throws Exception {
        LOGGER.info("Starting File task: " + getID());
        checkResource();
        try (CloseableConnection admin = ConnectionSession.getIndexConnection()) {
            update(IndexStats.STATE.STARTED);
            // Both models get the same head flag, read from the server when the task runs rather
            // than when it was queued.
            boolean head = P4JavaHelper.isHead(admin, file);
            List<IDataModel> models = new ArrayList<>();
            AssetModel assetModel = new AssetModel(admin, changelist, file, force);
            assetModel.setHead(head);
            models.add(assetModel);
            if (ServiceConfiguration.getIndexContent()) {
                // The content model is derived from the asset model, so the asset model must be
                // built first.
                ContentModel contentModel = new ContentModel(assetModel);
                contentModel.setHead(head);
                models.add(contentModel);
            }
            LOGGER.info("Sending bulk requests for file " + getID());
            index.safeBulkIndex(models);
        }
        LOGGER.info("Finished File task: " + getID());
        // This is skipped when any step above throws, so the journal then still holds the task.
        index.getQueue().getJnl().remove(this);
        return update(IndexStats.STATE.COMPLETED);
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(FileIndexTask.class);
}
