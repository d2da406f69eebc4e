/*
 * Lazily creates one shared DefaultPool sized by the configured index thread count, using
 * double-checked locking on a volatile field so concurrent callers get the same instance.
 */
package com.telsalix.search.indexer.changes;

import com.telsalix.search.DefaultPool;
import com.telsalix.search.configuration.ServiceConfiguration;

public class BGIndexerPool {

    private static volatile DefaultPool pool;

    public static DefaultPool getInstance() {
        if (pool == null) {
            synchronized (BGIndexerPool.class) {
                if (pool == null) {
                    int threads = ServiceConfiguration.getIndexThreadPool();
                    pool = new DefaultPool(threads);
                    pool.reset();
                }
            }
        }
        return pool;
    }
}
