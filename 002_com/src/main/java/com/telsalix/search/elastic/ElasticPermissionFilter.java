/*
 * Builds the boolean query the search service sends to Elasticsearch, wrapping a caller's raw JSON
 * query and narrowing its results. When a protections table is held, the query gets a script
 * filter run by a server plugin, which receives the read permissions serialized from that table.
 * When restricted changes are configured, restricted change documents are also excluded. A null
 * protections table turns permission filtering off entirely.
 */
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

public class ElasticPermissionFilter {
  /**
   * Used both as the plugin name checked on the cluster and as the script source handed to the
   * "p4" script language.
   */
  public static String P4FILTER_PLUGIN = "p4search-filter";
  /* the protections table for the session */
  private final List<IProtectionEntry> protects;

  public ElasticPermissionFilter(List<IProtectionEntry> protects) {
    this.protects = protects;
  }

  public List<IProtectionEntry> getProtects() {
    return protects;
  }

  /**
   * The caller's query is always a must clause; permission and restriction clauses are added
   * around it.
   */
  public BoolQuery.Builder filter(String jsonQuery) throws HSQueryException, HSElasticException {
    BoolQuery.Builder queryBuilder = new BoolQuery.Builder();
    // The wrapper query takes its JSON as a Base64 string, so the UTF-8 bytes are encoded first.
    String encodedQuery = Base64.getEncoder().encodeToString(jsonQuery.getBytes(StandardCharsets.UTF_8));
    WrapperQuery wrapperQuery = WrapperQuery.of(w -> w.query(encodedQuery));

    queryBuilder.must(wrapperQuery._toQuery());
    if (protects != null) {
      // The plugin check runs before the script is built, so a cluster without the plugin fails
      // with HSQueryException.
      if (!ElasticRestClient.getInstance().hasPlugin(P4FILTER_PLUGIN)) {
        throw new HSQueryException("hs.queryException");
      }

      queryBuilder = filterPermissions(queryBuilder);
    }

    if (ServiceConfiguration.getRestrictedChange()) {
      BoolQuery restrictedChanges = restrictedChanges();
      queryBuilder.mustNot(restrictedChanges._toQuery());
    }

    return queryBuilder;
  }

  /**
   * Adds the permission script as a filter clause, so it limits matches without changing scores.
   */
  public BoolQuery.Builder filterPermissions(BoolQuery.Builder queryBuilder) throws HSElasticException {
    if (protects == null) {
      return queryBuilder;
    }

    Query scriptQuery = permissionFilter();
    return queryBuilder.filter(scriptQuery);
  }

  private Query permissionFilter() throws HSElasticException {
    // Only the READ permission is taken from the protections when building the table.
    MapTable mapTable = MapTableBuilder.buildMapTable(protects, MapTableBuilder.Permission.READ);
    mapTable.disambiguate();
    PermissionModel model = new PermissionModel(mapTable);

    JsonpMapper jsonpMapper = ElasticRestClient.getEsClient()._jsonpMapper();
    JsonProvider jsonProvider = jsonpMapper.jsonProvider();
    InputStream input = IOUtils.toInputStream(model.toJson(), StandardCharsets.UTF_8);
    final Map<String, JsonData> paramsMap = new HashMap<>();
    // The model's JSON is parsed with the client's own mapper so it travels as structured script
    // parameters.
    JsonData jsonData = JsonData.from(jsonProvider.createParser(input), jsonpMapper);
    paramsMap.put("permissions", jsonData);

    Script script = Script.of(s -> s.source(P4FILTER_PLUGIN).lang("p4").params("permissions", jsonData));
    return QueryBuilders.script(q->q.script(script));
  }

  private BoolQuery restrictedChanges() {
    // Matches documents that are both of type change and flagged restricted.
    BoolQuery.Builder subQuery = QueryBuilders.bool()
            .must(QueryBuilders.term(t1 -> t1.field("type").value("change")))
            .must(QueryBuilders.term(t2 -> t2.field("restricted").value("true")));
    return subQuery.build();
  }
}
