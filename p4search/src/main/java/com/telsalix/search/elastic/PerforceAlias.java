package com.telsalix.search.elastic;

import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSElasticException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.indexer.DefaultQueue;
import com.telsalix.search.indexer.QueueID;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Alias of the configured index together with its associated queue.
 */
public class PerforceAlias extends DefaultIndex {

    private static final Logger LOGGER = LoggerFactory.getLogger(PerforceAlias.class);

    /**
     * Identifier of the associated queue.
     */
    private final QueueID queueID;

    // Alias name prefix
    public static final String ALIAS_PREFIX = "alias-";

    /**
     * Create alias for the configured index.
     * @param queueID identifier of the associated queue.
     * @throws HSElasticException       on Elastic failure.
     * @throws IOException              on communication failure.
     */
    public PerforceAlias(QueueID queueID) throws HSElasticException, IOException {
        // The alias name is the configured index with ALIAS_PREFIX in front, read once when the
        // alias is built: an index "files" gives "alias-files".
        super(ALIAS_PREFIX + ServiceConfiguration.getIndex());
        this.queueID = queueID;
    }

    public QueueID getQueueID() {
        return queueID;
    }

    /**
     * Get associated queue.
     * @return DefaultQueue
     * @throws HSRequestException if insufficient information to access queue.
     */
    public DefaultQueue getQueue() throws HSRequestException {
        // The queue is looked up from its identifier on every call rather than held here, and goes
        // through getQueueID() so a subclass override applies.
        return getQueueID().getQueue();
    }

}
