/*
 * Holds one process-wide Elasticsearch connection: a low-level REST client and the typed
 * ElasticsearchClient built on it. The constructor reads hosts and credentials from configuration,
 * builds an SSL context, attaches a failure listener and pings the cluster before it returns.
 * getInstance creates the connection lazily. The failure listener clears the shared field so that
 * the next call builds a new one, and refresh replaces it at once and closes the old one. Static
 * helpers use the current instance for ping, version, plugin and cluster health checks, and they
 * report problems as false or null rather than throwing.
 */
package com.telsalix.search.elastic;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.json.jackson.JacksonJsonpMapper;
import co.elastic.clients.transport.ElasticsearchTransport;
import co.elastic.clients.transport.rest_client.RestClientTransport;

import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSElasticException;
import com.telsalix.search.security.CertManager;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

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

public class ElasticRestClient {
  private static final Logger LOGGER = LoggerFactory.getLogger(ElasticRestClient.class);
  /**
   * Shared across threads and cleared to null by the failure listener; getInstance and refresh
   * assign it under the class lock.
   */
  private static ElasticRestClient instance = null;
  private final RestClient lowLevelClient;
  private final ElasticsearchClient esClient;

  public static synchronized ElasticRestClient getInstance() throws HSElasticException {
    ElasticRestClient client = instance; // the failure listener may clear the field meanwhile
    if (client == null) {
      instance = client = new ElasticRestClient();
    }
    return client;
  }

  // create a new ElasticRestClient
  public static synchronized void refresh() throws HSElasticException {
    ElasticRestClient replaced = instance;
    // The replacement is built before the old client is closed, so a failed construction throws
    // and leaves the previous instance in place.
    instance = new ElasticRestClient();
    if (replaced != null) {
      IOUtils.closeQuietly(replaced.lowLevelClient);
    }
  }

  private ElasticRestClient() throws HSElasticException {
    LOGGER.info("Creating connection to Elastic.");
    List<HttpHost> hosts = getHosts();
    CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
    String esUser = ServiceConfiguration.getElasticSearchUser();
    String esPass = ServiceConfiguration.getElasticSearchPass();

    // Credentials are set only when both user and password are non-empty; otherwise requests go
    // out without basic auth.
    if (!StringUtils.isEmpty(esUser) && !StringUtils.isEmpty(esPass)) {
      UsernamePasswordCredentials credentials
              = new UsernamePasswordCredentials(esUser, esPass);
      credentialsProvider.setCredentials(AuthScope.ANY, credentials);
    }

    RestClientBuilder builder = RestClient.builder(hosts.toArray(new HttpHost[0]));
    try {
      final SSLContext sslContext = getSSLContext();
      RestClientBuilder.HttpClientConfigCallback httpClientConfigCallback = httpClientBuilder ->
              httpClientBuilder.setSSLContext(sslContext).setDefaultCredentialsProvider(credentialsProvider);
      builder.setHttpClientConfigCallback(httpClientConfigCallback);
    } catch(NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
      throw new HSElasticException(e);
    }
    builder.setFailureListener(new RestClient.FailureListener() {
      @Override
      public void onFailure(Node node) {
        LOGGER.warn("Failure detected on ElasticSearch REST Client; resetting connections.");
        // Clearing the field makes the next getInstance build a fresh connection; code already
        // holding the old client keeps using it.
        instance = null;
      }
    });

    lowLevelClient = builder.build();
    ElasticsearchTransport transport = new RestClientTransport(lowLevelClient, new JacksonJsonpMapper());
    esClient = new ElasticsearchClient(transport);

    try {
      // Pinging in the constructor means that no instance is returned or stored unless the cluster
      // answered.
      isUp(esClient);
    } catch (HSElasticException e) {
      // The low-level client is closed before rethrowing, so a failed construction leaves no open
      // connection pool behind.
      IOUtils.closeQuietly(lowLevelClient);
      throw e;
    }
    LOGGER.info("... connected to Elastic host.");
  }

  private static SSLContext getSSLContext() throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {

  	if (ServiceConfiguration.getInsecure()) {
      // With the insecure flag set, every server certificate chain is accepted and no trust store
      // is consulted.
      TrustStrategy ts = (chain, authType) -> true;
      SSLContextBuilder sslBuilder = SSLContexts.custom().loadTrustMaterial(ts);
			return sslBuilder.build();
  	} 
  	
  	//Use the Elastic CA cert for trust.
    KeyStore trustStore = CertManager.getInstance().getTrustStore();
    // Passing null as the trust strategy means that only certificates which chain to the trust
    // store are accepted.
    SSLContextBuilder sslBuilder = SSLContexts.custom().loadTrustMaterial(trustStore,null);
		return sslBuilder.build();
  	
  }

  public static RestClient getLowLevelClient() throws HSElasticException {
    return getInstance().lowLevelClient;
  }

  public static ElasticsearchClient getEsClient() throws HSElasticException {
    return getInstance().esClient;
  }

  public static boolean isUp() {
    try {
        // Calling getEsClient can itself create the instance, and that construction already pings
        // once.
        isUp(ElasticRestClient.getEsClient());
      } catch (HSElasticException exception) {
        return false;
      }
    return true;
  }

  private static void isUp(ElasticsearchClient client) throws HSElasticException {
    try {
      boolean ping = client.ping().value();
      if (!ping) {
        // The thrown exception is caught by the handler below and wrapped again, so a false ping
        // and a request error both end up as HSElasticException.
        throw new HSElasticException("Elastic Ping failed");
      }
    } catch (Exception e) {
      LOGGER.error(e.getLocalizedMessage());
      throw new HSElasticException(e);
    }
    LOGGER.info("Ping: ElasticSearch is up.");
  }

  /**
   * Runs on the current singleton, not necessarily on this object, and matches by substring on the
   * plain-text _cat/plugins output, so "analysis" also matches "analysis-icu".
   */
  public boolean hasPlugin(String plugin) {
    try {
      Request request = new Request("GET", "/_cat/plugins");
      Response response = getLowLevelClient().performRequest(request);
      HttpEntity entity = response.getEntity();
      String entityString = EntityUtils.toString(entity);
      return entityString.contains(plugin);
    } catch (IOException | HSElasticException e) {
      LOGGER.warn("Unable to find ElasticSearch plugin: "+plugin, e);
    }
    return false;
  }

  private static List<HttpHost> getHosts() {
    String hostString = ServiceConfiguration.getElasticHosts();
    String[] hostArray = hostString.split(",");

    List<HttpHost> hosts  = new ArrayList<>();
    for (String host : hostArray) {
      try {
        host = host.replaceAll("/$", "");
        hosts.add(HttpHost.create(host));
      } catch (Exception ignored) {}
    }
    return hosts;
  }

  /**
   * Returns null instead of throwing when the client cannot be built or the info call fails, so
   * callers must check for null.
   */
  public static ComparableVersion getVersion() {
    try {
      String version = getEsClient().info().version().number();
      return new ComparableVersion(version);
    } catch(HSElasticException | IOException e) {
      LOGGER.error("Unable to fetch ES version: "+e.getLocalizedMessage());
      return null;
    }
  }

  public static boolean isHealthy() {
    try {
      Request request = new Request("GET", "/_cluster/health");
      Response response = getLowLevelClient().performRequest(request);
      HttpEntity entity = response.getEntity();
      String entityString = EntityUtils.toString(entity);
      JsonNode body = new JsonNode(entityString);
      String status = body.getObject().getString("status");
      // Only GREEN counts as healthy; YELLOW or RED return false after a warning.
      if ("GREEN".equalsIgnoreCase(status)) {
        LOGGER.debug("Elastic Cluster status: GREEN");
        return true;
      } else {
        LOGGER.warn("Elastic Cluster is not healthy: "+status.toUpperCase());
      }
    } catch (IOException | HSElasticException e) {
      LOGGER.error("Unable to fetch Cluster health: "+e.getLocalizedMessage());
    }
    return false;
  }
}
