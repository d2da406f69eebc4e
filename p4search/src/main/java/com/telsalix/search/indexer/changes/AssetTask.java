/*
 * Refreshes the search documents of asset files from their stored attributes, and creates or
 * removes preview-derived thumbnail data as needed. The task runs through Service.retry. Each
 * attempt opens an index connection, resolves the files named by the request model and skips those
 * outside the depot filter. For each remaining file it reads all attributes, builds a partial
 * asset model and sends it as an attribute update. Once every file is handled, the task removes
 * itself from the index queue's journal and reports completion.
 */
package com.telsalix.search.indexer.changes;

import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.p4java.mapapi.MapTable;
import com.telsalix.p4java.mapapi.MapTableT;
import com.telsalix.search.DefaultTask;
import com.telsalix.search.elastic.ElasticSearch;
import com.telsalix.search.elastic.PerforceAlias;
import com.telsalix.search.indexer.IndexStats;
import com.telsalix.search.indexer.QueueID;
import com.telsalix.search.model.AssetRequestModel;
import com.telsalix.search.model.PartialAssetModel;
import com.telsalix.search.model.ThumbModel;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.ConnectionSession;
import com.telsalix.search.perforce.connection.MapTableBuilder;
import com.telsalix.search.perforce.connection.P4JavaHelper;
import com.telsalix.search.service.Service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssetTask extends DefaultTask {

    private final PerforceAlias index;
    private final AssetRequestModel model;

    public AssetTask(PerforceAlias index, AssetRequestModel assetRequestModel) {
        super("a:" + assetRequestModel.getArgsQuoted());
        this.index = index;
        this.model = assetRequestModel;
    }

    /**
     * Callable
     *
     * @return the queue stats object
     */
    @Override
    public IndexStats call() throws Exception {
        return Service.retry(this::indexAsset, 5, 5000);
    }

    public PerforceAlias getIndex() {
        return index;
    }

    public AssetRequestModel getModel() {
        return model;
    }

    private IndexStats indexAsset() throws Exception {
        LOGGER.info("Starting Asset task: " + getID());
        checkResource();
        MapTable mapTableFilter = MapTableBuilder.buildFilteredMapTable();
        mapTableFilter.disambiguate();
        try (CloseableConnection admin = ConnectionSession.getIndexConnection()) {
            List<IFileSpec> assetFiles = P4JavaHelper.getAssetFile(admin, model);
            ElasticSearch search = new ElasticSearch();
            for (IFileSpec fileSpec : assetFiles) {
                if (mapTableFilter.check(MapTableT.LHS, fileSpec.getDepotPathString()) == null) {
                    LOGGER.info("AssetTask: skipping filtered file: " + fileSpec);
                    continue;
                }
                LOGGER.info("AssetTask: triggered for: " + fileSpec);
                Map<String, byte[]> map = P4JavaHelper.fetchAllAttributes(admin, fileSpec);
                PartialAssetModel assetModel = new PartialAssetModel(fileSpec);
                assetModel.addCustomAttributes(map);
                assetModel.addSceneModelData(map);
                assetModel.addDimensionData(map);
                try {
                    // There are three cases, decided by attribute. A preview with no blur, or with
                    // an empty blur, regenerates thumbnail, blur and detected tags and writes them
                    // back to the file. A blur with no preview removes the DAM and thumb/blur
                    // attributes and clears those fields. Anything else keeps the existing
                    // detected tags; for example, {preview, blur="x"} takes that last branch.
                    if (regenerate(map)) {
                        LOGGER.info("AssetTask: updating thumb/blur for: " + fileSpec);
                        byte[] preview = map.get("preview");
                        ThumbModel thumbModel = new ThumbModel(preview, assetModel.getDimension(), fileSpec);
                        P4JavaHelper.saveAttributes(admin, fileSpec, thumbModel);
                        assetModel.addBlur(thumbModel);
                        assetModel.setDetected(thumbModel.getTags());
                        assetModel.addDetectedToAttributes(thumbModel.getTags());
                    } else if (deletePreview(map)) {
                        LOGGER.info("AssetTask: deleting preview for: " + fileSpec);
                        P4JavaHelper.removeDamAttributesFromFile(admin, fileSpec);
                        P4JavaHelper.removeThumbBlurFromFile(admin, fileSpec);
                        assetModel.setBlur("");
                        assetModel.setBlurSize("");
                        assetModel.setDetected(new ArrayList<>());
                    }
                    else {
                        LOGGER.info("AssetTask: updating metadata for: " + fileSpec);
                        assetModel.addExistingDetected(map);
                    }
                    assetModel.addAttributes(map);
                    String depotFile = fileSpec.getDepotPathString();
                    String rev = String.valueOf(fileSpec.getEndRevision());
                    search.updateAssetAttributes(depotFile, rev, assetModel);
                } catch (IOException e) {
                    LOGGER.warn("AssetTask update failed: " + e.getMessage(), e);
                }
            }
        }
        LOGGER.info("Finished Asset task: " + getID());
        // The entry is removed from the index queue's journal rather than from a queue taken from
        // the alias, and only after the connection has been closed.
        QueueID.INDEX_QUEUE.getQueue().getJnl().remove(this);
        return update(IndexStats.STATE.COMPLETED);
    }

    /**
     * True when a preview exists and the blur is missing or decodes to an empty string; with no
     * preview it is always false.
     */
    private boolean regenerate(Map<String, byte[]> map) {

        if (!map.containsKey("preview")) {
            return false;
        }

        if (!map.containsKey("blur")) {
            return true;
        }

        byte[] value = map.get("blur");
        return StringUtils.isEmpty(new String(value));
    }

    /**
     * True only when a blur exists without a preview, so a file with neither preview nor blur
     * falls to the metadata branch.
     */
    private boolean deletePreview(Map<String, byte[]> map) {

        if (map.containsKey("preview")) {
            return false;
        }

        return map.containsKey("blur");
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(AssetTask.class);
}
