package com.telsalix.search.perforce.connection;

import com.telsalix.p4java.exception.ConnectionException;
import com.telsalix.p4java.option.UsageOptions;
import com.telsalix.search.configuration.ServiceConfiguration;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connection Factory Module.
 */
public class ConnectionFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectionFactory.class);

    /**
     * Retrieves unauthenticated P4 local Server connection.
     *
     * @return {@link CloseableConnection} object representing local server.
     */
    public static CloseableConnection getLocalConnection() throws ConnectionException {
        // remove only clears entries set directly on props. Values in the system-property defaults
        // layer stay visible through getProperty.
        Properties props = getDefaultProperties();
        props.remove("ipaddr");
        props.remove("svrname");
        return buildConnection(props);
    }

    /**
     * Retrieves authenticated P4 server connection.
     *
     * @param ip IP address of the user requesting connection. This is passed
     *           as server connection options for service user.
     * @return {@link CloseableConnection} object representing location of P4 server.
     *         This connection already has the service user's ticket set.
     */
    public static CloseableConnection getConnection(String ip) throws ConnectionException {

        Properties props = getDefaultProperties();

        // If the local host can't be resolved this is null, and the port value becomes "null:"
        // followed by the port.
        String svrhost = getLocalhostAddress();
        int svrport = ServiceConfiguration.getP4searchPort();
        String svruser = ServiceConfiguration.getServiceUser();
        String svrpassword = ServiceConfiguration.getServiceTicket();

        // Properties rejects null values, so ip and each configured value below must be non-null
        // or put throws NullPointerException.
        props.put("ipaddr", ip);
        props.put("port", svrhost + ":" + svrport);
        props.put("svrname", svruser);
        props.put("password", svrpassword);
        String product = ServiceConfiguration.getProduct();
        String index = ServiceConfiguration.getIndex();
        String prodVersion = ServiceConfiguration.getProductVersion();
        props.put("svrtype", product);
        props.put("svrid", index);
        props.put("svrversion", prodVersion);

        CloseableConnection iserver = buildConnection(props);
        if (iserver != null) {
            // The service user's ticket is set only after the connection has been built and
            // connected.
            iserver.setAuthTicket(svruser, svrpassword);
        }
        return iserver;
    }

    private static CloseableConnection buildConnection(Properties props) throws ConnectionException {

        String p4port = ServiceConfiguration.getP4Port();
        CloseableConnection connection = null;

        try {
            UsageOptions options = new UsageOptions(props);

            // Trust is added before connect so that it is in place when the connection opens.
            connection = new CloseableConnection(p4port, props, options);
            setTrust(connection, p4port);
            connection.connect();

            String p4ignore = ServiceConfiguration.getP4IGNORE();
            connection.setIgnoreFileName(p4ignore);
        } catch (Exception e) {
            LOGGER.warn(e.getLocalizedMessage());
            // Any failure, including trust or ignore-file setup, surfaces as ConnectionException.
            // The message is "hs.noP4^" followed by the cause's text.
            throw new ConnectionException("hs.noP4^" + e.getLocalizedMessage(), e);
        }
        return connection;
    }

    /**
     * Acts only when the port string contains "ssl". A null or empty trust setting adds nothing.
     */
    private static void setTrust(CloseableConnection iserver, String p4port) throws Exception {

        String p4trust = ServiceConfiguration.getP4Trust();
        if (!p4port.contains("ssl") || iserver == null)
            return;
        if (!StringUtils.isEmpty(p4trust))
            iserver.addTrust(p4trust);

    }

    private static Properties getDefaultProperties() {

        // setting default system properties and add perforce related properties to them
        Properties props = new Properties(System.getProperties());
        // System properties act as a fallback layer here, not as copies, so the entries put below
        // override them only within this object.
        props.put("com.telsalix.p4java.programName", ServiceConfiguration.getProduct());
        props.put("com.telsalix.p4java.programVersion", ServiceConfiguration.getBuildVersion());

        // altering internal p4java config properties
        props.put("relaxCmdNameChecks", "true");

        // param has an effect on read/write on socket when interface is blocked waiting for response
        // 0 means no timeout
        props.put("sockSoTimeout", "0");

        return props;
    }

    /**
     * Logs the error and returns null if the local host address can't be resolved.
     */
    private static String getLocalhostAddress() {
        String localhostAddress = null;
        try {
            localhostAddress = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException uhe) {
            LOGGER.error(uhe.getLocalizedMessage());
        }
        return localhostAddress;
    }
}
