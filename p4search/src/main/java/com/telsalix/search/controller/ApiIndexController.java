/*
 * Javalin handlers for the indexing API, registered by routes() under api/{ver}/index and
 * api/{ver}/admin, with Role.ADMIN_PLUS() given as the allowed roles on every route. Most index
 * handlers read the request through ValidateParams, wrap a task in a PerforceAlias built for a
 * QueueID, add it to that alias's queue and reply at once, so the work is done later by the
 * indexer pools. Some handlers (updateChange, patchChange, deleteChange, deleteAsset) instead talk
 * to Perforce or Elasticsearch during the request and reply only once that work returns. The
 * monitoring handlers read the ChangeIndexerPool and BGIndexerPool singletons and the size of each
 * QueueID queue. The admin handlers take an Elasticsearch alias named "alias-<id>" and act on the
 * indices, index template and lifecycle policy that share that id.
 */
package com.telsalix.search.controller;

import static io.javalin.apibuilder.ApiBuilder.before;
import static io.javalin.apibuilder.ApiBuilder.delete;
import static io.javalin.apibuilder.ApiBuilder.get;
import static io.javalin.apibuilder.ApiBuilder.patch;
import static io.javalin.apibuilder.ApiBuilder.path;
import static io.javalin.apibuilder.ApiBuilder.post;
import static io.javalin.apibuilder.ApiBuilder.put;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.elasticsearch._types.ElasticsearchException;
import co.elastic.clients.elasticsearch.cat.AliasesResponse;
import co.elastic.clients.elasticsearch.cat.IndicesRequest;
import co.elastic.clients.elasticsearch.cat.IndicesResponse;
import co.elastic.clients.elasticsearch.cat.aliases.AliasesRecord;
import co.elastic.clients.elasticsearch.cat.indices.IndicesRecord;
import co.elastic.clients.elasticsearch.ilm.DeleteLifecycleResponse;
import co.elastic.clients.elasticsearch.ilm.GetLifecycleResponse;
import co.elastic.clients.elasticsearch.indices.DeleteIndexResponse;
import co.elastic.clients.elasticsearch.indices.DeleteIndexTemplateResponse;
import co.elastic.clients.elasticsearch.indices.GetIndexTemplateResponse;
import co.elastic.clients.elasticsearch.indices.get_index_template.IndexTemplateItem;

import com.telsalix.p4java.core.IChangelist;
import com.telsalix.p4java.core.IUserSummary;
import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.p4java.option.server.GetUsersOptions;
import com.telsalix.search.Main;
import com.telsalix.search.Task;
import com.telsalix.search.elastic.ElasticRestClient;
import com.telsalix.search.elastic.ElasticSearch;
import com.telsalix.search.elastic.PerforceAlias;
import com.telsalix.search.exception.HSElasticException;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.exception.HSResourceException;
import com.telsalix.search.exception.HSUnauthorized;
import com.telsalix.search.exception.HSUnavailableException;
import com.telsalix.search.indexer.IndexStats;
import com.telsalix.search.indexer.PerforceIndexer;
import com.telsalix.search.indexer.QueueID;
import com.telsalix.search.indexer.changes.AssetTask;
import com.telsalix.search.indexer.changes.BGIndexerPool;
import com.telsalix.search.indexer.changes.ChangeIndexTask;
import com.telsalix.search.indexer.changes.ChangeIndexerPool;
import com.telsalix.search.indexer.changes.IndexRequestModel;
import com.telsalix.search.indexer.changes.RevisionIndexTask;
import com.telsalix.search.indexer.users.UserIndexTask;
import com.telsalix.search.model.AssetRequestModel;
import com.telsalix.search.model.ChangeModel;
import com.telsalix.search.model.IndexInfoModel;
import com.telsalix.search.model.ModelType;
import com.telsalix.search.model.ReturnModel;
import com.telsalix.search.model.RevisionRequestModel;
import com.telsalix.search.model.ValidateParams;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.ConnectionSession;
import com.telsalix.search.perforce.connection.ListChangesHelper;
import com.telsalix.search.perforce.connection.P4JavaHelper;
import com.telsalix.search.security.Role;

import io.javalin.http.Context;
import io.javalin.openapi.HttpMethod;
import io.javalin.openapi.OpenApi;
import io.javalin.openapi.OpenApiContent;
import io.javalin.openapi.OpenApiParam;
import io.javalin.openapi.OpenApiRequestBody;
import io.javalin.openapi.OpenApiResponse;
import io.javalin.openapi.OpenApiSecurity;
import io.javalin.openapi.OpenApis;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Index Controller
 */
public class ApiIndexController {

    /**
     * Shared by every handler for debug and info messages about queued tasks, resets and deletions
     * in Elasticsearch.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ApiIndexController.class);

    /**
     * These OpenAPI entries only feed the generated API docs and do not register routes; what is
     * served is whatever routes() registers. The documented paths omit the api/{ver} prefix that
     * routes() adds, and each entry's versions list controls which doc versions show that
     * endpoint.
     */
    @OpenApis({
            @OpenApi(
                    summary = "Index changes",
                    description = "Indexes changes in the P4 Server by creating a thread pool of specified number of threads. " +
                                  "<br/>Displays the total number of changes found from newest to oldest." +
                                  "<br/>This API endpoint supports X-Auth-Token authentication.",
                    operationId = "index01",
                    path = "/index/changes",
                    security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                    versions = {"v1", "v1.1", "v1.2", "v1.3", "v1.4"},
                    methods = HttpMethod.POST,
                    tags = {"Index"},
                    requestBody = @OpenApiRequestBody(
                            description = "All fields are optional," +
                                          "<br/><br/>" +
                                          "<pre><ul>" +
                                          "<li>" +
                                          "<b>depotFile:</b> depot path to index, defaults to //..." +
                                          "</li><br/>" +
                                          "<li>" +
                                          "<b>from:</b> P4 Server change number" +
                                          "</li><br/>" +
                                          "<li>" +
                                          "<b>to:</b> P4 Server change number" +
                                          "</li><br/>" +
                                          "<li>" +
                                          "<b>user:</b> P4 Server user" +
                                          "</li><br/>" +
                                          "<li>" +
                                          "<b>force:</b> determines whether existing indexed changes are re-indexed." +
                                          "<br/><br/>" +
                                          "<ul>" +
                                          "<li>" +
                                          "false: skips changes that have already been indexed, defaults to false" +
                                          "</li><br/>" +
                                          "<li>" +
                                          "true: will update existing changes" +
                                          "</li>" +
                                          "</li>" +
                                          "</ul></pre>",
                            content = @OpenApiContent(from = IndexRequestModel.class)
                    ),
                    responses = {
                            @OpenApiResponse(
                                    status = "200",
                                    content = @OpenApiContent(from = ReturnModel.class),
                                    description = "Returns number of changes to be indexed. For example:" +
                                                  "<br/><pre>{<br/>" +
                                                  "  \"status\": {<br/>" +
                                                  "    \"code\": 200,<br/>" +
                                                  "    \"message\": \"OK\"<br/>" +
                                                  "  },<br/>" +
                                                  "  \"data\": [<br/>" +
                                                  "    {<br/>" +
                                                  "      \"size\": 256<br/>" +
                                                  "    }<br/>" +
                                                  "  [<br/>" +
                                                  "}</pre>"),
                            @OpenApiResponse(status = "401", content = @OpenApiContent(from = ReturnModel.class)),
                    }
            ),
            @OpenApi(
                    summary = "Create a new index or update an existing index for a specific change",
                    description = "Creates a new index if one does not already exist or update an existing index for a specific P4 Server change number." +
                                  "<br/>This API endpoint supports X-Auth-Token authentication.",
                    operationId = "index02",
                    path = "/index/change/{change}",
                    security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                    versions = {"v1", "v1.1", "v1.2", "v1.3", "v1.4"},
                    methods = HttpMethod.GET,
                    tags = {"Index"},
                    pathParams = {
                            @OpenApiParam(
                                    name = "change",
                                    description = "P4 Server change number to be indexed",
                                    required = true
                            )
                    },
                    responses = {
                            @OpenApiResponse(status = "200", content = @OpenApiContent(from = ReturnModel.class)),
                            @OpenApiResponse(status = "401", content = @OpenApiContent(from = ReturnModel.class)),
                    }
            ),
            @OpenApi(
                    summary = "Update ChangeModel for a specific change",
                    description = "Updates ChangeModel for a specific P4 Server change number.",
                    path = "/index/change/spec/{change}",
                    security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                    versions = {"v1", "v1.1", "v1.2", "v1.3", "v1.4"},
                    methods = HttpMethod.PUT,
                    tags = {"Index"},
                    pathParams = {
                            @OpenApiParam(
                                    name = "change",
                                    description = "P4 Server change number to be indexed",
                                    required = true
                            )
                    },
                    responses = {
                            @OpenApiResponse(status = "200", content = @OpenApiContent(from = ReturnModel.class)),
                            @OpenApiResponse(status = "401", content = @OpenApiContent(from = ReturnModel.class)),
                    }
            ),
            @OpenApi(
                    summary = "Partial update to ChangeModel for a specific change",
                    description = "Partially updates ChangeModel for a specific P4 Server change number. " +
                                  "<br/>For example, if change description or restricted flag is edited by the owner of the change, then using this endpoint the user can reindex the changed fields.",
                    path = "/index/change/spec/{change}",
                    security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                    versions = {"v1", "v1.1", "v1.2", "v1.3", "v1.4"},
                    methods = HttpMethod.PATCH,
                    tags = {"Index"},
                    pathParams = {
                            @OpenApiParam(
                                    name = "change",
                                    description = "P4 Server change number to be indexed",
                                    required = true
                            )
                    },
                    responses = {
                            @OpenApiResponse(status = "200", content = @OpenApiContent(from = ReturnModel.class)),
                            @OpenApiResponse(status = "401", content = @OpenApiContent(from = ReturnModel.class)),
                    }
            ),
            @OpenApi(
                    summary = "Delete ChangeModel for a specific change",
                    description = "Deletes ChangeModel for a specific P4 Server change number.",
                    path = "/index/change/spec/{change}",
                    security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                    versions = {"v1", "v1.1", "v1.2", "v1.3", "v1.4"},
                    methods = HttpMethod.DELETE,
                    tags = {"Index"},
                    pathParams = {
                            @OpenApiParam(
                                    name = "change",
                                    description = "P4 Server change number to be indexed",
                                    required = true
                            )
                    },
                    responses = {
                            @OpenApiResponse(status = "200", content = @OpenApiContent(from = ReturnModel.class)),
                            @OpenApiResponse(status = "401", content = @OpenApiContent(from = ReturnModel.class)),
                    }
            ),
            @OpenApi(
                    summary = "View indexing estimate",
                    description = "This API endpoint supports X-Auth-Token authentication." +
                                  "<br/>Provides a preview about the following:" +
                                  "<br/>- The total number of files to be indexed." +
                                  "<br/>- The total size of the files to be indexed in bytes." +
                                  "<br/>- The latency from the P4 Server in milliseconds." +
                                  "<br/>- The time taken for generating the indexes in seconds.",
                    operationId = "index09",
                    path = "/index/estimate",
                    security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                    versions = {"v1", "v1.1", "v1.2", "v1.3", "v1.4"},
                    methods = HttpMethod.POST,
                    tags = {"Index preview"},
                    requestBody = @OpenApiRequestBody(
                            description = "Parameters for indexing.",
                            content = @OpenApiContent(from = IndexRequestModel.class)
                    ),
                    responses = {
                            @OpenApiResponse(
                                    status = "200",
                                    content = @OpenApiContent(from = ReturnModel.class),
                                    description = "Example: <br/><br/>" +
                                                  "<pre>{<br/>" +
                                                  "  \"status\": {<br/>" +
                                                  "    \"code\": 200,<br/>" +
                                                  "    \"message\": \"OK\"<br/>" +
                                                  "  },<br/>" +
                                                  "  \"data\": {<br/>" +
                                                  "    \"fileCount\": 2357,<br/>" +
                                                  "    \"totalSize\": 134050945,<br/>" +
                                                  "    \"latency\": 6.35,<br/>" +
                                                  "    \"estimate\": 430.60342<br/>" +
                                                  "  }<br/>" +
                                                  "}</pre>"
                            ),
                            @OpenApiResponse(status = "401", content = @OpenApiContent(from = ReturnModel.class)),
                    }
            ),
            @OpenApi(
                    summary = "Get indexing progress",
                    description = "Returns the number of changes that have been processed compared to the total number of changes. " +
                                  "<br/>This API endpoint supports X-Auth-Token authentication.",
                    operationId = "index10",
                    path = "/index/progress",
                    security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                    versions = {"v1", "v1.1", "v1.2", "v1.3", "v1.4"},
                    methods = HttpMethod.GET,
                    tags = {"Index progress"},
                    responses = {
                            @OpenApiResponse(
                                    status = "200",
                                    content = @OpenApiContent(from = ReturnModel.class),
                                    description = "Returns number of processed changes out of total changes. Example: <br/>" +
                                                  "<pre>{" +
                                                  "  \"status\": {<br/>" +
                                                  "    \"code\": 200,<br/>" +
                                                  "    \"message\": \"OK\"<br/>" +
                                                  "  },<br/>" +
                                                  "  \"data\": {<br/>" +
                                                  "    \"progress\": \"308:3179\",<br/>" +
                                                  "    \"RenderQueue\": 0,<br/>" +
                                                  "    \"IndexQueue\": 554<br/>" +
                                                  "  }<br/>" +
                                                  "}</pre>"),
                            @OpenApiResponse(status = "401", content = @OpenApiContent(from = ReturnModel.class)),
                    }
            ),
            @OpenApi(
                    summary = "Get thread status",
                    description = "Returns details for of each of the running threads while indexing is in progress." +
                                  "<br/>This API endpoint supports X-Auth-Token authentication.",
                    operationId = "index11",
                    path = "/index/status",
                    security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                    versions = {"v1", "v1.1", "v1.2", "v1.3", "v1.4"},
                    methods = HttpMethod.GET,
                    tags = {"Index progress"},
                    responses = {
                            @OpenApiResponse(
                                    status = "200",
                                    content = @OpenApiContent(from = IndexStats.class),
                                    description = "Returns the number of processed changes out of total changes. Example: <br/>" +
                                                  "<pre>{" +
                                                  "  \"status\": {<br/>" +
                                                  "    \"code\": 200,<br/>" +
                                                  "    \"message\": \"OK\"<br/>" +
                                                  "  },<br/>" +
                                                  "  \"data\": {<br/>" +
                                                  "    \"thread-status\": [<br/>" +
                                                  "      {<br/>" +
                                                  "        \"taskID\": \"change-917300\",<br/>" +
                                                  "        \"state\": \"STARTED\",<br/>" +
                                                  "        \"time\": \"Mar 1, 2023, 3:04:50 PM\",<br/>" +
                                                  "        \"duration\": 0<br/>" +
                                                  "      }<br/>" +
                                                  "\t]<br/>" +
                                                  "  }<br/>" +
                                                  "}</pre>"),
                            @OpenApiResponse(status = "401", content = @OpenApiContent(from = ReturnModel.class)),
                    }
            ),
            @OpenApi(
                    summary = "Get completed threads",
                    description = "Returns details for of each of the completed threads while indexing is in progress." +
                                  "<br/>This API endpoint supports X-Auth-Token authentication.",
                    path = "/index/completed",
                    security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                    versions = {"v1", "v1.1", "v1.2", "v1.3", "v1.4"},
                    methods = HttpMethod.GET,
                    tags = {"Index progress"},
                    responses = {
                            @OpenApiResponse(
                                    status = "200",
                                    content = @OpenApiContent(from = ReturnModel.class),
                                    description = "Displays details of each in progress thread. For example: <br/>" +
                                                  "<pre>{<br/>" +
                                                  "  \"status\": {<br/>" +
                                                  "    \"code\": 200,<br/>" +
                                                  "    \"message\": \"OK\"<br/>" +
                                                  "  },<br/>" +
                                                  "  \"data\": [<br/>" +
                                                  "    {<br/>" +
                                                  "      \"thread-status\": [<br/>" +
                                                  "        {<br/>" +
                                                  "          \"taskID\": \"change-917326\",<br/>" +
                                                  "          \"state\": \"COMPLETED\",<br/>" +
                                                  "          \"time\": \"Apr 7, 2020 11:12:52 AM\",<br/>" +
                                                  "          \"duration\": 93<br/>" +
                                                  "        },<br/>" +
                                                  "        ...<br/>" +
                                                  "      ]<br/>" +
                                                  "    }<br/>" +
                                                  "  [<br/>" +
                                                  "}</pre>"
                            ),
                            @OpenApiResponse(status = "401", content = @OpenApiContent(from = ReturnModel.class)),
                    }
            ),
            @OpenApi(
                    summary = "Reset thread pool",
                    description = "Shutdown pool if it exists and create a new thread pool." +
                                  "<br/>This API endpoint supports X-Auth-Token authentication.",
                    operationId = "index13",
                    path = "/index/reset",
                    security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                    versions = {"v1", "v1.1", "v1.2", "v1.3", "v1.4"},
                    methods = HttpMethod.GET,
                    tags = {"Index progress"},
                    responses = {
                            @OpenApiResponse(
                                    status = "200",
                                    content = @OpenApiContent(from = ReturnModel.class),
                                    description = "Shuts down thread pool if it exists and create a new thread pool."),
                            @OpenApiResponse(status = "401", content = @OpenApiContent(from = ReturnModel.class)),
                    }
            ),
            @OpenApi(
                    summary = "Clear index queue",
                    description = "Removes all tasks and clears index queue. The queue becomes empty after this call is executed. " +
                                  "<br/>This API endpoint supports X-Auth-Token authentication.",
                    operationId = "index14",
                    path = "/index/clear",
                    security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                    versions = {"v1", "v1.1", "v1.2", "v1.3", "v1.4"},
                    methods = HttpMethod.GET,
                    tags = {"Index progress"},
                    responses = {
                            @OpenApiResponse(
                                    status = "200",
                                    content = @OpenApiContent(from = ReturnModel.class),
                                    description = "Removes all tasks and clears index queue."),
                            @OpenApiResponse(status = "401", content = @OpenApiContent(from = ReturnModel.class)),
                    }
            ),
            @OpenApi(
                    summary = "Update an AssetModel for a specific revision",
                    description = "Updates an AssetModel for a specific revision using IndexQueue to control the right process order." +
                                  "<br/>If no revision is specified, then the head revision is updated.",
                    path = "/index/asset",
                    security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                    versions = {"v1", "v1.1", "v1.2", "v1.3", "v1.4"},
                    methods = HttpMethod.PATCH,
                    tags = {"Index asset"},
                    requestBody = @OpenApiRequestBody(
                            description = "Payload received from 'p4 attribute' command.",
                            content = @OpenApiContent(from = AssetRequestModel.class)
                    ),
                    responses = {
                            @OpenApiResponse(
                                    status = "200",
                                    content = @OpenApiContent(from = ReturnModel.class),
                                    description = "Adds an AssetTask to queue and returns OK."
                            ),
                            @OpenApiResponse(status = "401", content = @OpenApiContent(from = ReturnModel.class)),
                    }
            ),
            @OpenApi(
                    summary = "Delete an AssetModel for a specific revision",
                    deprecated = true,
                    description = "Deletes an AssetModel for a specific revision." +
                                  "<br/>If no revision is specified, then the head revision is deleted.",
                    path = "/index/asset",
                    security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                    versions = {"v1", "v1.1", "v1.2", "v1.3", "v1.4"},
                    methods = HttpMethod.DELETE,
                    tags = {"Index asset"},
                    requestBody = @OpenApiRequestBody(
                            description = "Payload received from 'p4 delete' command.",
                            content = @OpenApiContent(from = AssetRequestModel.class)
                    ),
                    responses = {
                            @OpenApiResponse(
                                    status = "200",
                                    content = @OpenApiContent(from = ReturnModel.class),
                                    description = "Deletes and re-indexes if necessary."),
                            @OpenApiResponse(status = "401", content = @OpenApiContent(from = ReturnModel.class)),
                    }
            ),
            @OpenApi(
                    summary = "Create or Update the Index for a single Perforce file revision",
                    description = "Updates Elastic models for Content/Asset/Revision models for a Perforce file revision." +
                                  "<br/>This API endpoint supports X-Auth-Token or bearer token authentication (admin or greater).",
                    path = "/index/revision",
                    security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                    versions = {"v1.3", "v1.4"},
                    methods = HttpMethod.POST,
                    tags = {"Index file revision"},
                    requestBody = @OpenApiRequestBody(
                            description = "Json model for depotPath and revision.",
                            content = @OpenApiContent(from = RevisionRequestModel.class)
                    ),
                    responses = {
                            @OpenApiResponse(
                                    status = "200",
                                    content = @OpenApiContent(from = ReturnModel.class),
                                    description = "Indexes a single file revision, overwriting if necessary."),
                            @OpenApiResponse(status = "401", content = @OpenApiContent(from = ReturnModel.class)),
                    }
            ),
            @OpenApi(
                    summary = "Compact journals",
                    description = "Rotate and re-balance the Journals.",
                    path = "/index/journal/compact",
                    security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                    versions = {"v1.4"},
                    methods = HttpMethod.GET,
                    tags = {"Journal compact"},
                    responses = {
                            @OpenApiResponse(
                                    status = "200",
                                    content = @OpenApiContent(from = ReturnModel.class),
                                    description = "Compact journal."
                            ),
                            @OpenApiResponse(status = "401", content = @OpenApiContent(from = ReturnModel.class))
                    }
            ),
            @OpenApi(
                    summary = "Lists all existing aliases.",
                    description = "Lists all aliases currently existing on Elasticsearch instance.",
                    path = "/admin/aliases",
                    security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                    versions = {"v1.4"},
                    methods = HttpMethod.GET,
                    tags = {"Index Admin"},
                    responses = {
                            @OpenApiResponse(
                                    status = "200",
                                    content = @OpenApiContent(from = ReturnModel.class)
                            ),
                            @OpenApiResponse(status = "401", content = @OpenApiContent(from = ReturnModel.class)),
                    }
            ),
            @OpenApi(
                    summary = "Lists indices, template and policy associated with an alias.",
                    description = "Lists indices, template and policy associated with an alias.",
                    path = "/admin/aliases/{esAlias}",
                    security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                    versions = {"v1.4"},
                    methods = HttpMethod.GET,
                    tags = {"Index Admin"},
                    pathParams = {
                            @OpenApiParam(
                                    name = "esAlias",
                                    description = "Alias name to look up indices, template and policy.",
                                    required = true
                            )
                    },
                    responses = {
                            @OpenApiResponse(
                                    status = "200",
                                    content = @OpenApiContent(from = ReturnModel.class)
                            ),
                            @OpenApiResponse(status = "401", content = @OpenApiContent(from = ReturnModel.class)),
                    }
            ),
            @OpenApi(
                    summary = "Deletes indices, template and policy associated with an alias.",
                    description = "Deletes indices, alias, template and policy associated with an index alias. " +
                                  "E.g. index-perforce1-000001, template-perforce1, policy-perforce1, etc.",
                    path = "/admin/aliases/{esAlias}",
                    security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                    versions = {"v1.4"},
                    methods = HttpMethod.DELETE,
                    tags = {"Index Admin"},
                    pathParams = {
                            @OpenApiParam(
                                    name = "esAlias",
                                    description = "Index alias to delete. All associated indices, template and policy will be deleted.",
                                    required = true
                            )
                    },
                    responses = {
                            @OpenApiResponse(
                                    status = "204",
                                    content = @OpenApiContent(from = ReturnModel.class)
                            ),
                            @OpenApiResponse(status = "401", content = @OpenApiContent(from = ReturnModel.class)),
                    }
            )
    })
    public static void routes() {
        // Must run while Javalin's ApiBuilder is active, since the static path, before, get, post,
        // put, patch and delete calls register handlers on whichever app is building its routes at
        // that moment.
        LOGGER.info("Loading ApiIndexController.");
        // The {ver} segment is part of the route pattern and is not read by any handler in this
        // class; all routes nested in this block share the api/{ver}/index prefix.
        path("api/{ver}/index", () -> {
            // A before handler given without a path inside this block applies to every route under
            // api/{ver}/index, so each index, progress, queue and journal endpoint first passes
            // the readiness and Elastic checks in beforeFilter.
            before(ApiIndexController::beforeFilter);
            // Bulk change indexing is POST because its filters arrive as an IndexRequestModel in
            // the body; the role argument limits the route to the roles Role.ADMIN_PLUS() returns.
            path("changes", () -> post(ApiIndexController::indexChanges, Role.ADMIN_PLUS()));
            // Queues a UserIndexTask for each Perforce user; this route has no entry in the
            // OpenAPI list above, so it does not appear in the generated docs.
            path("users", () -> post(ApiIndexController::users, Role.ADMIN_PLUS()));
            path("revision", () -> post(ApiIndexController::indexRevision, Role.ADMIN_PLUS()));
            // The change subtree holds two shapes: change/{change} queues an index task, while
            // change/spec/{change} edits the stored change model directly.
            path("change", () -> {
                // The {change} segment is read and checked by ValidateParams.getChange in the
                // handler, not by the route pattern, so any text matches here and is rejected
                // there if invalid.
                path("{change}", () -> get(ApiIndexController::indexChange, Role.ADMIN_PLUS()));
                // PUT rebuilds the full change model, PATCH applies a partial model and DELETE
                // purges it, all keyed by the same {change} path parameter.
                path("spec/{change}", () -> {
                    put(ApiIndexController::updateChange, Role.ADMIN_PLUS());
                    patch(ApiIndexController::patchChange, Role.ADMIN_PLUS());
                    delete(ApiIndexController::deleteChange, Role.ADMIN_PLUS());
                });
            });
            // Nested as journal/compact to give api/{ver}/index/journal/compact; only GET is
            // bound.
            path("journal", () -> path("compact", () -> get(ApiIndexController::jnlCompact, Role.ADMIN_PLUS())));
            // POST so the same IndexRequestModel body used by the changes route can be sent to
            // preview the work before queuing it.
            path("estimate", () -> post(ApiIndexController::estimate, Role.ADMIN_PLUS()));
            path("progress", () -> get(ApiIndexController::progress, Role.ADMIN_PLUS()));
            path("status", () -> get(ApiIndexController::status, Role.ADMIN_PLUS()));
            path("completed", () -> get(ApiIndexController::completed, Role.ADMIN_PLUS()));
            path("reset", () -> get(ApiIndexController::reset, Role.ADMIN_PLUS()));
            // Uses GET although it empties every queue, so anything able to issue a GET with an
            // admin role can clear pending work.
            path("clear", () -> get(ApiIndexController::clear, Role.ADMIN_PLUS()));
            // PATCH and DELETE on the same asset path both take an AssetRequestModel body; PATCH
            // queues the work while DELETE performs it during the request.
            path("asset", () -> {
                patch(ApiIndexController::patchAsset, Role.ADMIN_PLUS());
                delete(ApiIndexController::deleteAsset, Role.ADMIN_PLUS());
            });
        });
        // This admin block registers no before handler, so the Main.isReady and Elastic refresh
        // checks in beforeFilter do not run for these routes.
        path("api/{ver}/admin", () -> {
            path("aliases", () -> get(ApiIndexController::getAliases, Role.ADMIN_PLUS()));
            path("aliases/{esAlias}", () -> get(ApiIndexController::getAlias, Role.ADMIN_PLUS()));
            // The same aliases/{esAlias} path is declared twice, once per verb, which registers
            // GET and DELETE side by side without conflict.
            path("aliases/{esAlias}", () -> delete(ApiIndexController::deleteAlias, Role.ADMIN_PLUS()));
        });
    }

    /**
     * Runs before every api/{ver}/index route. Throwing here stops the request before the handler
     * runs, so nothing is queued while the service reports itself not ready.
     */
    private static void beforeFilter(Context ctx) throws HSResourceException {
        // Readiness is checked before Elastic so a service that is still starting up fails fast
        // without a reconnect attempt.
        if (!Main.isReady()) {
            throw new HSResourceException("P4Search is not ready!");
        }
        // When the Elastic client already reports itself up, no refresh is tried and the handler
        // runs at once.
        if (ElasticRestClient.isUp()) {
            return;
        }
        // A failed refresh is logged and the request still goes on to its handler; handlers that
        // need Elasticsearch may then fail on their own calls, while queue-only handlers can still
        // succeed.
        try {
            ElasticRestClient.refresh();
        } catch (HSElasticException e) {
            LOGGER.warn("Unable to refresh Elastic", e);
        }
    }

    /**
     * Queues a background ChangeIndexTask for each change number that ListChangesHelper finds for
     * the request model and replies with how many were queued, before any indexing has run. For
     * example, if getChanges returns [1203, 1202, 1201], three tasks go on the background queue
     * and the reply data is {"size": 3}; an empty list queues nothing and replies with size 0.
     */
    public static void indexChanges(Context ctx) throws Exception {
        IndexRequestModel model = ValidateParams.getIndexRequestModel(ctx);
        // The force flag is read once and passed unchanged to every task built in the loop below,
        // so one request cannot mix forced and unforced changes.
        boolean force = model.isForce();
        List<Integer> changes = ListChangesHelper.getChanges(model);
        // One alias bound to the background queue is built before the loop and shared by every
        // task, so all of them land on BG_INDEX_QUEUE and not on the foreground INDEX_QUEUE used
        // by the single-change routes.
        PerforceAlias alias = new PerforceAlias(QueueID.BG_INDEX_QUEUE);
        for (int change : changes) {
            LOGGER.debug("Adding task: " + change);
            Task task = new ChangeIndexTask(alias, change, force);
            // Tasks are added in the order getChanges returned the numbers, which fixes the order
            // in which they enter the queue.
            alias.getQueue().add(task);
        }
        Map<String, Object> map = new HashMap<>();
        // The reported size is the length of the list found, which equals the number of tasks
        // added since every number in the loop is queued.
        map.put("size", changes.size());
        ReturnModel.ok(map, ctx);
    }

    /**
     * Queues one change on the foreground INDEX_QUEUE, unlike the bulk route's background queue,
     * and replies OK as soon as the task is queued; the reply says nothing about whether indexing
     * later succeeds.
     */
    public static void indexChange(Context ctx) throws IOException, HSElasticException, HSRequestException {
        int change = ValidateParams.getChange(ctx);
        LOGGER.debug("Adding individual change task: " + change);
        PerforceAlias alias = new PerforceAlias(QueueID.INDEX_QUEUE);
        // Force is always false here; this route offers no way to request a forced re-index of the
        // change.
        ChangeIndexTask task = new ChangeIndexTask(alias, change, false);
        alias.getQueue().add(task);
        ReturnModel.ok(ctx);
    }

    /**
     * Queues indexing of one file revision described by the RevisionRequestModel body on the
     * foreground INDEX_QUEUE, replying OK before the revision is processed.
     */
    public static void indexRevision(Context ctx) throws IOException, HSElasticException, HSRequestException {
        RevisionRequestModel model = ValidateParams.getRevisionRequestModel(ctx);
        // The id logged is taken from the model as ValidateParams built it, so a bad request fails
        // in getRevisionRequestModel before anything is logged or queued.
        LOGGER.info("Adding individual revision task: " + model.getId());
        PerforceAlias alias = new PerforceAlias(QueueID.INDEX_QUEUE);
        RevisionIndexTask task = new RevisionIndexTask(alias, model);
        alias.getQueue().add(task);
        ReturnModel.ok(ctx);
    }

    /**
     * Reads the same IndexRequestModel as indexChanges but only computes an estimate; nothing is
     * queued and the estimate object becomes the reply data.
     */
    public static void estimate(Context ctx) throws P4JavaException {
        IndexRequestModel model = ValidateParams.getIndexRequestModel(ctx);
        ReturnModel.ok(ListChangesHelper.estimateTime(model), ctx);
    }

    /**
     * Queues a UserIndexTask for each user the Perforce server lists and replies with the user
     * count, using a connection opened for this request.
     */
    public static void users(Context ctx) throws P4JavaException, HSElasticException, IOException, HSUnauthorized, HSRequestException {
        // The connection comes from the request context, so credentials and session are per
        // caller; try-with-resources closes it once the loop and the reply are done, including
        // when getUsers throws.
        try (CloseableConnection p4 = ConnectionSession.getConnection(ctx)) {
            GetUsersOptions opts = new GetUsersOptions();
            // The first argument is null, so no list of user names restricts the query; any limits
            // come only from the default GetUsersOptions built above.
            List<IUserSummary> users = p4.getUsers(null, opts);
            for (IUserSummary user: users) {
                // A new alias is built for each user, unlike indexChanges which shares one alias
                // across its loop; every one still targets INDEX_QUEUE.
                PerforceAlias alias = new PerforceAlias(QueueID.INDEX_QUEUE);
                LOGGER.debug("Adding task: " + user);
                Task task = new UserIndexTask(alias, user);
                alias.getQueue().add(task);
            }
            Map<String, Object> map = new HashMap<>();
            // Size counts the users returned, one per queued task, so zero users replies with size
            // 0 and queues nothing.
            map.put("size", users.size());
            ReturnModel.ok(map, ctx);
        }
    }

    /**
     * Builds a snapshot of both indexer pools plus the current size of every queue. The keys are
     * "progress" for the foreground pool, "backgroundProgress" for the background pool, and one
     * key per QueueID named by getName, so a new QueueID shows up here without any change to this
     * method.
     */
    public static void progress(Context ctx) {
        Map<String, Object> map = new HashMap<>();
        map.put("progress", ChangeIndexerPool.getInstance().getPoolStatus());
        map.put("backgroundProgress", BGIndexerPool.getInstance().getPoolStatus());
        for (QueueID q: QueueID.values()) {
            // Each size is read separately, so while tasks are being added or taken the numbers
            // describe slightly different moments rather than one consistent state.
            map.put(q.getName(), q.getQueue().size());
        }
        ReturnModel.ok(map, ctx);
    }

    /**
     * Reports the tasks currently running in each pool, under "thread-status" for the foreground
     * pool and "background-thread-status" for the background pool.
     */
    public static void status(Context ctx) {
        Map<String, Object> map = new HashMap<>();
        map.put("thread-status", ChangeIndexerPool.getInstance().getRunningStatus());
        map.put("background-thread-status", BGIndexerPool.getInstance().getRunningStatus());
        ReturnModel.ok(map, ctx);
    }

    /**
     * Same two keys as status, but filled from each pool's completed list instead of its running
     * list.
     */
    public static void completed(Context ctx) {
        Map<String, Object> map = new HashMap<>();
        map.put("thread-status", ChangeIndexerPool.getInstance().getCompleted());
        map.put("background-thread-status", BGIndexerPool.getInstance().getCompleted());
        ReturnModel.ok(map, ctx);
    }

    /**
     * Resets the foreground pool first and then the background pool; queued tasks are not touched
     * here, since emptying the queues is done separately by clear.
     */
    public static void reset(Context ctx) {
        LOGGER.info("Resetting thread pool...");
        ChangeIndexerPool.getInstance().reset();
        BGIndexerPool.getInstance().reset();
        ReturnModel.ok(ctx);
    }

    /**
     * Empties the queue of every QueueID, foreground, background and any other, in enum order; the
     * indexer pools themselves are left running.
     */
    public static void clear(Context ctx) throws IOException {
        LOGGER.info("Emptying queues...");
        for (QueueID q: QueueID.values()) {
            // A failing clear throws IOException out of the loop, so queues later in the enum
            // order stay untouched when an earlier one fails.
            q.getQueue().clear();
        }
        ReturnModel.ok(ctx);
    }

    /**
     * Rebuilds the full ChangeModel for one change from Perforce and writes it during the request,
     * instead of queuing a ChangeIndexTask as indexChange does. Any exception from the connection,
     * the indexer or safeIndex reaches Javalin before the OK is sent.
     */
    public static void updateChange(Context ctx) throws Exception {
        int change = ValidateParams.getChange(ctx);
        try (CloseableConnection p4 = ConnectionSession.getConnection(ctx)) {
            // PerforceIndexer needs the open connection, so the model must be built inside the try
            // block while p4 is still open.
            PerforceIndexer indexer = new PerforceIndexer(p4, change);
            ChangeModel changeModel = indexer.getChangeModel();
            // The alias is bound to INDEX_QUEUE, but here it is used to call safeIndex directly
            // rather than through getQueue().add.
            PerforceAlias alias = new PerforceAlias(QueueID.INDEX_QUEUE);
            alias.safeIndex(changeModel);
        }
        // OK is sent only after the try block has closed the connection, so a successful reply
        // means both the model build and the write returned normally.
        ReturnModel.ok(ctx);
    }

    /**
     * Purges one change from Elasticsearch by number; no Perforce connection is opened, so this
     * works even for a change the server no longer has.
     */
    public static void deleteChange(Context ctx) throws HSElasticException, IOException {
        int change = ValidateParams.getChange(ctx);
        ElasticSearch search = new ElasticSearch();
        search.purgeChange(change);
        ReturnModel.ok(ctx);
    }

    /**
     * Refreshes only the fields that ChangeModel.update builds from the current changelist and
     * sends them to Elasticsearch as a partial update, so the rest of the stored change model
     * stays as it was.
     */
    public static void patchChange(Context ctx) throws P4JavaException, IOException, HSElasticException, HSUnauthorized {
        int change = ValidateParams.getChange(ctx);
        ElasticSearch search = new ElasticSearch();
        try (CloseableConnection p4 = ConnectionSession.getConnection(ctx)) {
            // The changelist is fetched live from Perforce, so the fields written reflect the
            // server state at the time of the request.
            IChangelist changelist = p4.getChangelist(change);
            ChangeModel partial = ChangeModel.update(changelist);
            search.updateChange(change, partial);
        }
        ReturnModel.ok(ctx);
    }

    /**
     * Queues the asset update on INDEX_QUEUE rather than writing it during the request, so it is
     * processed in the order it was queued relative to other foreground index tasks.
     */
    public static void patchAsset(Context ctx) throws IOException, HSElasticException, HSRequestException {
        AssetRequestModel model = ValidateParams.getAssetRequestModel(ctx);
        PerforceAlias alias = new PerforceAlias(QueueID.INDEX_QUEUE);
        AssetTask assetTask = new AssetTask(alias, model);
        alias.getQueue().add(assetTask);
        ReturnModel.ok(ctx);
    }

    /**
     * Deletes asset models during the request. Every file spec P4JavaHelper resolves for the model
     * has its asset entry at that spec's end revision purged, and then the head state for the
     * whole list is adjusted in one bulk call.
     */
    public static void deleteAsset(Context ctx) throws HSElasticException, HSRequestException, IOException, P4JavaException, HSUnauthorized {
        AssetRequestModel model = ValidateParams.getAssetRequestModel(ctx);
        try (CloseableConnection p4 = ConnectionSession.getConnection(ctx)) {
            // The resolved list drives both the purge loop and the bulk adjustment below, so both
            // act on the same set of files.
            List<IFileSpec> assetFiles = P4JavaHelper.getAssetFile(p4, model);
            ElasticSearch search = new ElasticSearch();

            for (IFileSpec spec: assetFiles) {
                String depotFile = spec.getDepotPathString();
                // The end revision is turned into the string form purgeAsset takes, for example an
                // end revision of 4 becomes "4".
                String rev = String.valueOf(spec.getEndRevision());
                search.purgeAsset(depotFile, rev);
            }
            // Called once with the whole list after the loop has purged each asset, rather than
            // once per file inside the loop.
            search.bulkAdjustHead(assetFiles, ModelType.ASSET);
        }
        ReturnModel.ok(ctx);
    }

    /**
     * Lists every Elasticsearch alias whose name matches "alias-*" together with the indices
     * behind it. Aliases are first grouped into a map of alias name to index names, then one
     * cat-indices call per alias fetches name and dataset size for its indices, and the reply maps
     * each alias to its IndexInfoModel list.
     */
    public static void getAliases(Context ctx) throws HSException {
        try {
            Map<String, List<String>> indexNamesMap = new HashMap<>();
            // The name pattern keeps the listing to aliases with the "alias-" prefix that getAlias
            // and deleteAlias strip to find an id.
            AliasesResponse aliases = ElasticRestClient.getEsClient().cat().aliases(a -> a.name("alias-*"));
            List<AliasesRecord> aliasesRecords = aliases.valueBody();

            for (AliasesRecord aliasesRecord: aliasesRecords) {
                String key = aliasesRecord.alias();
                List<String> indexNames = indexNamesMap.get(key);
                // The cat API returns one record per alias and index pair, so an alias backed by
                // two indices appears twice; the list is created on the first record and appended
                // to on later ones. For example, records (alias-p1, index-p1-000001) and
                // (alias-p1, index-p1-000002) give {alias-p1: [index-p1-000001, index-p1-000002]}.
                if (indexNames == null) {
                    indexNames = new ArrayList<>();
                }
                indexNames.add(aliasesRecord.index());
                indexNamesMap.put(key, indexNames);
            }

            Map<String, List<IndexInfoModel>> data = new HashMap<>();
            for (String key: indexNamesMap.keySet()) {
                List<String> indices = indexNamesMap.get(key);
                // Each alias costs one extra request, asked only for the index names collected for
                // it.
                IndicesResponse indicesResponse = ElasticRestClient.getEsClient().cat().indices(i -> i.index(indices));
                List<IndicesRecord> indicesList = indicesResponse.valueBody().stream().toList();
                List<IndexInfoModel> indexModels = new ArrayList<>();
                for (IndicesRecord indicesRecord: indicesList) {
                    // The listing reports datasetSize, while getIndices for a single alias reports
                    // storeSize, so the sizes shown by the two admin GET routes may differ for the
                    // same index.
                    IndexInfoModel indexInfoModel = new IndexInfoModel(indicesRecord.index(), indicesRecord.datasetSize());
                    indexModels.add(indexInfoModel);
                }
                data.put(key, indexModels);
            }
            ReturnModel.ok(data, ctx);
        } catch (IOException e) {
            // An IOException here is rethrown unchecked as a RuntimeException, unlike getAlias and
            // deleteAlias, which turn it into HSUnavailableException.
            throw new RuntimeException(e);
        }
    }

    /**
     * Reports the indices, index template and lifecycle policy tied to one alias. The id is the
     * text after the first "alias-" in the path value, and each of the three lookups builds its
     * name from that id.
     */
    public static void getAlias(Context ctx) throws HSException {
        String alias = ValidateParams.getEsAlias(ctx);
        // For example "alias-perforce1" gives the id "perforce1", which leads to indices matching
        // "*perforce1*", the template "template-perforce1" and the policy "policy-perforce1".
        String indexId = StringUtils.substringAfter(alias, "alias-");

        try {
            ElasticsearchClient esClient = ElasticRestClient.getEsClient();

            Map<String, List<IndexInfoModel>> data = new HashMap<>();
            // The three lookups run in order using one client, and an IOException from any of them
            // ends the request without a partial reply.
            data.put("Indices", getIndices(esClient, indexId));
            data.put("Templates", getTemplates(esClient, indexId));
            data.put("Policies", getPolicies(esClient, indexId));

            ReturnModel.ok(data, ctx);
        } catch (IOException e) {
            // I/O failures talking to Elasticsearch are reported as the service being unavailable,
            // while an HSElasticException from getting the client is reported as a request error.
            throw new HSUnavailableException(e.getLocalizedMessage());
        } catch (HSElasticException e) {
            throw new HSRequestException(e.getLocalizedMessage());
        }
    }

    /**
     * Returns name and store size of every index that belongs to the alias id. The cat pattern
     * "*id*" can also match indices of other ids that contain this one, so each record is checked
     * with isAliasIndex before it is kept.
     */
    private static List<IndexInfoModel> getIndices(ElasticsearchClient esClient, String indexId) throws IOException {
        // Wildcards on both sides catch both the bare id and names like "index-<id>-000001"; the
        // filter below then narrows the over-wide match.
        IndicesRequest indicesReq = IndicesRequest.of(i -> i.index("*" + indexId + "*"));
        IndicesResponse indicesRes = esClient.cat().indices(indicesReq);

        List<IndexInfoModel> indices = new ArrayList<>();
        for (IndicesRecord index: indicesRes.valueBody()) {
            if (!isAliasIndex(indexId, index.index())) {
                continue;
            }
            IndexInfoModel indexInfoModel = new IndexInfoModel(index.index(), index.storeSize());
            indices.add(indexInfoModel);
        }
        return indices;
    }

    private static List<IndexInfoModel> getTemplates(ElasticsearchClient esClient, String indexId) throws IOException {
        // Asks for the single template named "template-" plus the id; every item returned is
        // turned into an IndexInfoModel carrying only its name.
        GetIndexTemplateResponse templateRes = esClient.indices().getIndexTemplate(t -> t.name("template-" + indexId));
        List<String> indexTemplates = templateRes.indexTemplates().stream().map(IndexTemplateItem::name).toList();

        List<IndexInfoModel> templates = new ArrayList<>();
        for (String template: indexTemplates) {
            IndexInfoModel indexInfoModel = new IndexInfoModel(template);
            templates.add(indexInfoModel);
        }
        return templates;
    }

    private static List<IndexInfoModel> getPolicies(ElasticsearchClient esClient, String indexId) throws IOException {
        // Asks for the lifecycle policy named "policy-" plus the id; the keys of the result map
        // are the policy names, which become name-only IndexInfoModel entries.
        GetLifecycleResponse policyRes = esClient.ilm().getLifecycle(l -> l.name("policy-" + indexId));
        List<String> indexPolicies = policyRes.result().keySet().stream().toList();

        List<IndexInfoModel> policies = new ArrayList<>();
        for (String policy: indexPolicies) {
            IndexInfoModel indexInfoModel = new IndexInfoModel(policy);
            policies.add(indexInfoModel);
        }
        return policies;
    }

    /**
     * Removes everything tied to one alias id: each matching index, then the template
     * "template-<id>", then the policy "policy-<id>", and replies 204 with no body. Indices go
     * first because Elasticsearch refuses to delete a lifecycle policy that indices still use, so
     * the policy delete can only succeed once those indices are gone.
     */
    public static void deleteAlias(Context ctx) throws HSException {
        String alias = ValidateParams.getEsAlias(ctx);
        // The id is derived the same way as in getAlias, so the GET route lists exactly what this
        // DELETE route targets.
        String indexId = StringUtils.substringAfter(alias, "alias-");

        try {
            ElasticsearchClient esClient = ElasticRestClient.getEsClient();

            // delete indices
            IndicesRequest indicesReq = IndicesRequest.of(i -> i.index("*" + indexId + "*"));
            IndicesResponse indicesRes = ElasticRestClient.getEsClient().cat().indices(indicesReq);
            // Each matching index is deleted in its own request; an ElasticsearchException from
            // any of them is not caught here, so it ends the request before the template and
            // policy steps run.
            for (IndicesRecord indexRecord: indicesRes.valueBody()) {
                String index = indexRecord.index();
                // Without this filter the wide "*id*" pattern would also delete indices of other
                // aliases whose id contains this one.
                if (!isAliasIndex(indexId, index)) {
                    continue;
                }
                DeleteIndexResponse deleteResponse = ElasticRestClient.getEsClient().indices().delete(i -> i.index(index));
                LOGGER.info("Deleted index: " + deleteResponse);
            }

            // delete index template
            try {
                // A template that is already gone or cannot be deleted only logs an error, so the
                // policy step still runs.
                DeleteIndexTemplateResponse deleteTemplateRes = esClient.indices().deleteIndexTemplate(d -> d.name("template-" + indexId));
                LOGGER.info("Deleted template: " + deleteTemplateRes);
            } catch (ElasticsearchException e) {
                LOGGER.error("Unable to delete template: " + e);
            }

            // delete policy
            try {
                // The policy step swallows ElasticsearchException the same way, so a partly
                // cleaned alias can still be finished by calling this route again.
                DeleteLifecycleResponse ilmResponse = esClient.ilm().deleteLifecycle(l -> l.name("policy-" + indexId));
                LOGGER.info("Deleted policy: " + ilmResponse);
            } catch (ElasticsearchException e) {
                LOGGER.error("Unable to delete policy: " + e);
            }
            // 204 is sent even when the template or policy step logged an error, so the status
            // alone does not show that every part was removed.
            ReturnModel.noContent(ctx);
        } catch (IOException e) {
            // Same mapping as getAlias: I/O failures become HSUnavailableException and client
            // setup failures become HSRequestException.
            throw new HSUnavailableException(e.getLocalizedMessage());
        } catch (HSElasticException e) {
            throw new HSRequestException(e.getLocalizedMessage());
        }
    }

    /**
     * True when the index belongs to the alias of this id, not to another alias whose id contains this one.
     */
    private static boolean isAliasIndex(String indexId, String index) {
        // For the id "perforce1", "index-perforce1-000001" and the bare "perforce1" match, while
        // "index-perforce10-000001" fails because it does not start with "index-perforce1-".
        return index.equals(indexId) || index.startsWith("index-" + indexId + "-");
    }

    /**
     * Compacts the journals of INDEX_QUEUE and RENDER_QUEUE during the request, index queue first;
     * other queues such as BG_INDEX_QUEUE are not compacted here.
     */
    public static void jnlCompact(Context ctx) {
        QueueID.INDEX_QUEUE.getQueue().getJnl().compact();
        QueueID.RENDER_QUEUE.getQueue().getJnl().compact();
        ReturnModel.ok(ctx);
    }

    /**
     * Runs journal recovery on the same two queues in the same order as jnlCompact, index queue
     * before render queue.
     */
    public static void jnlRecover(Context ctx) {
        QueueID.INDEX_QUEUE.getQueue().getJnl().recover();
        QueueID.RENDER_QUEUE.getQueue().getJnl().recover();
    }
}
