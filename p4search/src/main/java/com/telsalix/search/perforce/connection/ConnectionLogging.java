/*
 * Pairs the start and end callbacks of each command by key. issuingServerCommand stores the
 * command text, and completedServerCommand removes it and logs it at debug level with the
 * connection's user and the elapsed milliseconds.
 */
package com.telsalix.search.perforce.connection;

import com.telsalix.p4java.server.callback.ICommandCallback;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs each command a connection sends, with its user and how long it took.
 */
public class ConnectionLogging implements ICommandCallback {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectionLogging.class);

    private final CloseableConnection p4;
    /**
     * Removing each entry on completion keeps the map from growing; a completion with an unknown
     * key logs null as the command.
     */
    private final Map<Integer, String> commands = new ConcurrentHashMap<>();

    public ConnectionLogging(CloseableConnection p4) {
        this.p4 = p4;
    }

    @Override
    public void issuingServerCommand(int key, String commandString) {
        commands.put(key, commandString);
    }

    @Override
    public void completedServerCommand(int key, long millisecsTaken) {
        LOGGER.debug("P4: [" + p4.getUserName() + "] " + commands.remove(key) + " (" + millisecsTaken + "ms)");
    }
}
