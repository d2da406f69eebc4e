package com.telsalix.search.indexer;

/**
 * Queue of the bulk index tasks (a range of changes) worked through in the background.
 * Its name is the one {@link QueueID#BG_INDEX_QUEUE} parses and names the journal file.
 */
public class BackgroundIndexQueue extends DefaultQueue {

    private static final DefaultQueue INSTANCE = new BackgroundIndexQueue();

    private BackgroundIndexQueue() {
        // The name must stay as it is: QueueID parses it, and it names this queue's journal files.
        super("BackgroundIndexQueue", Integer.MAX_VALUE);
    }

    public static DefaultQueue getInstance() {
        return INSTANCE;
    }
}
