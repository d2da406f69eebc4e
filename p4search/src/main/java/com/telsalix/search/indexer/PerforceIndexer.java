/*
 * Loads one changelist and the files it describes over a Perforce connection, then turns them into
 * per-file index tasks and a change document. Both constructors fetch the changelist and run a
 * describe before returning, so files and pathLimit are already set when indexFiles or
 * getChangeModel is called. indexFiles pushes a FileIndexTask onto the alias's queue for each
 * described file that has an action and passes the configured depot filter. Graph commit logs for
 * a repo are read separately and do not depend on the change.
 */
package com.telsalix.search.indexer;

import com.telsalix.p4java.core.IChangelist;
import com.telsalix.p4java.core.file.IExtendedFileSpec;
import com.telsalix.p4java.graph.ICommit;
import com.telsalix.p4java.impl.mapbased.server.cmd.ResultMapParser;
import com.telsalix.p4java.mapapi.MapTable;
import com.telsalix.p4java.mapapi.MapTableT;
import com.telsalix.p4java.option.server.GraphCommitLogOptions;
import com.telsalix.p4java.server.CmdSpec;
import com.telsalix.search.elastic.PerforceAlias;
import com.telsalix.search.exception.HSIndexException;
import com.telsalix.search.indexer.changes.FileIndexTask;
import com.telsalix.search.model.ChangeModel;
import com.telsalix.search.model.GraphCommitModel;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.MapTableBuilder;
import com.telsalix.search.service.Service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PerforceIndexer {

    private final CloseableConnection p4;
    private final int change;
    private final IChangelist changelist;
    /**
     * Derived from the describe result's path field; it stays null when describe returns no
     * result.
     */
    private String pathLimit;
    private List<IExtendedFileSpec> files;

    public PerforceIndexer(CloseableConnection p4, int change) throws Exception {
        this.p4 = p4;
        this.change = change;
        this.changelist = getChangelist();
        describeChange();
    }

    /**
     * Integer.parseInt throws NumberFormatException for a non-numeric change such as "abc", before
     * any server call.
     */
    public PerforceIndexer(CloseableConnection p4, String change) throws Exception {
        this.p4 = p4;
        this.change = Integer.parseInt(change);
        this.changelist = getChangelist();
        describeChange();
    }

    private IChangelist getChangelist() throws Exception {
        IChangelist changelist = Service.retry(() -> p4.getChangelist(change));
        LOGGER.debug("Found change: " + changelist.getId());
        return changelist;
    }

    public ChangeModel getChangeModel() throws HSIndexException {
        if (changelist == null) {
            throw new HSIndexException("Null changelist.");
        }
        return new ChangeModel(pathLimit, changelist);
    }

    public void indexFiles(PerforceAlias alias, boolean force) throws Exception {
        if (changelist == null) {
            return;
        }
        MapTable mapTableFilter = MapTableBuilder.buildFilteredMapTable();
        mapTableFilter.disambiguate();
        for (IExtendedFileSpec file : files) {
            if (file.getAction() == null) {
                continue;
            }
            // A null from check means the depot path is not mapped by the filter, so the file is
            // skipped. Files with no action are skipped just above.
            if (mapTableFilter.check(MapTableT.LHS, file.getDepotPathString()) == null) {
                continue;
            }
            FileIndexTask task = new FileIndexTask(alias, file, changelist, force);
            alias.getQueue().add(task);
        }
    }

    private void describeChange() throws Exception {

        String[] args = new String[]{"-s", String.valueOf(changelist.getId())};
        List<Map<String, Object>> resultMaps =
                Service.retry(() -> p4.execMapCmdList(CmdSpec.DESCRIBE, args, null));

        // An empty describe result leaves files empty, so indexFiles queues nothing, and it leaves
        // pathLimit unset.
        if (resultMaps.isEmpty() || (resultMaps.get(0) == null)) {
            files = new ArrayList<>();
            return;
        }

        Map<String, Object> resultMap = resultMaps.get(0);
        String path = (String) resultMap.get("path");
        if (path == null) {
            pathLimit = "//...";
        } else {
            pathLimit = path.replaceAll("(^.*)/.*\\*", "$1");
        }

        // Only the first describe map is parsed into extended file specs.
        List<Map<String, Object>> resultMapList = new ArrayList<>();
        resultMapList.add(resultMap);
        files = ResultMapParser.parseCommandResultMapAsExtendedFileSpecs(changelist.getId(), p4, resultMapList);
    }

    public List<GraphCommitModel> getGraphCommitModels(String repo) throws Exception {

        List<GraphCommitModel> graphCommitModels = new ArrayList<>();
        // A null or empty repo returns an empty list without contacting the server.
        if ((repo == null) || repo.isEmpty()) {
            return graphCommitModels;
        }

        GraphCommitLogOptions graphCommitLogOptions = new GraphCommitLogOptions();
        graphCommitLogOptions.setRepo(repo);

        List<ICommit> commits = Service.retry(() -> p4.getGraphCommitLogList(graphCommitLogOptions));
        for (ICommit commit : commits) {
            graphCommitModels.add(new GraphCommitModel(commit));
        }
        return graphCommitModels;
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(PerforceIndexer.class);
}
