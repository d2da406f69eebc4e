/*
 * Wraps a P4Java NTS server so it can be used in try-with-resources and can own one temporary
 * workspace. The constructor turns a P4PORT string into a P4Java URI, checks the parsed address
 * and then initializes the server. setTempClient creates a uniquely named client mapping one depot
 * path, makes it current and keeps it. close deletes that client's root directory and the client
 * spec, then disconnects if still connected.
 */
package com.telsalix.search.perforce.connection;

import com.telsalix.p4java.exception.AccessException;
import com.telsalix.p4java.exception.ConfigException;
import com.telsalix.p4java.exception.ConnectionException;
import com.telsalix.p4java.exception.NullPointerError;
import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.p4java.exception.RequestException;
import com.telsalix.p4java.impl.mapbased.client.Client;
import com.telsalix.p4java.impl.mapbased.rpc.NtsServerImpl;
import com.telsalix.p4java.impl.mapbased.server.ServerAddressBuilder;
import com.telsalix.p4java.option.UsageOptions;
import com.telsalix.p4java.server.IServerAddress;
import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSP4JavaException;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that encapsulates NtsServerImpl constructor, makes it closeable.
 */
public class CloseableConnection extends NtsServerImpl implements AutoCloseable {

    private static final Logger LOGGER = LoggerFactory.getLogger(CloseableConnection.class);
    /**
     * Read once when the class loads. Each generated client root goes under it unless
     * setTempClient is given a root.
     */
    private static final String TEMP_PATH = ServiceConfiguration.getClientTempRoot();
    /**
     * Set only by setTempClient. A second call replaces it, and close removes only the latest one.
     */
    private Client tempClient;

    public CloseableConnection(String p4port, Properties props, UsageOptions options)
            throws URISyntaxException, ConnectionException, ConfigException {

        // The address is checked before init is called, so a malformed port string fails with
        // URISyntaxException at this point.
        String uri = getP4JavaUri(p4port);
        IServerAddress address = getAddress(uri);

        init(address.getHost(), address.getPort(), props, options,
                address.isSecure(), address.getRsh());

        LOGGER.debug("P4: creating connection: " + this.hashCode());
    }

    @Override
    public void close() throws ConnectionException, AccessException {

        // Files are removed before the client spec. An IOException or RequestException is logged
        // and does not stop the disconnect below.
        if (tempClient != null) {
            try {
                String tempRoot = tempClient.getRoot();
                LOGGER.info("P4: deleting workspace files: " + tempRoot);
                FileUtils.deleteDirectory(new File(tempRoot));
            } catch (IOException e) {
                LOGGER.error("P4: Unable to delete tempClient's files: ", e);
            }

            try {
                String tempName = tempClient.getName();
                LOGGER.info("P4: deleting tempClient: " + tempName);
                deleteClient(tempName, false);
            } catch (RequestException e) {
                LOGGER.error("P4: Unable to delete tempClient: ", e);
            }
        }

        // A failed disconnect is logged at debug level and not rethrown; an already closed
        // connection is only logged.
        if (isConnected()) {
            LOGGER.debug("P4: closing p4 connection: " + this.hashCode());
            try {
                super.disconnect();
            } catch (P4JavaException e) {
                LOGGER.debug("Unable to close connection.");
            }
        } else {
            LOGGER.debug("P4: connection already closed: " + this.hashCode());
        }
    }

    protected Client setTempClient(File root, String depotPath) throws IOException, HSP4JavaException {

        // The random UUID keeps the names of concurrent clients apart. The default root is that
        // name under TEMP_PATH, and a given root replaces it with its canonical path.
        String clientName = "p4search.ws." + UUID.randomUUID();
        String clientRoot = tempClientRoot(clientName);
        if (root != null) {
            clientRoot = root.getCanonicalPath();
        }

        String description = "p4search temp client.";
        // depotPath is expected without a trailing slash; for example //depot/a maps as
        // //depot/a/... //p4search.ws.<uuid>/....
        String mapping = depotPath + "/... //" + clientName + "/...";

        tempClient = Client.newClient(this, clientName,
                description, clientRoot, new String[]{mapping});

        // tempClient is assigned before createClient, so close still acts on it when creation
        // fails.
        try {
            createClient(tempClient);
            setCurrentClient(tempClient);
        } catch (P4JavaException e) {
            throw new HSP4JavaException("hs.p4javaError^" + e.getLocalizedMessage());
        }

        return tempClient;
    }

    private String tempClientRoot(String clientName) throws IOException {
        String path = TEMP_PATH + File.separator + clientName;
        File file = new File(path);
        return file.getCanonicalPath();
    }

    public Client getTempClient() {
        return tempClient;
    }

    /**
     * A null build result throws NullPointerError. A missing protocol or host, or a negative port,
     * throws URISyntaxException with an hs reason key.
     */
    private IServerAddress getAddress(String serverUriString) throws URISyntaxException {

        ServerAddressBuilder addressBuilder = new ServerAddressBuilder(serverUriString);
        IServerAddress serverAddress = addressBuilder.build();

        if (serverAddress == null) {
            throw new NullPointerError("hs.nullP4URI^" + serverUriString);
        }
        if (serverAddress.getProtocol() == null) {
            throw new URISyntaxException(serverUriString, "hs.badProtocol");
        }
        if (serverAddress.getHost() == null) {
            throw new URISyntaxException(serverUriString, "hs.badP4Host");
        }
        if (serverAddress.getPort() < 0) {
            throw new URISyntaxException(serverUriString, "hs.badP4Port");
        }

        return serverAddress;
    }

    /**
     * Maps the prefix to a P4Java protocol. ssl and tcp give the SSL and plain RPC schemes, rsh
     * gives the RSH scheme with --java appended, and a bare host:port gives plain RPC. For
     * example, tcp:h:1666 becomes the RPC name followed by ://h:1666.
     */
    private static String getP4JavaUri(String p4Port) {
        //adds appropriate prefix and postfix to original p4port for P4Java connection

        if (p4Port.startsWith("ssl:")) {
            String trim = p4Port.substring(4);
            return IServerAddress.Protocol.P4JRPCNTSSSL + "://" + trim;
        }

        if (p4Port.startsWith("rsh:")) {
            String trim = p4Port.substring(4);
            return IServerAddress.Protocol.P4JRSHNTS + "://" + trim + " --java";
        }

        if (p4Port.startsWith("tcp:")) {
            String trim = p4Port.substring(4);
            return IServerAddress.Protocol.P4JRPCNTS + "://" + trim;
        }

        //this will cover plain "host:port"
        return IServerAddress.Protocol.P4JRPCNTS + "://" + p4Port;
    }
}
