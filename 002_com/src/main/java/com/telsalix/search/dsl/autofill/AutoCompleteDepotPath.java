/*
 * Suggests depot path parts for autocompletion. Adding a file splits its depot path into parts,
 * which are stored in the live or offline TreeMap. The inherited populate fills the offline map
 * through addBulkOffline, and goLive then replaces the live map with it. A lookup splits the typed
 * text the same way and fetches candidates from the live map. It keeps the candidates that start
 * with the last typed part, ignoring case, and, when permissions are required, only those the
 * caller may read under the filter that setPermission stores.
 */
package com.telsalix.search.dsl.autofill;

import co.elastic.clients.elasticsearch._types.aggregations.CompositeBucket;

import com.telsalix.p4java.admin.IProtectionEntry;
import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.p4java.mapapi.MapItem;
import com.telsalix.p4java.mapapi.MapTable;
import com.telsalix.p4java.mapapi.MapTableT;
import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.controller.AbstractController;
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

import org.apache.commons.lang3.StringUtils;

public class AutoCompleteDepotPath extends DefaultAutoFill implements AutoFill {

    /**
     * Each map is locked on itself, so the offline map can be rebuilt while the live one serves
     * lookups.
     */
    private final TreeMap<AutoPath> _live = new TreeMap<>();
    private final TreeMap<AutoPath> _offline = new TreeMap<>();

    public AutoCompleteDepotPath() {
        super();
    }

    /**
     * Results keep the live map's order; size must not be negative or subList throws.
     */
    @Override
    public List<String> getSuggested(String depotPath, int size) {
        String prefix = getPrefix(depotPath);
        LinkedList<AutoPath> liveList = getAutoPathParts(depotPath);

        List<AutoPath> paths;
        synchronized (_live) {
            paths = _live.get(liveList);
        }

        // For "//depot/ma" the prefix is "ma", so "main" and "Mac" pass; each candidate that
        // passes also costs a permission check.
        List<String> suggestedValues = paths.stream().map(AutoPath::path)
                .filter(path -> path.toLowerCase().startsWith(prefix.toLowerCase()))
                .filter(path -> filterPath(depotPath, path))
                .collect(Collectors.toList());
        return suggestedValues.subList(0, Math.min(size, suggestedValues.size()));
    }

    /**
     * Sorting by descending count happens before filtering; the stable sort keeps map order among
     * equal counts.
     */
    @Override
    public List<String> getPopular(String depotPath, int size) {
        String prefix = getPrefix(depotPath);
        LinkedList<AutoPath> liveList = getAutoPathParts(depotPath);
        List<AutoPath> paths;
        synchronized (_live) {
            paths = _live.get(liveList);
        }

        List<String> suggestedValues = paths.stream()
                .sorted(Collections.reverseOrder(AutoPath::compareTo))
                .map(AutoPath::path)
                .filter(path -> path.toLowerCase().startsWith(prefix.toLowerCase()))
                .filter(path -> filterPath(depotPath, path))
                .collect(Collectors.toList());
        return suggestedValues.subList(0, Math.min(size, suggestedValues.size()));
    }

    /**
     * Calls addItem on the EXT completer, not addItemOffline, even on the offline path; each part
     * carries the file's full count.
     */
    private LinkedList<AutoPath> addAutoPaths(String depotFile, long count) throws HSIndexException {
        // add file name to ext list
        AutoCompleteTerms.EXT.getCompleter().addItem(depotFile, count);

        String depotPath = P4JavaHelper.parseDepotPath(depotFile);

        LinkedList<AutoPath> list = new LinkedList<>();
        String[] parts = split(depotPath);
        for(String p : parts) {
            list.add(new AutoPath(p, count));
        }

        return list;
    }

    @Override
    public void addItem(String depotFile, long count) throws HSIndexException {
        if(StringUtils.isEmpty(depotFile))
            return;

        synchronized(_live) {
            _live.put(addAutoPaths(depotFile, count));
        }
    }

    @Override
    public void addItemOffline(String depotFile, long count) throws HSIndexException {
        if(StringUtils.isEmpty(depotFile))
            return;

        synchronized(_offline) {
            _offline.put(addAutoPaths(depotFile, count));
        }
    }

    /**
     * Each bucket's "bucket" key is a depot file name, and its doc count weights every part of
     * that path.
     */
    @Override
    public void addBulkOffline(List<CompositeBucket> buckets) throws HSIndexException {
        for(CompositeBucket b : buckets) {
            final String key = b.key().get("bucket").stringValue();
            final long count = b.docCount();
            this.addItemOffline(key, count);
        }
    }

    @Override
    public void clear() {
        synchronized (_live) {
            _live.clear();
        }
        synchronized (_offline) {
            _offline.clear();
        }
    }

    /**
     * Live is refilled before offline is cleared; the other order would discard the rebuilt data.
     */
    @Override
    public void goLive() {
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
        filter = AbstractController.getPermissions(ctx);
    }

    /**
     * E.g. "//depot/main/a.c" gives [depot, main, a.c]; "//depot/main/" gives [depot, main, ""]
     * since the -1 limit keeps trailing empties; "abc" gives [""].
     */
    private String[] split(String depotPath) {
        // a leading "//" gives an empty first element, which is skipped
        String[] path = depotPath.split("/+", -1);
        // fewer than two elements: fall back to a single empty part
        if(path.length < 2)
            path = new String[]{"", ""};

        return Arrays.copyOfRange(path, 1, path.length);
    }

    private String getPrefix(String depotPath) {
        final String[] parts = split(depotPath);
        return parts[parts.length-1];
    }

    /**
     * Zero counts are harmless because AutoPath equality uses only the path.
     */
    private LinkedList<AutoPath> getAutoPathParts(String depotPath) {
        final String[] parts = split(depotPath);
        final LinkedList<AutoPath> list = new LinkedList<>();
        for(String p : parts) {
            list.add(new AutoPath(p, 0L));
        }
        return list;
    }

    /**
     * The prefix argument is a candidate part placed under the typed directory: "//depot/ma" with
     * "main" checks "//depot/main/...", and an empty part checks "//depot/...". It needs the
     * filter set by setPermission.
     */
    private boolean filterPath(String depotPath, String prefix) {
        if(!ServiceConfiguration.getPermissionRequired())
            return true;

        String depotPathCleaned = depotPath.substring(0, depotPath.lastIndexOf('/') + 1);
        String prefixCleaned = StringUtils.isEmpty(prefix)? "..." : prefix + "/...";

        String path = depotPathCleaned + prefixCleaned;
        ElasticPermissionFilter filter = getFilter();
        List<IProtectionEntry> protects = filter.getProtects();
        // The map table is rebuilt from the read protections for every candidate; a non-null match
        // on the left side means the path is readable.
        MapTable mapTable = MapTableBuilder.buildMapTable(protects, MapTableBuilder.Permission.READ);
        mapTable.disambiguate();
        MapItem entry = mapTable.check(MapTableT.LHS, path);
        return entry != null;
    }

    /**
     * Equality uses only the path, so differing counts never split one part into two; compareTo
     * orders by count, e.g. (a,3) before (b,5), and ties (a,5) with (b,5).
     */
    private record AutoPath(String path, Long count) implements Comparable<AutoPath> {
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof AutoPath autoPath)) return false;
            return Objects.equals(path, autoPath.path);
        }

        @Override
        public int hashCode() {
            return Objects.hash(path);
        }

        @Override
        public int compareTo(AutoPath o) {
            if(equals(o))
                return 0;

            return Long.compare(count, o.count);
        }
    }
}
