/*
 * Indexes a single depot file revision named by a request, rather than a whole change. Each
 * attempt through Service.retry fstats the requested file and revision and loads the changelist of
 * the change fstat reports. It then builds the asset model and, when content indexing is enabled,
 * a content model from it, and sends both in one bulk request. Success removes the task from its
 * alias queue's journal.
 */
package com.telsalix.search.indexer.changes;

import com.telsalix.p4java.core.IChangelist;
import com.telsalix.p4java.core.file.IExtendedFileSpec;
import com.telsalix.search.DefaultTask;
import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.elastic.PerforceAlias;
import com.telsalix.search.indexer.IndexStats;
import com.telsalix.search.indexer.journal.JnlChangelist;
import com.telsalix.search.model.AssetModel;
import com.telsalix.search.model.ContentModel;
import com.telsalix.search.model.IDataModel;
import com.telsalix.search.model.RevisionRequestModel;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.ConnectionSession;
import com.telsalix.search.perforce.connection.P4JavaHelper;
import com.telsalix.search.service.Service;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RevisionIndexTask extends DefaultTask {

    private final PerforceAlias index;
    private final RevisionRequestModel model;

    public RevisionIndexTask(PerforceAlias index, RevisionRequestModel model) {
        super("r:" + model.getId());
        this.index = index;
        this.model = model;
    }

    /**
     * Callable
     *
     * @return the queue stats object
     */
    @Override
    public IndexStats call() throws Exception {
        return Service.retry(this::indexRevision, 5, 5000);
    }

    public PerforceAlias getIndex() {
        return index;
    }

    public RevisionRequestModel getModel() {
        return model;
    }

    private IndexStats indexRevision() throws Exception {
        LOGGER.info("Starting Revision task: " + getID());
        checkResource();
        try (CloseableConnection admin = ConnectionSession.getIndexConnection()) {
            update(IndexStats.STATE.STARTED);
            IExtendedFileSpec file = P4JavaHelper.getFstat(admin, model.getDepotFile(), model.getRev());
            // The change fstat reports as headChange becomes the file's changelist ID, and the
            // same number selects the changelist, so both models refer to one change.
            file.setChangelistId(file.getHeadChange());
            IChangelist changelist = admin.getChangelist(file.getHeadChange());
            JnlChangelist jnlChangelist = new JnlChangelist(changelist);
            // The head flag is computed once and shared by both models, and force comes from the
            // request rather than from the task.
            boolean head = P4JavaHelper.isHead(admin, file);
            List<IDataModel> models = new ArrayList<>();
            AssetModel assetModel = new AssetModel(admin, jnlChangelist, file, model.isForce());
            assetModel.setHead(head);
            models.add(assetModel);
            if (ServiceConfiguration.getIndexContent()) {
                ContentModel contentModel = new ContentModel(assetModel);
                contentModel.setHead(head);
                models.add(contentModel);
            }
            LOGGER.info("Sending bulk requests for file " + model.getId());
            // Both models go out in one bulk call. An exception here leaves the journal entry in
            // place, since the removal below runs only after success.
            index.safeBulkIndex(models);
        }
        LOGGER.info("Finished Revision task: " + getID());
        index.getQueue().getJnl().remove(this);
        return update(IndexStats.STATE.COMPLETED);
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(RevisionIndexTask.class);
}
