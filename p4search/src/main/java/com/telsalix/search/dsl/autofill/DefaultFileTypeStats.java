package com.telsalix.search.dsl.autofill;

import co.elastic.clients.elasticsearch._types.aggregations.CompositeBucket;

import com.telsalix.search.exception.HSIndexException;
import com.telsalix.search.types.Category;
import com.telsalix.search.types.EnumTypes;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * File category statistics computed over the live (extension: count) map of a subclass.
 */
public abstract class DefaultFileTypeStats implements FileTypeStats {

    /**
     * Fetch the live map of (extension: count) entries, a synchronized view.
     * @return the live map
     */
    public abstract Map<String, Long> getLive();

    /**
     * Add the buckets of a composite aggregation on depot files to the offline set.
     * @param buckets The collection of aggregation results
     */
    public abstract void addBulkOffline(List<CompositeBucket> buckets) throws HSIndexException;

    /**
     * Adds up the same live entries that getTypes returns, so extensions missing from the live map
     * count zero.
     */
    @Override
    public long getCategoryCount(Category category) {
        return getTypes(category).values().stream().mapToLong(Long::longValue).sum();
    }

    @Override
    public Map<String, Long> getTypes(Category category) {
        final Map<String, Long> live = getLive();
        final Map<String, Long> types = new HashMap<>();
        // Iterating a synchronized map needs its own lock. Holding it also keeps a subclass swap
        // under the same lock from being seen half done.
        synchronized (live) {
            for (EnumTypes type : category.getTypes()) {
                final String ext = type.getExt();
                // The category's extension is lowercased before lookup, so live keys stored in any
                // other case are never found.
                if (ext != null && live.containsKey(ext.toLowerCase())) {
                    types.put(ext.toLowerCase(), live.get(ext.toLowerCase()));
                }
            }
        }
        return types;
    }

    @Override
    public Map<String, Long> getOthers(Set<String> processed) {
        final Map<String, Long> live = getLive();
        final Map<String, Long> others = new HashMap<>();
        synchronized (live) {
            live.forEach((ext, count) -> {
                // Processed names are compared exactly as given, with no lowercasing.
                if (!processed.contains(ext)) {
                    others.put(ext, count);
                }
            });
        }
        return others;
    }

    @Override
    public long getTotal() {
        final Map<String, Long> live = getLive();
        // Lock on the live map so the sum sees one consistent set.
        synchronized (live) {
            return live.values().stream().mapToLong(Long::longValue).sum();
        }
    }
}
