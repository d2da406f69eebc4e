/*
 * Lists changes and estimates data size for index requests, always through the index-account
 * connection. getChanges builds a revision range plus -u and -e options from an IndexRequestModel,
 * streams the changes command into ChangesStreamingCallback and blocks until that callback reports
 * it is done. estimateTime sums file sizes over the full range and pairs the total with an
 * averaged round-trip time. revisionRange turns the depot path and the from and to values into a
 * filespec such as "//...@label1,now".
 */
package com.telsalix.search.perforce.connection;

import com.telsalix.p4java.core.file.FileSpecBuilder;
import com.telsalix.p4java.core.file.IFileSize;
import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.p4java.impl.mapbased.server.Parameters;
import com.telsalix.p4java.option.server.ChangelistOptions;
import com.telsalix.p4java.option.server.GetFileSizesOptions;
import com.telsalix.p4java.server.CmdSpec;
import com.telsalix.search.indexer.changes.IndexRequestModel;
import com.telsalix.search.model.SizeEstimateModel;
import com.telsalix.search.perforce.callback.ChangesStreamingCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListChangesHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(ListChangesHelper.class);

    /**
     * Return a list of change numbers between two points in history.
     */
    public static List<Integer> getChanges(IndexRequestModel filter)
        throws P4JavaException, InterruptedException {

        final ChangelistOptions opts = new ChangelistOptions();
        // With tryOptimise set, a numeric "from" is left out of the range and passed instead as
        // the -e option from changeOptions.
        String depotFile = revisionRange(filter, true);

        // A null filter leaves the options unset and gives the range "//...".
        if (filter != null) {
            List<String> currentOptions = changeOptions(filter);
            opts.setOptions(currentOptions.toArray(new String[0]));
        }

        try (CloseableConnection p4 = ConnectionSession.getIndexConnection()) {

            ChangesStreamingCallback callback = new ChangesStreamingCallback(p4);

            List<IFileSpec> fileSpecs = FileSpecBuilder.makeFileSpecList(depotFile);
            String cmdArgs[] = Parameters.processParameters(opts, fileSpecs, p4);
            p4.execStreamingMapCommand(CmdSpec.CHANGES.toString(), cmdArgs, null, callback, 0);

            // wait() releases the callback's monitor until it is notified; the loop rechecks
            // isDone because wait can also return without a notify.
            synchronized (callback) {
                while (!callback.isDone()) {
                    callback.wait();
                }
            }

            // Errors raised during streaming are collected by the callback and rethrown only after
            // it reports it is done.
            if (callback.isFail()) {
                throw new P4JavaException(callback.getException());
            }

            return callback.getChanges();
        }

    }

    /**
     * Using a filespec determine the size of data to index
     * and the server latency, to estimate how long indexing would take.
     * @param filter the index request holding the filespec to use.
     * @return an estimation of time to index.
     * @throws P4JavaException on error.
     */
    public static SizeEstimateModel estimateTime(IndexRequestModel filter) throws P4JavaException {

        try (CloseableConnection p4 = ConnectionSession.getIndexConnection()) {

            // Determine size of data:
            String depotFile = revisionRange(filter, false);
            List<IFileSpec> fileSpecs = FileSpecBuilder.makeFileSpecList(depotFile);

            final GetFileSizesOptions opts = new GetFileSizesOptions();
            // All revisions in the range are summed into one total rather than reported per file.
            opts.setAllRevisions(true);
            opts.setSumFileSizes(true);

            List<IFileSize> result = p4.getFileSizes(fileSpecs, opts);

            // Determine ping average:
            float latency = ping(p4);

            return new SizeEstimateModel(result, latency);
        }
    }

    /**
     * Determine connection latency by timing getServerInfo
     * and averaging over a number of probes.
     *
     * @param p4 server connection.
     * @return the time in milliseconds for server to respond.
     * @throws P4JavaException on error.
     */
    private static float ping(CloseableConnection p4) throws P4JavaException {
        float latency;
        long start = new Date().getTime();
        // Each loop does a full server round trip, so for example 300 ms over 20 calls gives 15.0
        // ms of latency.
        final int loops = 20;
        for (int i = 0; i < loops; i++) {
            p4.getServerInfo().getServerAddress();
        }
        long stop = new Date().getTime();

        long delta = stop - start;
        latency = ((float) delta) / (float) loops;
        return latency;
    }

    private static List<String> changeOptions(IndexRequestModel filter) {
        List<String> currentOptions = new ArrayList<>();
        String user = filter.getUser();
        if (!StringUtils.isEmpty(user)) {
            // The flag and value are joined with no space, so user "bob" becomes "-ubob".
            currentOptions.add("-u" + user);
        }
        String from = filter.getFrom();
        if (isChangeNumber(from) && !StringUtils.isEmpty(from)) {
            // Only a numeric "from" becomes an option, so "1200" becomes "-e1200", which limits
            // the output to changes from 1200 upward; any other value stays in the range.
            currentOptions.add("-e" + from);
        }
        return currentOptions;
    }

    public static String revisionRange(IndexRequestModel filter, final boolean tryOptimise) {

        // With no filter, the range covers every depot path.
        if (filter == null) {
            return "//...";
        }

        String depotFile = filter.getDepotFile();

        if (StringUtils.isEmpty(depotFile)) {
            depotFile = "//...";
        }

        String from = filter.getFrom();
        String to = filter.getTo();

        if (StringUtils.isEmpty(from) && StringUtils.isEmpty(to)) {
            return depotFile;
        }

        // Optimisation applies only when the caller asks for it and "from" is a change number.
        boolean optimise = isChangeNumber(from) && tryOptimise;

        // With no "to" and either an optimised or an empty "from", the path alone is returned,
        // e.g. from "1200" gives "//...".
        if (StringUtils.isEmpty(to) && (optimise || StringUtils.isEmpty(from))) {
            return depotFile;
        }

        // A non-numeric or unoptimised "from" gives a range, with "now" as the default end: from
        // "label1" and no "to" gives "//...@label1,now".
        if (!StringUtils.isEmpty(from) && !optimise) {
            to = !StringUtils.isEmpty(to) ? to : "now";
            return depotFile + "@" + from + "," + to;
        }

        // From here "from" is either empty or optimised, so only "to" applies: from "1200" and to
        // "1500" with optimisation gives "//...@1500".
        return !StringUtils.isEmpty(to) ? depotFile + "@" + to : depotFile;
    }

    private static boolean isChangeNumber(String str) {
        // An empty or null value is never a change number.
        if (StringUtils.isEmpty(str)) {
            return false;
        }
        // Only plain digits count, so "-5" and "12a" are rejected.
        return str.matches("\\d+");
    }

}
