/*
 * Static helpers that set up and maintain the Elasticsearch indexes behind one index id.
 * createPolicyTemplateIndex runs the main sequence: validate the id, create "policy-<id>" if it is
 * absent, and write "template-<id>" for "index-<id>-*" with version metadata and lifecycle
 * settings. It then creates "index-<id>-000001" as the write index of "alias-<id>" and adds a
 * plain index named after the id to that alias. Mapping, settings and policy JSON come from
 * readElasticConfig, which prefers a file named by a system property or environment variable over
 * a classpath resource. The other helpers check, delete or adjust existing indexes through the
 * shared client from ElasticRestClient.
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
import co.elastic.clients.json.JsonpUtils;
import co.elastic.clients.json.jackson.JacksonJsonpMapper;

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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElasticHelper {
    private static final Logger LOGGER = LoggerFactory.getLogger(ElasticHelper.class);

    private static ElasticsearchClient getClient() throws HSElasticException {
        return ElasticRestClient.getEsClient();
    }

    /**
     * The response is keyed by index name, and the record is read back under exactly the name that
     * was requested.
     */
    public static TypeMapping getMappings(String index) throws IOException, HSElasticException {
        ElasticsearchClient esClient = getClient();
        GetMappingResponse getMappingResponse = esClient.indices().getMapping(mrb -> mrb.index(index));
        IndexMappingRecord indexMappings = getMappingResponse.get(index);
        return indexMappings.mappings();
    }

    /**
     * Reads the "max" string inside the "version" metadata object, the shape written by addVersion
     * and updateIndexVersion. With no version entry it returns an empty string instead of failing.
     */
    public static String extractVersion(Map<String, JsonData> meta) {
        JsonData version = meta.get("version");
        if (version == null) {
            return "";
        }
        String maxVersion = version.toJson().asJsonObject().getString("max");
        return maxVersion;
    }

    /**
     * Any failure, including a missing index, is logged as a warning and swallowed, so the caller
     * cannot tell whether anything was deleted.
     */
    public static void deleteIndex(String index) {
        try {
            DeleteIndexRequest delRequest = DeleteIndexRequest.of(d -> d
                    .index(index)
            );
            DeleteIndexResponse response = getClient().indices().delete(delRequest);
            LOGGER.info("Deleted index: " + index + ". Response: " + response.toString());
        } catch (Exception e) {
            LOGGER.warn("Unable to delete index: " + index + ". Reason: " + e.getMessage());
        }
    }

    /**
     * allowNoIndices(false) makes a missing name an error rather than an empty result, and
     * local(false) asks the master node. Any exception, not only "not found", is reported as
     * false.
     */
    public static boolean hasIndex(String index) {
        try {
            ElasticsearchClient esClient = getClient();
            GetIndexResponse response = esClient.indices().get(g -> g
                    .index(index)
                    .allowNoIndices(false)
                    .local(false)
            );
            // True only when the response holds an entry under the exact name asked for.
            IndexState indexState = response.get(index);
            return (indexState != null);
        } catch (Exception e) {
            LOGGER.warn("Index not found: " + index);
            return false;
        }
    }

    /**
     * Does nothing when indexName does not exist. The add action does not mark the index as write
     * index, so it joins the alias for reads and the alias's write index stays as it was.
     */
    public static void addIndexToAlias(String indexName, String alias) throws IOException, HSElasticException {
        if (!hasIndex(indexName)) {
            LOGGER.info("Old index not found. No need to add to alias.");
            return;
        }
        Action action = Action.of(a -> a
                .add(i -> i
                        .alias(alias)
                        .index(indexName)));
        List<Action> actions = new ArrayList<>();
        actions.add(action);

        ElasticsearchClient esClient = getClient();
        UpdateAliasesResponse response = esClient.indices().updateAliases(u -> u
                .actions(actions)
        );
        LOGGER.info("UpdateAliasesResponse: " + response.toString());
    }

    /**
     * Lookup order: a system property named id, then an environment variable of the same name,
     * then the classpath resource defaultPath. A named file that does not exist falls through to
     * the resource without a log entry. A found file is read fully into memory, and
     * getResourceAsStream returns null when the resource is absent.
     */
    public static InputStream readElasticConfig(String id, String defaultPath) throws IOException {
        // check for a system property or environment variable
        String file = System.getProperty(id);
        if (file == null) {
            file = System.getenv(id);
        }
        if (file != null && new File(file).exists()) {
            return new ByteArrayInputStream(Files.readAllBytes(Paths.get(file)));
        } else {
            return ElasticHelper.class.getClassLoader().getResourceAsStream(defaultPath);
        }
    }

    /**
     * Update version on index.
     * Stores the given version as the "max" version in the index mapping metadata.
     *
     * @param indexName - Index to set version.
     * @param version   - max version to set.
     * @throws HSElasticException - If ES failed.
     */
    public static void updateIndexVersion(String indexName, String version) throws HSElasticException {
        // A missing index is skipped silently, with no exception and no log entry.
        if (!hasIndex(indexName)) {
            return;
        }
        LOGGER.info("Updating version in mapping for '" + indexName + "'...");
        // The properties sent come from the local mapping file, not from the live index, and they
        // are sent together with the new version metadata.
        try (InputStream mapping = readElasticConfig("com.telsalix.search.mapping", "mapping.json")) {
            TypeMapping typeMappings = TypeMapping.of(b -> b
                    .withJson(mapping));
            // Builds {"max": version} as JSON text, which is the shape extractVersion reads back.
            JsonData versionJson = JsonData.fromJson("{\"max\": \"" + version + "\"}");
            ElasticsearchClient client = getClient();
            client.indices().putMapping(new PutMappingRequest.Builder()
                    .index(indexName)
                    .properties(typeMappings.properties())
                    .meta("version", versionJson)
                    .build());
        } catch (Exception e) {
            // Any failure here, including a missing or unreadable mapping file, is rethrown as
            // HSElasticException carrying the original exception's text.
            throw new HSElasticException("Failed to update mapping for index: " + e);
        }
    }

    /**
     * Update gc_deletes if necessary.
     * Changes the gc_deletes time of the index to the settings.json time.
     *
     * @param indexName - Index to set gc_deletes.
     * @throws HSElasticException - If ES failed.
     */
    public static void verifyGcSettings(String indexName) throws HSElasticException, IOException {
        IndexSettings fileSettings;
        String fileSettingsTime;
        try (InputStream settings = readElasticConfig("com.telsalix.search.settings", "settings.json")) {
            // Get gc_deletes value from settings.json.
            fileSettings = IndexSettings.of(b -> b.withJson(settings));
            // A settings file without gc_deletes makes this call fail, and the catch turns that
            // into HSElasticException before the index is queried.
            fileSettingsTime = fileSettings.gcDeletes().time();
        } catch (Exception e) {
            // Probably missing in settings.
            throw new HSElasticException("Unable to read gc_deletes in settings.json file.");
        }

        // Retrieve gc_deletes value from existing index.
        IndexSettings indexSettings = getSettings(indexName);
        // Stays false when the live index has no gc_deletes, so a missing value is treated like a
        // stale one and updated.
        boolean upToDate;
        try {
            // Compare settings.json time with index time.
            String indexSettingsTime = indexSettings.index().gcDeletes().time();
            // The time strings are compared as text, so equal durations written differently, such
            // as "60s" and "1m", count as different and trigger an update.
            upToDate = fileSettingsTime.equals(indexSettingsTime);
        } catch (Exception e) {
            // Probably missing from existing index.
            upToDate = false;
            LOGGER.info("gc_deletes not defined in index: " + indexName);
        }

        if (upToDate) {
            return;
        }

        // Update gc_deletes to new time.
        if (updateGcSettings(indexName, fileSettings)) {
            LOGGER.info("Settings updated successfully.");
        } else {
            throw new HSElasticException("Failed to update settings for index: " + indexName);
        }
    }

    /**
     * Reads the settings record under the exact requested name; verifyGcSettings then reads the
     * live gc_deletes from its nested index section.
     */
    private static IndexSettings getSettings(String indexName) throws HSElasticException, IOException {
        ElasticsearchClient client = getClient();
        ElasticsearchIndicesClient indicesClient = client.indices();
        GetIndicesSettingsResponse getSettingsResponse = indicesClient.getSettings(mrb -> mrb.index(indexName));
        IndexState settings = getSettingsResponse.get(indexName);
        return settings.settings();
    }

    /**
     * Sends only gc_deletes and leaves the other settings of the index alone. The acknowledged
     * flag it returns becomes an exception in verifyGcSettings when false.
     */
    private static boolean updateGcSettings(String indexName, IndexSettings fileSettings) throws IOException, HSElasticException {
        LOGGER.info("Updating gc_deletes for '" + indexName + "'...");
        Time gcDeletes = fileSettings.gcDeletes();
        ElasticsearchClient client = getClient();
        PutIndicesSettingsResponse settingsResponse = client.indices().putSettings(new PutIndicesSettingsRequest.Builder()
                .index(indexName)
                .settings(IndexSettings.of(s -> s.gcDeletes(gcDeletes)))
                .build());
        return settingsResponse.acknowledged();
    }

    /**
     * Create ILM and Template, Index and Alias for User
     *
     * @param indexId - The user's Index Id. Provided by index.name HS config property.
     * @throws HSElasticException - failed.
     * @throws IOException        - IO Error.
     */
    public static void createPolicyTemplateIndex(String indexId) throws HSElasticException, IOException {
        LOGGER.info("Creating ILM, template and alias '" + indexId + "'...");
        // Runs before any name is built from indexId, so every policy, template, index and alias
        // name below contains only characters the pattern allows.
        validateIndexId(indexId); // throws HSElasticException when invalid.

        // The policy comes first because the template settings name it. The template must exist
        // before createFirstIndex, because a template applies only when an index is created.
        createPolicy(indexId);

        // Add build version to local template mapping and store on server.
        String version = ServiceConfiguration.getBuildVersion();
        // Each call rewrites the stored template with the current build version, even when the
        // template already exists.
        updateIndexTemplate(indexId, version);

        // Create the first index.
        createFirstIndex(indexId);

        // Add an existing old index named after the index id to the alias.
        addIndexToAlias(indexId, "alias-" + indexId);
    }

    /**
     * Checks that the index name contains only word characters, '-', '.' and '_'.
     *
     * @param indexId - index.name value.
     * @throws HSElasticException - invalid characters.
     */
    public static void validateIndexId(String indexId) throws HSElasticException {
        // matches() requires the whole id to fit the character class, so a single disallowed
        // character anywhere rejects the id.
        String regex = "[\\w-._]*";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(indexId);
        if (!matcher.matches()) {
            throw new HSElasticException("Invalid 'index.name'. It must be alphanumeric.");
        }
    }

    /**
     * An existing policy is never overwritten; the policy file is read only when the lookup finds
     * nothing.
     */
    private static void createPolicy(String indexId) throws IOException, HSElasticException {
        String policyName = "policy-" + indexId;
        // check if ILM policy exists
        try {
            // A missing policy surfaces as ElasticsearchException, which is caught and treated as
            // "not found". IO errors are not caught and propagate to the caller.
            GetLifecycleResponse exists = getClient().ilm().getLifecycle(g -> g.name(policyName));
            Lifecycle policy = exists.get(policyName);
            if (policy != null) {
                LOGGER.info("Policy already exists: " + policy);
                return;
            }
        } catch (ElasticsearchException e) {
            LOGGER.info("Policy does not exist: " + e.getMessage());
        }
        LOGGER.info("Creating ILM policy: " + policyName);
        // The policy name comes from the id, and only the policy body is read from the configured
        // file.
        try (InputStream policy = readElasticConfig("com.telsalix.search.policy", "policy.json")) {
            ElasticsearchIlmClient ilmClient = getClient().ilm();
            PutLifecycleRequest req = PutLifecycleRequest.of(p -> p
                    .name(policyName)
                    .withJson(policy));
            PutLifecycleResponse response = ilmClient.putLifecycle(req);
            LOGGER.info("Created policy: " + response.toString());
        }
    }

    /**
     * Starts from the stored template's mappings and settings, or from the local files when there
     * is no stored template. It adds the version and lifecycle, then puts the template back,
     * replacing the stored one. Example: indexId "docs" gives "template-docs" for indexes matching
     * "index-docs-*".
     */
    public static void updateIndexTemplate(String indexId, String version) throws IOException, HSElasticException {
        String templateName = "template-" + indexId;
        // The mappings and settings are fetched in two separate calls, so each one can fall back
        // to its local file independently.
        TypeMapping templateMappings = getTemplateMappings(templateName);
        TypeMapping updatedMappings = addVersion(templateMappings, version);

        IndexSettings templateSettings = getIndexSettings(templateName);
        IndexSettings updatedSettings = addLifeCycle(templateSettings, indexId);

        String indexPattern = "index-" + indexId + "-*";
        PutIndexTemplateRequest templateRequest = PutIndexTemplateRequest.of(t -> t
                .name(templateName)
                .indexPatterns(indexPattern)
                .template(m -> m
                        .mappings(updatedMappings)
                        .settings(updatedSettings))
        );

        PutIndexTemplateResponse response = getClient().indices().putIndexTemplate(templateRequest);
        LOGGER.info("PutIndexTemplate: " + response.toString());
    }

    private static TypeMapping getTemplateMappings(String templateName) throws IOException {
        try {
            GetIndexTemplateResponse exists = getClient().indices().getIndexTemplate(t -> t.name(templateName));
            // Any exception, whether "not found", an empty template list or a null in the chain,
            // falls back to the local mapping file.
            return exists.indexTemplates().get(0).indexTemplate().template().mappings();
        } catch (Exception e) {
            // exception when not found.
            LOGGER.info("Template not found: " + e.getLocalizedMessage());
            return getLocalMappings();
        }
    }

    private static IndexSettings getIndexSettings(String templateName) throws IOException {
        try {
            GetIndexTemplateResponse exists = getClient().indices().getIndexTemplate(t -> t.name(templateName));
            return exists.indexTemplates().get(0).indexTemplate().template().settings();
        } catch (Exception e) {
            // exception when not found.
            LOGGER.info("Index settings not found: " + e.getLocalizedMessage());
            return getLocalSettings();
        }
    }

    private static TypeMapping getLocalMappings() throws IOException {
        try (InputStream mapping = readElasticConfig("com.telsalix.search.mapping", "mapping.json")) {
            return TypeMapping.of(b -> b
                    .withJson(mapping));
        }
    }

    private static IndexSettings getLocalSettings() throws IOException {
        try (InputStream settings = readElasticConfig("com.telsalix.search.settings", "settings.json")) {
            return IndexSettings.of(b -> b
                    .withJson(settings));
        }
    }

    /**
     * The mapping is serialized and parsed into a new builder so that a version entry can be added
     * on top of every existing field. meta("version", …) replaces any version entry already there.
     */
    private static TypeMapping addVersion(TypeMapping typeMappings, String version) {
        JsonData versionJson = JsonData.fromJson("{\"max\": \"" + version + "\"}");

        // Convert the TypeMapping object to a JSON string
        String json = JsonpUtils.toJsonString(typeMappings, new JacksonJsonpMapper());

        // Convert the JSON string to an InputStream
        InputStream inputStream = new ByteArrayInputStream(json.getBytes());
        return TypeMapping.of(b -> b
                .withJson(inputStream)
                .meta("version", versionJson));
    }

    /**
     * Same round trip as addVersion. The lifecycle name must equal the policy created by
     * createPolicy, and the rollover alias must equal the write alias that createFirstIndex
     * assigns, so that ILM can find both.
     */
    private static IndexSettings addLifeCycle(IndexSettings indexSettings, String indexId) {
        String policyName = "policy-" + indexId;
        String aliasName = "alias-" + indexId;

        // Convert the IndexSettings object to a JSON string
        String json = JsonpUtils.toJsonString(indexSettings, new JacksonJsonpMapper());

        // Convert the JSON string to an InputStream
        InputStream inputStream = new ByteArrayInputStream(json.getBytes());
        return IndexSettings.of(b -> b
                .withJson(inputStream)
                .lifecycle(l -> l
                        .name(policyName)
                        .rolloverAlias(aliasName))
        );
    }

    /**
     * Example: indexId "docs" gives first index "index-docs-000001" behind alias "alias-docs".
     */
    private static void createFirstIndex(String indexId) throws IOException, HSElasticException {
        String aliasName = "alias-" + indexId;
        String firstIndex = "index-" + indexId + "-000001";
        // already configured, or rolled over to a later write index
        if (hasIndex(firstIndex) || !getClient().indices().get(g -> g.index(aliasName).ignoreUnavailable(true)).result().isEmpty()) {
            LOGGER.info("Found first index or alias: " + firstIndex);
            return;
        }
        // isWriteIndex(true) sends writes made through the alias to this index and gives ILM a
        // write index to roll over.
        CreateIndexRequest createIndexRequest = CreateIndexRequest.of(t -> t
                .index(firstIndex)
                .aliases(aliasName, Alias.of(a -> a
                        .isWriteIndex(true)))
        );
        CreateIndexResponse response = getClient().indices().create(createIndexRequest);
        LOGGER.info("CreateIndex: " + response.toString());
    }
}
