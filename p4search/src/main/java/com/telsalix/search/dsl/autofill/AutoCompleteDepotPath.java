package com.telsalix.search.dsl.autofill;

import co.elastic.clients.elasticsearch._types.aggregations.CompositeBucket;

import com.telsalix.p4java.admin.IProtectionEntry;
import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.p4java.mapapi.MapItem;
import com.telsalix.p4java.mapapi.MapTable;
import com.telsalix.p4java.mapapi.MapTableT;
import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.controller.AbstractController;
import com.telsalix.search.controller.StatisticsController;
import com.telsalix.search.elastic.ElasticPermissionFilter;
import com.telsalix.search.exception.HSIndexException;
import com.telsalix.search.exception.HSUnauthorized;
import com.telsalix.search.perforce.connection.MapTableBuilder;
import com.telsalix.search.perforce.connection.P4JavaHelper;

import io.javalin.http.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Autofill completer for depotPath field
 */
public class AutoCompleteDepotPath extends DefaultAutoFill implements AutoCompleter {

    /**
     * Our internal, live TreeMap containing autofill values
     */
    private final TreeMap<AutoPath> _live = new TreeMap<>();

    /**
     * Our internal, offline TreeMap containing autofill values
     */
    private final TreeMap<AutoPath> _offline = new TreeMap<>();

    /**
     * Permission filter of the request served by the current thread
     */
    private final ThreadLocal<ElasticPermissionFilter> requestFilter = new ThreadLocal<>();

    /**
     * Fetch all cached values of depotPaths
     * @param depotPath Seed of value to return
     * @param size Maximum number of matches to return
     * @return N values beginning with prefix
     */
    @Override
    public List<String> getSuggested(String depotPath, int size) {
        // The last path part is the partial name being typed, for example "//depot/pro" gives the
        // parts [depot, pro] and the prefix "pro".
        String prefix = getPrefix(depotPath);
        LinkedList<AutoPath> list = getAutoPathParts(depotPath);
        List<AutoPath> paths;
        synchronized (_live) {
            // The lock covers only the lookup. The returned list is streamed after the lock is
            // released.
            paths = _live.get(list);
        }
        // The prefix match ignores case. Each candidate is also checked against the read
        // protections when permissions are required.
        List<String> suggestedValues = paths
                .stream()
                .map(AutoPath::path)
                .filter(path -> path.toLowerCase().startsWith(prefix.toLowerCase()))
                .filter(path -> filterPath(depotPath, path))
                .collect(Collectors.toList());
        // The size limit is applied after filtering, so paths rejected by the filter do not use up
        // the limit.
        return suggestedValues.subList(0, Math.min(size, suggestedValues.size()));
    }

    /**
     * Fetch all cached values of depotPaths, sorted by popularity
     * @param depotPath Seed of value to return
     * @param size Maximum number of matches to return
     * @return N values beginning with prefix, ordered by popularity
     */
    @Override
    public List<String> getPopular(String depotPath, int size) {
        String prefix = getPrefix(depotPath);
        LinkedList<AutoPath> list = getAutoPathParts(depotPath);
        List<AutoPath> paths;
        synchronized (_live) {
            paths = _live.get(list);
        }
        List<String> suggestedValues = paths
                .stream()
                .sorted(Collections.reverseOrder(AutoPath::compareTo))
                .map(AutoPath::path)
                .filter(path -> path.toLowerCase().startsWith(prefix.toLowerCase()))
                .filter(path -> filterPath(depotPath, path))
                .collect(Collectors.toList());
        return suggestedValues.subList(0, Math.min(size, suggestedValues.size()));
    }

    /**
     * Build the list of autopaths for a depot file, one per path part
     *
     * @param depotFile The depot file participating
     * @param count The number of external unique revisions accounted
     */
    private LinkedList<AutoPath> buildAutoPaths(String depotFile, long count) throws HSIndexException {
        // Every part of the path carries the count of the whole file.
        String depotPath = P4JavaHelper.parseDepotPath(depotFile);
        LinkedList<AutoPath> list = new LinkedList<>();
        for (String part : split(depotPath)) {
            list.add(new AutoPath(part, count));
        }
        return list;
    }

    /**
     * Add an autopath for a depotFile in the form:
     * //depot/path/to/file.txt to the live cache, then forward it to the extension completer
     * @param depotFile The depot file participating
     * @param count The number of external unique revisions accounted
     */
    @Override
    public void addItem(String depotFile, long count) throws HSIndexException {
        if (StringUtils.isEmpty(depotFile)) {
            return;
        }

        synchronized (_live) {
            _live.put(buildAutoPaths(depotFile, count));
        }

        AutoCompleteTerms.EXT.getCompleter().addItem(depotFile, count);
    }

    /**
     * Add an autopath for a depotFile in the form:
     * //depot/path/to/file.txt to the offline cache, then forward it to the extension completer
     * @param depotFile The depot file participating
     * @param count The number of external unique revisions accounted
     */
    @Override
    public void addItemOffline(String depotFile, long count) throws HSIndexException {
        if (StringUtils.isEmpty(depotFile)) {
            return;
        }

        synchronized (_offline) {
            _offline.put(buildAutoPaths(depotFile, count));
        }

        AutoCompleteTerms.EXT.getCompleter().addItemOffline(FilenameUtils.getExtension(depotFile), count);
    }

    /**
     * Add a collection of autopaths (depot, path) to the offline cache
     *
     * @param buckets The collection of aggregation results
     */
    @Override
    public void addBulkOffline(List<CompositeBucket> buckets) throws HSIndexException {
        // File-size statistics are fed from the same buckets, so they refresh together with the
        // path cache.
        StatisticsController.fileSizeStats.addBulkOffline(buckets);
        for (CompositeBucket b : buckets) {
            // Each bucket key is a depotFile.keyword value, and its count is the document count of
            // that value.
            String key = b.key().get("bucket").stringValue();
            long count = b.docCount();
            addItemOffline(key, count);
        }
    }

    @Override
    public void clear() {
        // Clearing and going live cascade to the file-size statistics and the extension completer,
        // keeping them in step with this cache.
        StatisticsController.fileSizeStats.clear();
        AutoCompleteTerms.EXT.getCompleter().clear();

        synchronized (_live) {
            _live.clear();
        }

        synchronized (_offline) {
            _offline.clear();
        }
    }

    @Override
    public void goLive() {
        StatisticsController.fileSizeStats.goLive();
        AutoCompleteTerms.EXT.getCompleter().goLive();

        // Live is replaced within one lock on _live, which the lookups also take, so a lookup sees
        // either the old set or the new one.
        synchronized (_live) {
            _live.clear();
            _live.putAll(_offline);
        }

        synchronized (_offline) {
            _offline.clear();
        }
    }

    @Override
    public String getKeyword() {
        return "depotFile.keyword";
    }

    @Override
    public void setPermission(Context ctx) throws P4JavaException, HSUnauthorized {
        // A ThreadLocal keeps each request's filter apart when requests run on different threads.
        // filterPath reads it on the same thread that set it.
        requestFilter.set(AbstractController.getPermissions(ctx));
    }

    /**
     * Fetch the permission filter set for the request served by the current thread (may not be defined)
     * @return Current ElasticPermissionFilter, maybe null
     */
    @Override
    public ElasticPermissionFilter getFilter() {
        return requestFilter.get();
    }

    /**
     * Trim the root portion of a depot path for the cache; paths with fewer than two parts are replaced by two empty parts
     * @param depotPath Full path starting with '//'
     * @return Split array missing the leading empty portion before '//'
     */
    private String [] split(String depotPath) {
        // "/+" collapses repeated slashes, and the limit -1 keeps a trailing empty part, so
        // "//depot/" gives [depot, ""]. That empty prefix matches every child.
        String[] path = depotPath.split("/+", -1);
        // Text without any slash, including empty text, ends up as a single empty part.
        if (path.length < 2) {
            path = new String [] {"", ""};
        }
        // Drops the first element, which is the empty text before a leading "//". A path without a
        // leading slash loses its first real part, for example "depot/a" gives [a].
        return Arrays.copyOfRange(path, 1, path.length);
    }

    /**
     * Pull the prefix (last in split array) from a depot path
     * @param depotPath Full path
     * @return The final part of the array
     */
    private String getPrefix(String depotPath) {
        String [] parts = split(depotPath);
        // split always returns at least one element, so this index is valid.
        return parts[parts.length-1];
    }

    /**
     * Split a depot path into an AutoPath list for cache searches
     * @param depotPath Full path
     * @return AutoPath list of the path parts
     */
    private LinkedList<AutoPath> getAutoPathParts(String depotPath) {
        String [] parts = split(depotPath);
        LinkedList<AutoPath> list = new LinkedList<>();
        for (String part : parts) {
            list.add(new AutoPath(part, 0L));
        }
        return list;
    }

    /**
     * Verify that a suggested prefix, appended to the requested depotPath's folder, is readable under current protections
     * @param depotPath Depot path prefix requested by the user
     * @param prefix Suggested prefix from the autoDSL caches
     * @return True if the resulting depotPath from combining both values is readable; false otherwise
     */
    private boolean filterPath(String depotPath, String prefix) {
        if (!ServiceConfiguration.getPermissionRequired()) {
            return true;
        }
        // Keeps everything up to and including the last '/', for example "//depot/pro" with the
        // candidate "project" checks "//depot/project/...". An empty candidate checks
        // "//depot/...".
        String depotPathCleaned = depotPath.substring(0, depotPath.lastIndexOf('/') + 1);
        String prefixCleaned = StringUtils.isEmpty(prefix) ? "..." : prefix + "/...";
        String path = depotPathCleaned + prefixCleaned;
        ElasticPermissionFilter filter = getFilter();
        List<IProtectionEntry> protects = filter.getProtects();
        MapTable mapTable = MapTableBuilder.buildMapTable(protects, MapTableBuilder.Permission.READ);
        mapTable.disambiguate();
        // A non-null entry means the candidate pattern matches the left side of a read mapping.
        MapItem entry  = mapTable.check(MapTableT.LHS, path);
        return entry != null;
    }

    /**
     * Record individual path entries and their frequency for TreeMap storage
     * @param path Path for this part of a split depot path
     * @param count Approximate number of external revisions for AutoCompleteValues
     */
    private record AutoPath(String path, Long count) implements Comparable<AutoPath> {
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Equality and hash use only the path, so two parts with the same name are equal
            // whatever their counts.
            if (o instanceof AutoPath autoPath) {
                return Objects.equals(path(), autoPath.path());
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hash(path());
        }

        @Override
        public int compareTo(AutoPath o) {
            // Different paths with the same count also compare as 0, so this order is not
            // consistent with equals.
            if (equals(o)) {
                return 0;
            }
            return Long.compare(count, o.count);
        }
    }
}
