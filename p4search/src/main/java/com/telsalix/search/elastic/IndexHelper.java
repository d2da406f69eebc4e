package com.telsalix.search.elastic;

import co.elastic.clients.elasticsearch._types.ElasticsearchException;
import co.elastic.clients.elasticsearch._types.mapping.Property;
import co.elastic.clients.elasticsearch._types.mapping.TypeMapping;
import co.elastic.clients.elasticsearch.indices.GetIndexTemplateRequest;
import co.elastic.clients.elasticsearch.indices.GetIndexTemplateResponse;
import co.elastic.clients.elasticsearch.indices.IndexTemplateSummary;
import co.elastic.clients.elasticsearch.indices.get_index_template.IndexTemplateItem;
import co.elastic.clients.json.JsonData;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSElasticException;
import com.telsalix.search.service.ElasticService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.apache.maven.artifact.versioning.ComparableVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates, upgrades and verifies the Elastic index, index-template and ILM policy.
 */
public class IndexHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(IndexHelper.class);

    // Index Lifecycle (ILM) Management policy prefix
    public static final String POLICY_PREFIX = "policy-";

    // Index_template  prefix
    public static final String TEMPLATE_PREFIX = "template-";

    // Index  prefix
    public static final String INDEX_PREFIX = "index-";

    // Policy definition file
    public static final String LOCAL_POLICY = "policy.json";


    /**
     * No save map identified - upgrade to oldest version
     */
    private static final ComparableVersion UNKNOWN = new ComparableVersion("1.0");

    /**
     * Unspecified save map identified - default to current version
     */
    private static final ComparableVersion UNSPECIFIED = new ComparableVersion("9999.9");

    /**
     * Index version V2024.1
     */
    private static final ComparableVersion V_2024_1 = new ComparableVersion("2024.1");

    /**
     * Index version V2024.2
     */
    private static final ComparableVersion V_2024_2 = new ComparableVersion("2024.2");

    /**
     * Index version V2024.3
     * <p>head field</p>
     */
    private static final ComparableVersion V_2024_3 = new ComparableVersion("2024.3");

    /**
     * Staged index-template V2024.4
     */
    private static final ComparableVersion V_2024_4 = new ComparableVersion("2024.4");

    /**
     * Create index-template, ILM policy and default index.
     *
     * @return true - index created; false - index or template already exists.
     */
    public static boolean create() {

        // A non-null result means a template or index already exists, so nothing is created. Null
        // means neither was found.
        Map<String, JsonData> meta = getMeta();
        if (meta != null) {
            // Index or Template already exists
            return false;
        }
        String indexId = ServiceConfiguration.getIndex();

        StopWatch stopwatch = new StopWatch();
        stopwatch.reset();
        stopwatch.start();

        // Create new default index and default ILM policy
        try {
            ElasticHelper.createPolicyTemplateIndex(indexId);
            String buildVersion = ServiceConfiguration.getBuildVersion();
            LOGGER.info("Created new index policy: {} build version: {}", indexId, buildVersion);
            ElasticService.setStatus(ElasticService.Status.READY);
        } catch (Exception e) {
            LOGGER.error("Unable to create new ILM policy");
            LOGGER.error(e.getLocalizedMessage(), e);
            // Ends the process, so true is returned only after a successful create.
            System.exit(1);
        }

        stopwatch.stop();
        LOGGER.info("createPolicyTemplateIndex() took " + stopwatch.getTime() + " ms");

        // Newly created template and ILM policy
        return true;
    }

    /**
     * Upgrade from existing version to code version.
     */
    public static void upgrade() {

        String buildVersion = ServiceConfiguration.getBuildVersion();
        // Builds whose version sorts below 1.0 skip every migration step and are marked READY
        // straight away, without reading the stored version.
        if (new ComparableVersion(buildVersion).compareTo(UNKNOWN) < 0) {
            LOGGER.info("Migration not required for " + buildVersion);
            ElasticService.setStatus(ElasticService.Status.READY);
            return;
        }

        try {

            // Elastic Version
            Map<String, JsonData> meta = getMeta();
            // Read once, so every step below compares against the starting version. A store at
            // 2024.2 runs the 2024.3 and 2024.4 steps in ascending order; an "unspecified" store
            // (9999.9) skips them all.
            ComparableVersion esVersion = getEsVersion(meta);
            ElasticService.setStatus(ElasticService.Status.IN_PROGRESS);

            // Record index version 2024.1
            if (esVersion.compareTo(V_2024_1) < 0) {
                String oldIndex = ServiceConfiguration.getIndex();
                ElasticHelper.updateIndexVersion(oldIndex, V_2024_1.toString());
                LOGGER.info("Migrated " + esVersion + " to " + V_2024_1);
            }

            // Record index version 2024.2
            if (esVersion.compareTo(V_2024_2) < 0) {
                String oldIndex = ServiceConfiguration.getIndex();
                ElasticHelper.updateIndexVersion(oldIndex, V_2024_2.toString());
                LOGGER.info("Migrated " + esVersion + " to " + V_2024_2);
            }

            // Add and populate the head field
            if (esVersion.compareTo(V_2024_3) < 0) {

                String oldIndex = ServiceConfiguration.getIndex();
                LOGGER.info("Migrating from " + esVersion + " to " + V_2024_3 + " ... " + oldIndex);
                ElasticSearch elasticSearch = new ElasticSearch();

                StopWatch stopwatch = new StopWatch();
                stopwatch.start();

                // Create the head field
                elasticSearch.addHeadField(oldIndex);

                stopwatch.stop();
                LOGGER.info("addHeadField() took " + stopwatch.getTime() + " ms");
                stopwatch.reset();
                stopwatch.start();

                // Populate the head field for existing docs
                elasticSearch.populateHeadField(oldIndex);

                stopwatch.stop();
                LOGGER.info("populateHeadField() took " + stopwatch.getTime() + " ms");
                stopwatch.reset();

                stopwatch.start();

                // For index "abc" this removes "abc-head"; it runs only after the head field has
                // been populated.
                ElasticHelper.deleteIndex(oldIndex + "-head");

                stopwatch.stop();
                LOGGER.info("deleteIndex() took " + stopwatch.getTime() + " ms");
                stopwatch.reset();
                stopwatch.start();

                // Verify garbage collect setting
                ElasticHelper.verifyGcSettings(oldIndex);

                // Verify index Field Mapping Types
                verifyMappingTypes(oldIndex);

                stopwatch.stop();
                LOGGER.info("verifyMappingTypes() and verifySettings() took " + stopwatch.getTime() + " ms");

                // Recorded only after every 2024.3 step has succeeded. If a step throws, the
                // process exits with the old version still stored, and the whole step runs again
                // on the next start.
                ElasticHelper.updateIndexVersion(oldIndex, V_2024_3.toString());
                LOGGER.info("Migrated " + esVersion + " to " + V_2024_3);

            }

            // Staged index-template: recreate ILM policy, template and index
            if (esVersion.compareTo(V_2024_4) < 0) {

                String indexId = ServiceConfiguration.getIndex();
                LOGGER.info("Migrating from " + V_2024_3 + " to " + V_2024_4 + " ... " + indexId);

                // Create new default index and default ILM policy
                StopWatch stopwatch = new StopWatch();
                stopwatch.reset();
                stopwatch.start();

                // Recreates the ILM policy, template and index for the staged layout. The template
                // is then stamped 2024.4 before the final stamp below.
                ElasticHelper.createPolicyTemplateIndex(indexId);

                stopwatch.stop();
                LOGGER.info("createPolicyTemplateIndex() took " + stopwatch.getTime() + " ms");
                ElasticHelper.updateIndexTemplate(indexId, V_2024_4.toString());
                LOGGER.info("Migrated " + esVersion + " to " + V_2024_4);
            }

            // Always runs, even when no step applied, so the template always ends up stamped with
            // the running build version.
            String indexId = ServiceConfiguration.getIndex();
            ElasticHelper.updateIndexTemplate(indexId, buildVersion);
            LOGGER.info("Migrated " + esVersion + " to " + buildVersion);
            ElasticService.setStatus(ElasticService.Status.READY);

        } catch (Exception e) {
            ElasticService.setStatus(ElasticService.Status.FAILED);
            LOGGER.error("Unable to upgrade");
            LOGGER.error(e.getLocalizedMessage(), e);
            System.exit(1);
        }
    }

    /**
     * Verify the index-template mapping types.
     */
    public static void verifyTemplateMappings() {
        try {
            IndexTemplateSummary template = getTemplateSummary();
            TypeMapping allMappings = template.mappings();
            if (allMappings == null) {
                throw new HSElasticException("No mappings found");
            }
            verifyTemplateMappingTypes(allMappings);
        } catch (Exception e) {
            LOGGER.error("Unable to verify mappings", e);
            LOGGER.error(e.getLocalizedMessage(), e);
            System.exit(1);
        }
    }

    /**
     * Get {@code IndexTemplateSummary} for present working index.
     * @return IndexTemplateSummary
     * @throws HSElasticException when summary not found.
     */
    public static IndexTemplateSummary getTemplateSummary() throws HSElasticException, IOException {
        // For index "abc" the template is named "template-abc".
        String templateName = TEMPLATE_PREFIX + ServiceConfiguration.getIndex();
        try {
            GetIndexTemplateRequest templateRequest = GetIndexTemplateRequest.of(t -> t.name(templateName));
            GetIndexTemplateResponse templateResponse = ElasticRestClient.getEsClient().indices().getIndexTemplate(templateRequest);
            IndexTemplateItem templateItem = templateResponse.indexTemplates().get(0);
            if (templateItem == null) {
                throw new HSElasticException("TemplateItem not found: " + templateName);
            }
            IndexTemplateSummary template = templateItem.indexTemplate().template();
            if (template == null) {
                throw new HSElasticException("Template not found: " + templateName);
            }
            return template;
        } catch (ElasticsearchException e) {
            // A missing template surfaces here as an ElasticsearchException. Rethrowing it as
            // HSElasticException lets getMeta() catch it and fall back to the index.
            throw new HSElasticException("Failed to retrieve template summary for: " + templateName);
        }
    }

    /**
     * Verify the index has the required Elastic mappings.
     *
     * @param oldIndex existing index.
     * @throws HSElasticException         on invalid mapping.
     */
    private static void verifyMappingTypes(String oldIndex) throws HSElasticException, IOException {
        TypeMapping allMappings = ElasticHelper.getMappings(oldIndex);
        Map<String, Property> mappingTypes = allMappings.properties();
        // A missing field and a field of the wrong kind both fail with the same message.
        checkField(mappingTypes, "date", Property.Kind.Date);
        checkField(mappingTypes, "metadata", Property.Kind.Flattened);
        checkField(mappingTypes, "gps", Property.Kind.Object); // Object
        // Safe to descend only because the previous check proved "gps" exists and is an Object.
        Map<String, Property> gpsObj = mappingTypes.get("gps").object().properties();
        checkField(gpsObj, "location", Property.Kind.GeoPoint);

        Map<String, String> indexMap = scanTree(allMappings);
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        LOGGER.info(gson.toJson(indexMap));
    }

    /**
     * Verify the index-template has the required Elastic mappings.
     *
     * @throws HSElasticException on invalid mapping.
     */
    private static void verifyTemplateMappingTypes(TypeMapping allMappings) throws HSElasticException, IOException {
        Map<String, Property> mappingTypes = allMappings.properties();
        checkField(mappingTypes, "date", Property.Kind.Date);
        checkField(mappingTypes, "metadata", Property.Kind.Flattened);

        // The template holds the dotted key "gps.location" at top level rather than a "gps" object
        // with a "location" child.
        checkField(mappingTypes, "gps.location", Property.Kind.GeoPoint);      // no object parent

        Map<String, String> indexMap = scanTree(allMappings);
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        LOGGER.info(gson.toJson(indexMap));
    }

    /**
     * Check field has the given field type.
     *
     * @param map   All mapping fields.
     * @param field Field name
     * @param kind  Expected Kind for field
     * @throws HSElasticException on invalid mapping
     */
    private static void checkField(Map<String, Property> map, String field, Property.Kind kind) throws HSElasticException {
        // The expected kind must match exactly. A missing field fails too, so callers may use
        // map.get(field) afterwards.
        if (map.get(field) == null || kind != map.get(field)._kind()) {
            throw new HSElasticException("Invalid Mapping for '" + field + "'");
        }
    }

    /**
     * Function call to scan the type Map Tree structure.
     *
     * @param mappings Mappings
     * @return Map<String, String>  HashMap key is the column name, the value is the column type,
     * @throws HSElasticException
     */
    public static Map<String, String> scanTree(TypeMapping mappings) throws HSElasticException, IOException {
        Map<String, String> mapKind = new HashMap<String, String>();
        Map<String, JsonData> meta = mappings.meta();
        // Field paths are collected first, then the "version: max" entry from _meta is added.
        scanTree("", mappings.properties(), mapKind);
        scanMeta(meta, mapKind);
        return mapKind;
    }

    /**
     * Scan the metadata node
     *
     * @param meta    Metadata node
     * @param mapKind Map
     */
    private static void scanMeta(Map<String, JsonData> meta, Map<String, String> mapKind) {

        JsonData versionObj = meta.get("version");
        if (versionObj == null) {
            return;
        }
        // Expects _meta.version to be a JSON object with a string "max". When "version" is absent,
        // nothing is added.
        String maxVersion = versionObj.toJson().asJsonObject().getString("max");
        mapKind.put("version: max", maxVersion);
    }

    /**
     * Recursive method to scan and add the kind to mapKind object. The function will be called repeatly
     * if the filed has children. Each field should be has unique name.
     *
     * @param parent  current parent name
     * @param map     fields map of current parent
     * @param mapKind the returnd map
     */
    private static void scanTree(String parent, Map<String, Property> map, Map<String, String> mapKind) {
        // Add the field to the mapKind map
        for (Map.Entry<String, Property> entry : map.entrySet()) {
            String field = entry.getKey();
            // Ids are dotted paths: "location" under "gps" becomes "gps.location". A top-level
            // dotted key with the same text maps to the same id, and the later entry overwrites
            // the earlier one in the map.
            String id = StringUtils.isEmpty(parent) ? field : parent + "." + field;
            Property property = entry.getValue();
            String kind = property._kind().jsonValue();
            mapKind.put(id, kind);

            // Add subfield if has
            if (Property.Kind.Object == property._kind()) {
                Map<String, Property> subFields = map.get(field).object().properties();
                scanTree(id, subFields, mapKind);
            }
        }
    }

    /**
     * Semantic Version of Elastic
     *
     * @param meta index/template metadata
     * @return Elastic version e.g. 2024.1, 2024.2, 2024.3, 2024.4 or default UNKNOWN of 1.0
     */
    private static ComparableVersion getEsVersion(Map<String, JsonData> meta) {

        String elasticVerStr = ElasticHelper.extractVersion(meta);

        // An empty or absent version means the oldest layout, so every migration step runs.
        if (StringUtils.isEmpty(elasticVerStr)) {
            return UNKNOWN;
        }

        if ("unspecified".equals(elasticVerStr)) {
            return UNSPECIFIED;
        }

        // Drops the last dot-separated part: "2024.3.1" gives "2024.3". "2024.3" itself would give
        // "2024", which sorts below 2024.1. A value with no '.' makes substring throw, and
        // upgrade() treats that as a failed upgrade.
        String majorMinorStr = elasticVerStr.substring(0, elasticVerStr.lastIndexOf('.'));
        LOGGER.info("Elastic mapping version: " + majorMinorStr);
        return new ComparableVersion(majorMinorStr);
    }

    /**
     * Get Metadata from template or index.
     *
     * @return Metadata or null if template or index not found.
     */
    private static Map<String, JsonData> getMeta() {

        try {
            // The template is checked first. Its _meta takes priority over the index's _meta.
            IndexTemplateSummary templateSummary = getTemplateSummary();
            TypeMapping mappings = templateSummary.mappings();
            LOGGER.info("mappings: " + mappings);
            return mappings.meta();
        } catch (HSElasticException | IOException e) {
            LOGGER.warn("template not found: " + e.getMessage());
        }

        // Check index instead ...

        try {
            String oldIndex = ServiceConfiguration.getIndex();
            // Neither template nor index exists, which create() treats as a fresh install.
            if (!ElasticHelper.hasIndex(oldIndex)) {
                return null;
            }
            TypeMapping allMappings = ElasticHelper.getMappings(oldIndex);
            LOGGER.info("all mappings: " + allMappings);
            return allMappings.meta();
        } catch (HSElasticException | IOException e) {
            LOGGER.warn("index not found: " + e.getMessage());
            return null;
        }
    }
}
