/*
 * Maps the fixed set of queue names to their singleton queues and resolves a name given in a
 * request to one of them.
 */
package com.telsalix.search.indexer;

import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.preview.RenderQueue;

import org.apache.commons.lang3.StringUtils;

public enum QueueID {

    /**
     * Each constant fetches its queue's singleton when the enum is initialised, so the first use
     * of QueueID creates all three queues.
     */
    BG_INDEX_QUEUE("BackgroundIndexQueue", BackgroundIndexQueue.getInstance()),
    INDEX_QUEUE("IndexQueue", IndexQueue.getInstance()),
    RENDER_QUEUE("RenderQueue", RenderQueue.getInstance());

    private final String name;
    private final DefaultQueue queue;

    QueueID(String name, DefaultQueue queue) {
        this.name = name;
        this.queue = queue;
    }

    public String getName() {
        return name;
    }

    public DefaultQueue getQueue() {
        return queue;
    }

    public static QueueID parse(String queue) throws HSRequestException {
        if (StringUtils.isEmpty(queue)) {
            throw new HSRequestException("Queue not defined.");
        }
        for (QueueID q : QueueID.values()) {
            // Matching ignores case, so "indexqueue" resolves to INDEX_QUEUE. Null or empty input
            // and unknown names raise HSRequestException.
            if (queue.equalsIgnoreCase(q.getName())) {
                return q;
            }
        }
        throw new HSRequestException("Unknown queue: " + queue);
    }

    @Override
    public String toString() {
        return name;
    }
}
