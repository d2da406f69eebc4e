package com.telsalix.search.dsl.autofill;

import co.elastic.clients.elasticsearch._types.aggregations.CompositeBucket;

import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.search.elastic.ElasticPermissionFilter;
import com.telsalix.search.elastic.ElasticSearch;
import com.telsalix.search.exception.HSElasticException;
import com.telsalix.search.exception.HSIndexException;
import com.telsalix.search.exception.HSUnauthorized;

import io.javalin.http.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.SortedMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * A default autofill specification for maintaining live and offline tree maps of (K, V) = (<String>, <Long>).
 * The offline map is filled in the background and replaces the live map on goLive.
 */
public abstract class DefaultAutoFill extends DefaultFileTypeStats implements AutoCompleter {

    /**
     * Case-insensitive tree maps with (key: count) entries, each accessed through a synchronized view.
     */
    private final NavigableMap<String, Long> _live = new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Writes and single reads go through the synchronized view. Iterating a view or submap
     * requires holding the view's lock.
     */
    private final NavigableMap<String, Long> live = Collections.synchronizedNavigableMap(_live);

    private final NavigableMap<String, Long> _offline = new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final NavigableMap<String, Long> offline = Collections.synchronizedNavigableMap(_offline);

    protected ElasticPermissionFilter filter;

    /**
     * Construct an autofill instance
     */
    public DefaultAutoFill() { /* Empty */ }

    @Override
    public List<String> getSuggested(String prefix, int size) {
        SortedMap<String, Long> subMap = live.subMap(prefix, prefix + Character.MAX_VALUE);
        ArrayList<String> suggestedValues = new ArrayList<>(subMap.keySet());
        return suggestedValues.subList(0, Math.min(size, suggestedValues.size()));
    }

    @Override
    public List<String> getPopular(String prefix, int size) {
        SortedMap<String, Long> subMap = live.subMap(prefix, prefix + Character.MAX_VALUE);
        List<String> popular;
        // Streaming the submap iterates it, so the lock on live is held while doing so. The stable
        // sort keeps key order among equal counts.
        synchronized (live) {
            popular = subMap
                    .entrySet()
                    .stream()
                    .sorted(Collections.reverseOrder(Map.Entry.comparingByValue()))
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList());
        }
        return popular.subList(0, Math.min(size, popular.size()));
    }

    @Override
    public long populate() throws HSElasticException, HSIndexException, IOException {
        ElasticSearch es = new ElasticSearch();
        long size = 0;
        // Empty text requests the first page. Each call returns the cursor of the next page, and
        // null ends the loop.
        String next = "";
        do {
            List<CompositeBucket> buckets = new ArrayList<>();
            next = es.fetchPaginatedFieldValues(getKeyword(), next, buckets);
            // Counts buckets, which are distinct values, not documents.
            size += buckets.size();
            addBulkOffline(buckets);
        } while (next != null);
        // Live is replaced only after every page is loaded, so lookups keep the old values during
        // a refresh. If a fetch throws, live stays untouched and offline keeps the partial pages.
        goLive();
        return size;
    }

    @Override
    public void setPermission(Context ctx) throws P4JavaException, HSUnauthorized {
        // The base completers apply no permission filter, so getFilter returns null.
        this.filter = null;
    }

    /**
     * Fetch the current permission filter (may not be defined)
     * @return Current ElasticPermissionFilter, maybe null
     */
    public ElasticPermissionFilter getFilter() {
        return this.filter;
    }

    /**
     * Fetch the live TreeMap. Prefer to use specifications made for view-and-seek operations.
     *
     * @return Synchronized view of the live autofill TreeMap
     */
    @Override
    public Map<String, Long> getLive() {
        return this.live;
    }

    /**
     * Add an item to the LIVE autofill tree map.
     *
     * @param ext   The file extension (~ key in tree map) to add
     * @param count The number of external unique revisions accounted
     */
    @Override
    public void addItem(String ext, long count) throws HSIndexException {
        if (StringUtils.isEmpty(ext)) {
            return;
        }
        // Keys are lowercased, so "JPG" and "jpg" add up under one key and suggestions come back
        // in lowercase.
        String key = ext.toLowerCase();
        Long value = live.get(key);
        // Adds to any existing count, for example 3 and then 5 for "png" stores 8.
        long total = value == null ? count : value + count;
        live.put(key, total);
    }

    /**
     * Add an item to the offline (refresh) autofill tree map.
     *
     * @param ext The file extension (~ key in tree map) to add
     * @param count The number of external unique revisions accounted
     */
    @Override
    public void addItemOffline(String ext, long count) throws HSIndexException {
        if (StringUtils.isEmpty(ext)) {
            return;
        }
        String key = ext.toLowerCase();
        Long value = offline.get(key);
        long total = value == null ? count : value + count;
        offline.put(key, total);
    }

    /**
     * Add items to the offline autofill tree map
     *
     * @param buckets The collection of aggregation results
     */
    @Override
    public void addBulkOffline(List<CompositeBucket> buckets) throws HSIndexException {
        for (CompositeBucket b : buckets) {
            addItemOffline(b.key().get("bucket").stringValue(), b.docCount());
        }
    }

    /**
     * Clear all elements from the live and offline autofill TreeMaps.
     */
    @Override
    public void clear() {
        live.clear();
        offline.clear();
    }

    @Override
    public void goLive() {
        // Clear and copy happen under the lock that every call on the view takes, so no reader
        // sees an empty or half-filled live map.
        synchronized (live) {
            live.clear();
            live.putAll(offline);
        }
        // Emptied afterwards so that the next populate starts from nothing.
        offline.clear();
    }
}
