package com.telsalix.search.elastic;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.json.jackson.JacksonJsonpMapper;
import co.elastic.clients.transport.ElasticsearchTransport;
import co.elastic.clients.transport.rest_client.RestClientTransport;

import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSElasticException;
import com.telsalix.search.model.ValidateParams;
import com.telsalix.search.security.CertManager;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import javax.net.ssl.SSLContext;

import kong.unirest.JsonNode;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.ssl.TrustStrategy;
import org.apache.http.util.EntityUtils;
import org.apache.maven.artifact.versioning.ComparableVersion;
import org.elasticsearch.client.Node;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to handle connections to ElasticSearch using REST API directly.
 */
public class ElasticRestClient {

    /**
     * Instance of logger.
     */
    private static final Logger LOGGER = LoggerFactory
            .getLogger(ElasticRestClient.class);

    /**
     * Singleton instance.
     */
    private static ElasticRestClient instance = null;

    /**
     * Rest client used to connect to ElasticSearch.
     */
    private final RestClient lowLevelClient;

    /**
     * ElasticSearch client.
     */
    private final ElasticsearchClient esClient;

    /**
     * Get the singleton client.
     *
     * @return the connected client.
     * @throws HSElasticException Seach Elastic Exception.
     */
    public static synchronized ElasticRestClient getInstance() throws HSElasticException {
        // The failure listener sets the field to null without taking this lock, so it is read once
        // into a local to avoid returning null.
        ElasticRestClient client = instance; // the failure listener may clear the field meanwhile
        if (client == null) {
            // If the constructor throws, the field stays null and the next call tries again.
            instance = client = new ElasticRestClient();
        }
        return client;
    }

    /**
     * Refresh the singleton client.
     *
     * @throws HSElasticException Seach Elastic Exception.
     */
    public static synchronized void refresh() throws HSElasticException {
        ElasticRestClient replaced = instance;
        // The new client is built before the old one is closed; if construction throws, the old
        // instance stays in place and open.
        instance = new ElasticRestClient();
        if (replaced != null) {
            IOUtils.closeQuietly(replaced.lowLevelClient);
        }
    }

    /**
     * Initialization method. This method relies on the service
     * configuration pointing to ElasticSearch.
     * This call fails if we cannot connect to ElasticSearch.
     *
     * @throws HSElasticException throws an exception on a connection error.
     */
    private ElasticRestClient() throws HSElasticException {

        LOGGER.info("Creating connection to Elastic.");
        // Entries that fail to parse are dropped. If none remain, RestClient.builder rejects the
        // empty host list.
        List<HttpHost> hosts = getHosts();

        // Now we build our client
        final CredentialsProvider credentialsProvider =
                new BasicCredentialsProvider();
        String esUser = ServiceConfiguration.getElasticSearchUser();
        String esPass = ServiceConfiguration.getElasticSearchPass();

        // Credentials are set only when both user and password are non-empty; otherwise requests
        // carry no credentials.
        if (!StringUtils.isEmpty(esUser) && !StringUtils.isEmpty(esPass)) {
            UsernamePasswordCredentials credentials =
                    new UsernamePasswordCredentials(esUser, esPass);
            credentialsProvider.setCredentials(AuthScope.ANY, credentials);
        }

        RestClientBuilder builder = RestClient.builder(hosts
                .toArray(new HttpHost[0]));

        try {
            // One SSL context is shared by all hosts; plain http hosts do not use it.
            final SSLContext sslContext = getSSLContext();

            RestClientBuilder.HttpClientConfigCallback httpClientConfigCallback =
                    httpClientBuilder -> httpClientBuilder.setSSLContext(sslContext)
                    .setDefaultCredentialsProvider(credentialsProvider);

            builder.setHttpClientConfigCallback(httpClientConfigCallback);
        } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
            throw new HSElasticException(e);
        }

        // Handle Elastic client failures
        builder.setFailureListener(new RestClient.FailureListener() {
            @Override
            public void onFailure(Node node) {
                LOGGER.warn("Failure detected on ElasticSearch REST Client; " +
                        "resetting connections.");
                // Clears the singleton so the next getInstance builds a new client. This client is
                // not closed here.
                instance = null;
            }
        });

        lowLevelClient = builder.build();
        ElasticsearchTransport transport = new RestClientTransport(
                lowLevelClient, new JacksonJsonpMapper());
        esClient = new ElasticsearchClient(transport);
        // Fails fast when the cluster does not answer a ping, closing the low-level client so its
        // connection threads do not outlive the failed constructor.
        try {
            isUp(esClient);
        } catch (HSElasticException e) {
            IOUtils.closeQuietly(lowLevelClient);
            throw e;
        }
        LOGGER.info("... connected to Elastic host.");
    }

    /**
     * Build an SSL Context to use when connecting to ElastiSearch.
     * @return SSLContext to use.
     * @throws NoSuchAlgorithmException invalid algorithm.
     * @throws KeyStoreException invalid Keystore exception.
     * @throws KeyManagementException invalid key exception.
     */
    private static SSLContext getSSLContext()
            throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        SSLContextBuilder sslBuilder;

        // With the insecure option, every server certificate chain is accepted. Otherwise trust
        // comes only from the CertManager store.
        if (ServiceConfiguration.getInsecure()) {
            TrustStrategy ts = (chain, authType) -> true;
            sslBuilder = SSLContexts.custom().loadTrustMaterial(ts);
            return sslBuilder.build();
        }

        // Load our store content into the builder
        KeyStore trustStore = CertManager.getInstance().getTrustStore();
        // A null strategy keeps normal chain validation against the loaded store.
        sslBuilder = SSLContexts.custom().loadTrustMaterial(trustStore, null);
        return sslBuilder.build();
    }

    /**
     * Get the Elastic Rest Client.
     *
     * @return the client instance.
     * @throws HSElasticException Search Elastic Exception.
     */
    public static RestClient getLowLevelClient() throws HSElasticException {

        return getInstance().lowLevelClient;
    }

    /**
     * Get the Elastic Search Client.
     *
     * @return the client instance.
     * @throws HSElasticException Search Elastic Exception.
     */
    public static ElasticsearchClient getEsClient() throws HSElasticException {

        return getInstance().esClient;
    }

    /**
     * Ping ElasticSearch with a "ping" to verify that the
     * connection is valid and up.
     *
     * @return true if ES connection is valid.
     */
    public static boolean isUp() {
        try {
            isUp(getEsClient());
            return true;
        } catch (HSElasticException e) {
            return false;
        }
    }

    /**
     * Ping ElasticSearch with a "ping" to verify that the
     * connection is valid and up.
     *
     * @param client the Elastic Search Client.
     * @throws HSElasticException Search Elastic Exception.
     */
    private static void isUp(ElasticsearchClient client) throws HSElasticException {
        try {
            // A false ping and any thrown exception, including the one thrown here, both end up as
            // HSElasticException.
            if (!client.ping().value()) {
                throw new HSElasticException("Elastic Ping failed");
            }
        } catch (Exception e) {
            LOGGER.error(e.getLocalizedMessage());
            throw new HSElasticException(e);
        }
        LOGGER.info("Ping: ElasticSearch is up.");
    }

    /**
     * Verify that the Cluster has the necessary plugin loaded.
     *
     * @return true if the plugin version is supported.
     * @throws HSElasticException ElasticSearch Exception.
     */
    public boolean hasPlugin() throws HSElasticException {
        try {
            List<ElasticPluginModel> plugins = getPlugins();
            // Takes the first row whose component contains the plugin name. Rows are per node, so
            // the other nodes' versions are not checked.
            ElasticPluginModel pluginModel = plugins.stream()
                    .filter(p -> p.getComponent()
                            .contains(ElasticPermissionFilter.P4FILTER_PLUGIN))
                    .findFirst()
                    .orElseThrow();
            String pluginVersion = pluginModel.getVersion();
            LOGGER.info("Plugin version: " + pluginVersion);

            // An unsupported version returns false, while a missing plugin throws below.
            return ValidateParams.checkSubVersion(pluginVersion);
        } catch (NoSuchElementException e) {
            LOGGER.error("ElasticSearch plugin not installed: " +
                    ElasticPermissionFilter.P4FILTER_PLUGIN, e);
            throw new HSElasticException("ElasticSearch plugin not installed: " +
                    ElasticPermissionFilter.P4FILTER_PLUGIN);
        } catch (IOException e) {
            LOGGER.error("Unable to fetch plugins: " +
                    ElasticPermissionFilter.P4FILTER_PLUGIN, e);
            throw new HSElasticException("Unable to fetch plugins: " +
                    e.getLocalizedMessage());
        }
    }

    /**
     * Get installed ElasticSearch plugins.
     *
     * @return List of plugin.
     * @throws HSElasticException Search Elastic Exception.
     */
    private List<ElasticPluginModel> getPlugins()
            throws HSElasticException, IOException {
        Request request;

        request = new Request(
                "GET",
                "/_cat/plugins?format=JSON&h=name,component,version,description");

        Response response = getLowLevelClient().performRequest(request);
        HttpEntity entity = response.getEntity();
        String entityString = EntityUtils.toString(entity);
        return ElasticPluginModel.getPlugins(entityString);
    }

    /**
     * Get a list of hosts for ElasticSearch cluster.
     * @return List of hosts
     */
    private static List<HttpHost> getHosts() {
        // First get our host list.
        String hostString = ServiceConfiguration.getElasticHosts();
        // Hosts are comma separated with no trimming, and each must parse as an HttpHost.
        String[] hostArray = hostString.split(",");
        List<HttpHost> hosts = new ArrayList<>();
        for (String host : hostArray) {
            try {
                // Strip any trailing slash from host
                host = host.replaceAll("/$", "");
                hosts.add(HttpHost.create(host));
            } catch (Exception e) {
                // this host is invalid, ignore it.
            }
        }
        return hosts;
    }

    /**
     * Fetch the version of ElasticSearch.
     *
     * @return the ComparableVersion object.
     */
    public static ComparableVersion getVersion() {
        try {
            // Returns null on any failure, so callers must check for it.
            String version = ElasticRestClient.getEsClient().info().version().number();
            return new ComparableVersion(version);
        } catch (HSElasticException | IOException e) {
            LOGGER.error("Unable to fetch ES version: " +
                    e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * Check if the cluster in healthy.
     *
     * @return false if the cluster is not GREEN.
     */
    public static boolean isHealthy() {
        try {
            Request request = new Request(
                    "GET",
                    "/_cluster/health");

            Response response = getLowLevelClient().performRequest(request);
            HttpEntity entity = response.getEntity();
            String entityString = EntityUtils.toString(entity);
            JsonNode body = new JsonNode(entityString);
            String status = body.getObject().getString("status");
            // The cluster reports lowercase values, hence the case-insensitive compare. Yellow,
            // red, a missing status or any error all give false.
            if ("GREEN".equalsIgnoreCase(status)) {
                LOGGER.info("Elastic Cluster status: GREEN");
                return true;
            }
            LOGGER.warn("Elastic Cluster is not healthy: "  + status.toUpperCase());
        } catch (Exception e) {
            LOGGER.error("Unable to fetch Cluster health: " +
                    e.getLocalizedMessage(), e);
            return false;
        }
        return false;
    }
}
