package com.telsalix.search.elastic;

import co.elastic.clients.elasticsearch._types.Script;
import co.elastic.clients.elasticsearch._types.query_dsl.BoolQuery;
import co.elastic.clients.elasticsearch._types.query_dsl.Query;
import co.elastic.clients.elasticsearch._types.query_dsl.QueryBuilders;
import co.elastic.clients.elasticsearch._types.query_dsl.WrapperQuery;
import co.elastic.clients.json.JsonData;
import co.elastic.clients.json.JsonpMapper;

import com.telsalix.p4java.admin.IProtectionEntry;
import com.telsalix.p4java.mapapi.MapTable;
import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSElasticException;
import com.telsalix.search.exception.HSQueryException;
import com.telsalix.search.model.PermissionModel;
import com.telsalix.search.perforce.connection.MapTableBuilder;

import jakarta.json.spi.JsonProvider;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Class to handle permission filtering for ElasticSearch.
 */
public class ElasticPermissionFilter {
    /**
     * Script source sent to the cluster, and also the substring hasPlugin looks for in each
     * plugin's component, so renaming it affects both.
     */
    public static String P4FILTER_PLUGIN = "p4search-filter";

    /**
     * List of user Protects.
     */
    private final List<IProtectionEntry> protects;

    /**
     * Constructor.
     *
     * @param protections List of protections.
     */
    public ElasticPermissionFilter(List<IProtectionEntry> protections) {
        // A null list turns permission filtering off: filter() and filterPermissions() then skip
        // the script filter.
        protects = protections;
    }

    /**
     * Retrieve the list of user Protects.
     *
     * @return list of user protections.
     */
    public List<IProtectionEntry> getProtects() {
        return protects;
    }

    /**
     * Filter a query using permissions and return a builder.
     *
     * @param queryString The query string.
     * @return a bool query builder.
     * @throws HSQueryException Exception thrown if there is a problem with plugins.
     */
    public BoolQuery.Builder filter(String queryString)
            throws HSQueryException, HSElasticException {
        BoolQuery.Builder queryBuilder = new BoolQuery.Builder();

        // Add the base64 encoded query in a wrapper
        String encodedQuery = Base64.getEncoder().encodeToString(queryString
                .getBytes(StandardCharsets.UTF_8));
        // The raw query string is sent Base64-encoded in a wrapper query, so the cluster parses it
        // as query DSL; as a must clause it still scores hits.
        WrapperQuery wrapperQuery = WrapperQuery.of(w -> w
                .query(encodedQuery));
        queryBuilder.must(wrapperQuery._toQuery());    // Original query

        // Add the filter
        if (protects != null) {
            // Filtering needs the plugin, so a query with protections is refused rather than run
            // unfiltered. A missing plugin throws HSElasticException; an unsupported version gives
            // false.
            if (!ElasticRestClient.getInstance().hasPlugin()) {
                throw new HSQueryException("hs.queryException");
            }
            queryBuilder = this.filterPermissions(queryBuilder);
        }

        // Add restricted change filter
        if (ServiceConfiguration.getRestrictedChange()) {
            // Applied with or without protections: change docs flagged restricted are always
            // excluded.
            BoolQuery restrictedChanges = this.restrictedChanges();
            queryBuilder.mustNot(restrictedChanges._toQuery());
        }
        return queryBuilder;
    }

    /**
     * Add permissions filter to the query builder.
     *
     * @param qBuilder Query builder.
     * @return the builder with permissions query.
     * @throws HSElasticException Elastic Exception.
     */
    public BoolQuery.Builder filterPermissions(BoolQuery.Builder qBuilder)
            throws HSElasticException {

        if (protects == null) {
            return qBuilder;
        }

        Query scriptQuery = permissionFilter();
        // Filter context narrows the hits without changing their scores.
        return qBuilder.filter(scriptQuery);
    }

    /**
     * Create a permission filter for the query.
     *
     * @return a permission query.
     */
    private Query permissionFilter() throws HSElasticException {

        // Create a MapTable and Permission Model.
        MapTable mapTable = MapTableBuilder
                .buildMapTable(this.protects, MapTableBuilder.Permission.READ);
        mapTable.disambiguate();
        PermissionModel model = new PermissionModel(mapTable);

        // Build script query containing permissions.
        JsonpMapper jsonpMapper = ElasticRestClient.getEsClient()._jsonpMapper();
        JsonProvider jsonProvider = jsonpMapper.jsonProvider();

        // The model's string list is parsed as JSON with the client's own mapper and reaches the
        // script as the "permissions" parameter.
        InputStream input = IOUtils.toInputStream(model.toStringList(),
                StandardCharsets.UTF_8);
        Map<String, JsonData> paramsMap = new HashMap<>();
        JsonData jsonData = JsonData.from(jsonProvider.createParser(input),
                jsonpMapper);
        paramsMap.put("permissions", jsonData);
        // The plugin's "p4" script engine resolves the source by the plugin name.
        Script script = Script.of(s -> s
                .source(P4FILTER_PLUGIN)
                .lang("p4")
                .params("permissions", jsonData));
        return QueryBuilders.script(q -> q.script(script));
    }

    /**
     * Filter changes with "restricted" field.
     *
     * @return the result Bool Query.
     */
    private BoolQuery restrictedChanges() {

        // Both terms must match, so under mustNot only docs that are changes and restricted are
        // dropped; restricted docs of other types still pass.
        BoolQuery.Builder subQuery = QueryBuilders.bool()
                .must(QueryBuilders.term(t1 -> t1
                        .field("type").value("change")))
                .must(QueryBuilders.term(t2 -> t2
                        .field("restricted").value("true")));
        return subQuery.build();
    }
}
