/*
 * Provisions and maintains an Elasticsearch index family over one shared client: an ILM policy, an
 * index template whose mapping carries a version in its _meta, a first rollover index and an
 * alias. For an id such as "docs", the methods derive the names policy-docs, template-docs, the
 * pattern index-docs-*, the first index index-docs-000001 and the alias alias-docs. Mapping,
 * settings and policy JSON are read through readElasticConfig, so a system property or environment
 * variable can replace the classpath defaults. Every call fetches the client from
 * ElasticRestClient at use time, so a client rebuilt after a failure is picked up without any
 * state held here.
 */
package com.telsalix.search.elastic;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.elasticsearch._types.ElasticsearchException;
import co.elastic.clients.elasticsearch._types.Time;
import co.elastic.clients.elasticsearch._types.mapping.TypeMapping;
import co.elastic.clients.elasticsearch.ilm.ElasticsearchIlmClient;
import co.elastic.clients.elasticsearch.ilm.GetLifecycleResponse;
import co.elastic.clients.elasticsearch.ilm.PutLifecycleRequest;
import co.elastic.clients.elasticsearch.ilm.PutLifecycleResponse;
import co.elastic.clients.elasticsearch.ilm.get_lifecycle.Lifecycle;
import co.elastic.clients.elasticsearch.indices.Alias;
import co.elastic.clients.elasticsearch.indices.CreateIndexRequest;
import co.elastic.clients.elasticsearch.indices.CreateIndexResponse;
import co.elastic.clients.elasticsearch.indices.DeleteIndexRequest;
import co.elastic.clients.elasticsearch.indices.DeleteIndexResponse;
import co.elastic.clients.elasticsearch.indices.ElasticsearchIndicesClient;
import co.elastic.clients.elasticsearch.indices.GetIndexResponse;
import co.elastic.clients.elasticsearch.indices.GetIndexTemplateResponse;
import co.elastic.clients.elasticsearch.indices.GetIndicesSettingsResponse;
import co.elastic.clients.elasticsearch.indices.GetMappingResponse;
import co.elastic.clients.elasticsearch.indices.IndexSettings;
import co.elastic.clients.elasticsearch.indices.IndexState;
import co.elastic.clients.elasticsearch.indices.PutIndexTemplateRequest;
import co.elastic.clients.elasticsearch.indices.PutIndexTemplateResponse;
import co.elastic.clients.elasticsearch.indices.PutIndicesSettingsRequest;
import co.elastic.clients.elasticsearch.indices.PutIndicesSettingsResponse;
import co.elastic.clients.elasticsearch.indices.PutMappingRequest;
import co.elastic.clients.elasticsearch.indices.UpdateAliasesResponse;
import co.elastic.clients.elasticsearch.indices.get_mapping.IndexMappingRecord;
import co.elastic.clients.elasticsearch.indices.update_aliases.Action;
import co.elastic.clients.json.JsonData;

import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSElasticException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElasticHelper {
  private static final Logger LOGGER = LoggerFactory.getLogger(ElasticHelper.class);

  /**
   * Fetches the client on each call instead of caching it, because ElasticRestClient may discard
   * and rebuild its singleton after a node failure.
   */
  private static ElasticsearchClient getClient() throws HSElasticException {
    return ElasticRestClient.getEsClient();
  }

 /**
   * Fetch the TypeMapping from the indexid
   */
  public static TypeMapping getMappings(String index) throws IOException, HSElasticException {
    ElasticsearchClient esClient = getClient();
    GetMappingResponse getMappingResponse = esClient.indices().getMapping(mrb -> mrb.index(index));
    // The response map is keyed by index name, so this lookup expects the exact name that was
    // requested.
    IndexMappingRecord indexMappings = getMappingResponse.get(index);
    return indexMappings.mappings();
  }

  /**
   * Meta object: { "version" : { "max" : "<version>" } }
   **/
  public static String extractVersion(Map<String, JsonData> meta) {
    JsonData version = meta.get("version");
    if (version == null) {
      return "";
    }
    String maxVersion = version.toJson().asJsonObject().getString("max");
    return maxVersion;
  }

  public static void deleteIndex(String index) {
    try {
      DeleteIndexRequest delRequest = DeleteIndexRequest.of(d -> d.index(index));
      DeleteIndexResponse response = getClient().indices().delete(delRequest);
      LOGGER.info("Deleted index: "+index+". Response: "+response.toString());
    } catch(Exception e) {
      LOGGER.warn("Unable to delete index: "+index+". Reason: "+e.getMessage());
    }
  }

  public static boolean hasIndex(String index) {
    try {
      ElasticsearchClient esClient = ElasticHelper.getClient();
      // allowNoIndices(false) turns a missing index into a request failure rather than an empty
      // result, and the catch below then turns that into false.
      GetIndexResponse response = esClient.indices().get(g -> g.index(index).allowNoIndices(false).local(false));
      IndexState indexState = response.get(index);
      return (indexState != null);
    } catch(Exception e) {
      LOGGER.warn("Index not found: "+index);
    }
    return false;
  }

  public static void addIndexToAlias(String indexName, String alias) throws IOException, HSElasticException {
    // Only an index named exactly indexName is added; when none exists the alias is left
    // untouched, which lets setup run on clusters without such an index.
    boolean exists = hasIndex(indexName);
    if (!exists) {
      LOGGER.info("Old index not found. No need to add to alias.");
      return;
    }
    Action action = Action.of(a-> a.add(i-> i.alias(alias).index(indexName)));
    List<Action> actions= new ArrayList<>();
    actions.add(action);
    ElasticsearchClient esClient = getClient();
    UpdateAliasesResponse response = esClient.indices().updateAliases(u-> u.actions(actions));
    LOGGER.info("UpdateAliasesResponse: "+response.toString());
  }

  /** Open InputStream for mapping.json and settings.json */
  public static InputStream readElasticConfig(String id, String defaultPath) throws IOException {
    // The id is looked up first as a system property and then as an environment variable with the
    // same name; the property wins when both are set.
    String file = System.getProperty(id);
    if (file == null) {
      file = System.getenv(id);
    }

    // A path that names no existing file falls back silently to the classpath resource.
    if (file != null && new File(file).exists()) {
      // The whole file is read into memory, so the returned stream holds no open file handle.
      return new ByteArrayInputStream(Files.readAllBytes(Paths.get(file)));
    }
    else {
      // getResourceAsStream returns null when defaultPath is not on the classpath.
      return ElasticHelper.class.getClassLoader().getResourceAsStream(defaultPath);
    }
  }

  public static void updateIndexVersion(String indexName, String version) throws HSElasticException 	{
    // An index that does not exist, or cannot be checked, is skipped without error.
    if (!hasIndex(indexName))
      return;
    
    LOGGER.info("Updating version in mapping for '"+indexName+"'...");
    try {
      try (InputStream mapping = readElasticConfig("com.telsalix.search.mapping", "mapping.json")) {
        TypeMapping typeMappings = TypeMapping.of(b -> b.withJson(mapping));
        JsonData versionJson = JsonData.fromJson("{\"max\": \"" + version + "\"}");
        ElasticsearchClient client = getClient();
        // Sends the property definitions from mapping.json together with _meta.version; for
        // version "2.0" the meta becomes {"max": "2.0"}, which extractVersion reads back.
        client.indices().putMapping(new PutMappingRequest.Builder()
                .index(indexName)
                .properties(typeMappings.properties())
                .meta("version", versionJson).build());
      }
    } catch(Exception e)  {
      // Every failure (reading the file, parsing, the request) is wrapped, with the cause only in
      // the message text.
      throw new HSElasticException("Failed to update mapping for index: "+e);
    }
  }

  /*
   * Template also contains the mapping; create it with the given version if it is missing.
   */
  public static void updateTemplateVersion(String indexId, String version) throws HSElasticException, IOException {
    createIndexTemplate(indexId, version);
  }

  /*
   * Verify the gc_deletes value in settings.json matches the current index.
   */
  public static void verifyGcSettings(String indexName) throws HSElasticException, IOException {
    IndexSettings fileSettings;
    String fileSettingsTime;
    try (InputStream settings = readElasticConfig("com.telsalix.search.settings", "settings.json")) {
      fileSettings = IndexSettings.of(b -> b.withJson(settings));
      // A settings.json without gc_deletes makes gcDeletes() null and time() throw, which is
      // reported below as unreadable.
      fileSettingsTime = fileSettings.gcDeletes().time();
    } catch(Exception e) {
      throw new HSElasticException("Unable to read gc_deletes in settings.json file.");
    }

    IndexSettings indexSettings = getSettings(indexName);
    boolean upToDate;
    try {
      // The values are compared as plain strings, so "60s" and "1m" count as different and trigger
      // an update.
      String indexSettingsTime = indexSettings.index().gcDeletes().time();
      upToDate = fileSettingsTime.equals(indexSettingsTime);
    } catch(Exception e) {
      // A missing gc_deletes in the index throws here and is treated as out of date, so the value
      // from the file gets applied.
      upToDate = false;
      LOGGER.info("gc_deletes not defined in index: " + indexName);
    }

    if (upToDate) {
      return;
    }
    
    if (updateGcSettings(indexName, fileSettings)) {
      LOGGER.info("Settings updated successfully.");
    } else {
      // A request that succeeds but is not acknowledged still counts as a failure.
      throw new HSElasticException("Failed to update settings for index: " + indexName);
    }
  }

  private static IndexSettings getSettings(String indexName) throws HSElasticException, IOException {
    ElasticsearchClient client = getClient();
    ElasticsearchIndicesClient indicesClient = client.indices();
    GetIndicesSettingsResponse getSettingsResponse = indicesClient.getSettings(mrb -> mrb.index(indexName));
    IndexState settings = getSettingsResponse.get(indexName);
    return settings.settings();
  }
  
  private static boolean updateGcSettings(String indexName, IndexSettings fileSettings) throws IOException, HSElasticException {
    LOGGER.info("Updating gc_deletes for '"+indexName+"'...");
    Time gcDeletes = fileSettings.gcDeletes();
    
    ElasticsearchClient client = getClient();
    // Only gc_deletes is sent, so other live index settings stay as they are.
    PutIndicesSettingsResponse settingsResponse = client.indices().putSettings(new PutIndicesSettingsRequest.Builder()
        .index(indexName)
        .settings(IndexSettings.of(s -> s.gcDeletes(gcDeletes)))
        .build());
    return settingsResponse.acknowledged();
  }

  /**
   * The order matters: the template names the policy in its lifecycle settings, and the first
   * index gets the template's mapping and settings only if the template exists when the index is
   * created.
   */
  public static void createPolicyTemplateIndex(String indexId) throws HSElasticException, IOException {
    LOGGER.info("Creating ILM, template and alias '"+indexId+"'...");
    createPolicy(indexId);
    String version = ServiceConfiguration.getBuildVersion();
    createIndexTemplate(indexId, version);
    createFirstIndex(indexId);
    // The alias receives the index named exactly indexId, not index-<id>-000001, and only when
    // such an index exists.
    addIndexToAlias(indexId,"alias-"+indexId);
  }

  private static void createPolicy(String indexId) throws IOException, HSElasticException {
    String policyName = "policy-"+indexId;

    try {
      ElasticsearchClient client = getClient();
      // A policy that does not exist makes the client throw ElasticsearchException, which is
      // caught below and leads to creation; other IO failures propagate.
      GetLifecycleResponse exists = client.ilm().getLifecycle(g -> g.name(policyName));
      Lifecycle policy = exists.get(policyName);
      if (policy != null) {
        LOGGER.info("Policy already exists: "+policy);
        return;
      }
    } catch(ElasticsearchException e) {
      LOGGER.info("Policy does not exist: "+e.getMessage());
    }

   LOGGER.info("Creating ILM policy: "+policyName);
    try (InputStream policy = readElasticConfig("com.telsalix.search.policy", "policy.json")) {
      ElasticsearchIlmClient ilmClient = getClient().ilm();
      PutLifecycleRequest req = PutLifecycleRequest.of(p -> p.name(policyName).withJson(policy));
      PutLifecycleResponse response = ilmClient.putLifecycle(req);
      LOGGER.info("Created policy: "+response.toString());
    }
  }

  private static void createIndexTemplate(String indexId, String version) throws IOException, HSElasticException{
    String templateName = "template-"+indexId;

    // See if we already have a template
    try {
      GetIndexTemplateResponse exists = getClient().indices().getIndexTemplate(t-> t.name(templateName));
      // An existing template is kept unchanged, so a new version passed here does not reach a
      // template that is already present.
      if (!exists.indexTemplates().isEmpty()) {
        LOGGER.info("Template already exists: "+templateName);
        return;
      }
    } catch (ElasticsearchException e) {
      LOGGER.info("Template does not exist: "+e.getMessage());
    }

    // mapping.json contents
    TypeMapping typeMappings;
    try (InputStream mapping = readElasticConfig("com.telsalix.search.mapping", "mapping.json")) {
      JsonData versionJson = JsonData.fromJson("{\"max\": \"" + version + "\"}");
      // The version is stored in the template mapping's _meta, so each index created from the
      // pattern carries it.
      typeMappings = TypeMapping.of(b -> b.withJson(mapping).meta("version", versionJson));
    }

    String policyName = "policy-"+indexId;
    String aliasName = "alias-"+indexId;

    // settings.json contents
    IndexSettings indexSettings;
    try (InputStream settings = readElasticConfig("com.telsalix.search.settings", "settings.json")) {
      // Adds the lifecycle policy and rollover alias to settings.json, so ILM rollover has the
      // alias it needs.
      indexSettings = IndexSettings.of(b->b.withJson(settings).lifecycle(l->l.name(policyName).rolloverAlias(aliasName)));
    }

    String indexPattern = "index-"+indexId+"-*";

    PutIndexTemplateRequest templateRequest = PutIndexTemplateRequest.of(t -> t
              .name(templateName)
              .indexPatterns(indexPattern)
              .template(m -> m.mappings(typeMappings).settings(indexSettings)));
    PutIndexTemplateResponse response = getClient().indices().putIndexTemplate(templateRequest);
    LOGGER.info("PutIndexTemplate: "+response.toString());
  }

  private static void createFirstIndex(String indexId) throws IOException, HSElasticException {
    String aliasName = "alias-"+indexId;
    String firstIndex = "index-"+indexId+"-000001";

    // already configured, or rolled over to a later write index
    boolean exists = hasIndex(firstIndex) || !getClient().indices().get(g -> g.index(aliasName).ignoreUnavailable(true)).result().isEmpty();
    if (exists) {
      LOGGER.info("Found first index or alias: "+firstIndex);
      return;
    }

    // The new index is made the alias's write index, which ILM rollover requires.
    CreateIndexRequest createIndexRequest = CreateIndexRequest.of(t -> t.index(firstIndex)
            .aliases(aliasName, Alias.of(a -> a.isWriteIndex(true))));
    CreateIndexResponse response = getClient().indices().create(createIndexRequest);
    LOGGER.info("CreateIndex: "+response.toString());
  }
}
