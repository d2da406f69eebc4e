/*
 * Keeps completion values for one index field as case-insensitive sorted maps of value to summed
 * count. Queries read the live map, while populate pages field values from Elasticsearch into the
 * offline map and then goLive copies them over, so lookups keep working during a rebuild.
 * Subclasses supply the field through getKeyword and may reshape values before they are stored.
 */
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

public abstract class DefaultAutoFill implements AutoFill {
    /**
     * The raw maps are reached only through their synchronized wrappers; keys that differ only in
     * case share one entry, which keeps the spelling stored first.
     */
    private final NavigableMap<String, Long> _live = new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final NavigableMap<String, Long> live = Collections.synchronizedNavigableMap(_live);
    private final NavigableMap<String, Long> _offline = new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final NavigableMap<String, Long> offline = Collections.synchronizedNavigableMap(_offline);
    protected ElasticPermissionFilter filter;

    public DefaultAutoFill() {
    }

    @Override
    public List<String> getSuggested(String prefix, int size) {
        // Keys from prefix up to prefix followed by the highest char are the ones starting with
        // it, ignoring case, in alphabetical order; "ja" matches "Java" and "jar".
        final SortedMap<String, Long> subMap = live.subMap(prefix, prefix + Character.MAX_VALUE);
        ArrayList<String> suggestedValues = new ArrayList<>(subMap.keySet());
        return suggestedValues.subList(0, Math.min(size, suggestedValues.size()));
    }

    @Override
    public List<String> getPopular(String prefix, int size) {
        final SortedMap<String, Long> subMap = live.subMap(prefix, prefix + Character.MAX_VALUE);
        List<String> popular;
        // Streaming a view of a synchronized map must hold the map's lock, or a concurrent write
        // may break the iteration.
        synchronized (live) {
            popular = subMap.entrySet().stream()
                .sorted(Collections.reverseOrder(Map.Entry.comparingByValue()))
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
        }
        return popular.subList(0, Math.min(size, popular.size()));
    }

    @Override
    public void addItem(String key, long count) throws HSIndexException {
        if(StringUtils.isEmpty(key))
            return;

        // The lock makes reading and adding the old count one step, so two callers cannot lose an
        // increment; adding 3 then 4 to "x" stores 7.
        synchronized (live) {
            final Long value = live.get(key);
            final long total = value == null ? count : value + count;
            live.put(key, total);
        }
    }

    @Override
    public void addItemOffline(String key, long count) throws HSIndexException {
        if(StringUtils.isEmpty(key))
            return;

        final Long value = offline.get(key);
        final long total = value == null ? count : value + count;
        offline.put(key, total);
    }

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
        live.clear();
        offline.clear();
    }

    @Override
    public void goLive() {
        synchronized (live) {
            live.clear();
            live.putAll(offline);
        }
        offline.clear();
    }

    /**
     * Returns the number of buckets fetched, not their document total; goLive runs only after the
     * loop ends, so an exception while paging leaves the live map untouched.
     */
    @Override
    public long populate() throws HSElasticException, HSIndexException, IOException {
        ElasticSearch es = new ElasticSearch();
        long size = 0;
        String next = "";
        do {
            final List<CompositeBucket> buckets = new ArrayList<>();
            next = es.fetchPaginatedFieldValues(getKeyword(), next, buckets);
            size += buckets.size();
            this.addBulkOffline(buckets);
        } while(next != null);
        this.goLive();
        return size;
    }

    @Override
    public void setPermission(Context ctx) throws P4JavaException, HSUnauthorized {
        filter = null;
    }

    public ElasticPermissionFilter getFilter() {
        return filter;
    }
}
