package com.telsalix.search.indexer;

/**
 * Queue of the index tasks asked for one at a time (a change, a revision, the users).
 * Its name is the one {@link QueueID#INDEX_QUEUE} parses and names the journal file.
 */
public class IndexQueue extends DefaultQueue {

    private static final DefaultQueue INSTANCE = new IndexQueue();

    private IndexQueue() {
        // Renaming it breaks QueueID parsing and leaves the old journal file unread.
        super("IndexQueue", Integer.MAX_VALUE);
    }

    public static DefaultQueue getInstance() {
        return INSTANCE;
    }
}
