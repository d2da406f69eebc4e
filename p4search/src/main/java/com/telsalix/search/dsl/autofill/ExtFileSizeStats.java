package com.telsalix.search.dsl.autofill;

import co.elastic.clients.elasticsearch._types.aggregations.CompositeBucket;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Total file size (bytes) per file extension, filled from the depot file buckets of the depot path completer.
 */
public class ExtFileSizeStats extends DefaultFileTypeStats {

    /**
     * Readers are served from live. Offline is filled in the background and only becomes visible
     * through goLive.
     */
    private final Map<String, Long> live = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, Long> offline = Collections.synchronizedMap(new HashMap<>());

    @Override
    public Map<String, Long> getLive() {
        return live;
    }

    /**
     * Add the size of a depot file to the live set.
     * @param depotFile the depot file
     * @param size its size in bytes
     */
    @Override
    public void addItem(String depotFile, long size) {
        add(live, depotFile, size);
    }

    /**
     * Add the size of a depot file to the offline set.
     * @param depotFile the depot file
     * @param size its size in bytes
     */
    @Override
    public void addItemOffline(String depotFile, long size) {
        add(offline, depotFile, size);
    }

    /**
     * Add the buckets (depot file, with the "fileSizes" sum of its revisions) to the offline set.
     * @param buckets The collection of aggregation results
     */
    @Override
    public void addBulkOffline(List<CompositeBucket> buckets) {
        for (CompositeBucket b : buckets) {
            // The sum aggregation returns a double, and the cast drops any fraction.
            final long size = (long) b.aggregations().get("fileSizes").sum().value();
            addItemOffline(b.key().get("bucket").stringValue(), size);
        }
    }

    @Override
    public void clear() {
        live.clear();
        offline.clear();
    }

    @Override
    public void goLive() {
        // Clear and refill under one lock, so a reader holding the same lock sees either the old
        // set or the new one, never an empty map.
        synchronized (live) {
            live.clear();
            live.putAll(offline);
        }
        // The offline set is emptied after the swap so the next background fill starts from zero.
        // Live keeps its own entries through putAll.
        offline.clear();
    }

    private void add(Map<String, Long> map, String depotFile, long size) {
        // Keys are lowercased, so "A.TXT" of 10 bytes and "b.txt" of 5 bytes merge into "txt" =
        // 15. A path with no extension adds nothing.
        final String ext = FilenameUtils.getExtension(depotFile).toLowerCase();
        if (StringUtils.isEmpty(ext)) {
            return;
        }
        map.merge(ext, size, Long::sum);
    }
}
