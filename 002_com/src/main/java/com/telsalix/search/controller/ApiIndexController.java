/*
 * Exposes the search service's indexing operations as versioned REST routes under api/{ver}/index
 * and implements their handlers as static methods. Most write handlers do not index inline: they
 * validate the request through ValidateParams, wrap the work in a Task, and add it to a queue
 * chosen by QueueID, returning at once with either a bare OK or a count of queued items. The spec
 * and asset handlers instead open a per-request Perforce connection from ConnectionSession and
 * call ElasticSearch or PerforceAlias directly, so their work is done before the response is sent.
 * Every route first passes through refreshElastic, and the monitoring routes read shared state
 * from the ChangeIndexerPool and BGIndexerPool singletons and from every QueueID queue.
 */
package com.telsalix.search.controller;

import com.telsalix.p4java.core.IChangelist;
import com.telsalix.p4java.core.IUserSummary;
import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.p4java.option.server.GetUsersOptions;
import com.telsalix.search.Task;
import com.telsalix.search.elastic.ElasticRestClient;
import com.telsalix.search.elastic.ElasticSearch;
import com.telsalix.search.elastic.PerforceAlias;
import com.telsalix.search.exception.HSElasticException;
import com.telsalix.search.exception.HSRequestException;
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
import com.telsalix.search.model.ReturnModel;
import com.telsalix.search.model.RevisionRequestModel;
import com.telsalix.search.model.ValidateParams;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.ConnectionSession;
import com.telsalix.search.perforce.connection.ListChangesHelper;
import com.telsalix.search.perforce.connection.P4JavaHelper;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.telsalix.search.configuration.ServiceConfiguration.getIndex;
import static com.telsalix.search.indexer.QueueID.BG_INDEX_QUEUE;
import static com.telsalix.search.indexer.QueueID.INDEX_QUEUE;
import static com.telsalix.search.model.ModelType.ASSET;
import static com.telsalix.search.model.ReturnModel.ok;
import static com.telsalix.search.model.ValidateParams.getChange;
import static com.telsalix.search.model.ValidateParams.getIndexRequestModel;
import static com.telsalix.search.model.ValidateParams.getRevisionRequestModel;
import static com.telsalix.search.security.Role.ADMIN_PLUS;
import static io.javalin.apibuilder.ApiBuilder.before;
import static io.javalin.apibuilder.ApiBuilder.delete;
import static io.javalin.apibuilder.ApiBuilder.get;
import static io.javalin.apibuilder.ApiBuilder.patch;
import static io.javalin.apibuilder.ApiBuilder.path;
import static io.javalin.apibuilder.ApiBuilder.post;
import static io.javalin.apibuilder.ApiBuilder.put;

public class ApiIndexController {

    /**
     * Shared by all the static handlers; logs route loading, queued tasks and maintenance actions.
     */
    private final static Logger LOGGER = LoggerFactory.getLogger(ApiIndexController.class);

    /**
     * These annotations describe the endpoints for the generated OpenAPI documentation and
     * register nothing themselves; the served routes come only from the path calls in routes(),
     * and each versions list only controls which API versions document an operation.
     */
    @OpenApis(
            value = {@OpenApi(
                    summary = "Index changes",
                    description = "Indexes changes in the Helix Server by creating a thread pool" +
                            " of specified number of threads. <br/>" +
                            "Displays the total number of changes found from newest to oldest.<br/>" +
                            "This API endpoint supports X-Auth-Token authentication.",
                    operationId = "index01",
                    path = "/index/changes",
                    security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                    versions = {"v1", "v1.1", "v1.2", "v1.3", "v1.4"},
                    methods = HttpMethod.POST,
                    tags = {"Index"},
                    requestBody = @OpenApiRequestBody(
                            description = "All fields are optional,<br/><br/>" +
                                    "<pre><ul>" +
                                        "<li><b>depotFile:</b> depot path to index, defaults to //...</li><br/>" +
                                        "<li><b>from:</b> Helix Server change number</li><br/>" +
                                        "<li><b>to:</b> Helix Server change number</li><br/>" +
                                        "<li><b>user:</b> Helix Server user</li><br/>" +
                                        "<li><b>force:</b> determines whether existing indexed changes are re-indexed.<br/>" +
                                        "<br/><ul>" +
                                            "<li>false: skips changes that have already been indexed, defaults to false</li>" +
                                            "<br/><li>true: will update existing changes</li>" +
                                        "</li></ul>" +
                                    "</pre>",
                            content = {@OpenApiContent(from = IndexRequestModel.class)}
                    ),
                    responses = {
                            @OpenApiResponse(status = "200",
                                    content = {@OpenApiContent(from = ReturnModel.class)},
                                    description = "Returns number of changes to be indexed. For example:<br/><pre>" +
                                            "{<br/>" +
                                            "  \"status\": {<br/>" +
                                            "    \"code\": 200,<br/>" +
                                            "    \"message\": \"OK\"<br/>" +
                                            "  },<br/>" +
                                            "  \"data\": [<br/>" +
                                            "    {<br/>" +
                                            "      \"size\": 256<br/>" +
                                            "    }<br/>" +
                                            "  [<br/>" +
                                            "}" +
                                            "</pre>"),
                            @OpenApiResponse(status = "401", content = {@OpenApiContent(from = ReturnModel.class)})
                    }
            ),
                    @OpenApi(summary = "Create a new index or update an existing index for a specific change",
                            description = "Creates a new index if one does not already exist or update an existing index " +
                                    "for a specific Helix Server change number.<br/>" +
                                    "This API endpoint supports X-Auth-Token authentication.",
                            operationId = "index02",
                            path = "/index/change/{change}",
                            security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                            versions = {"v1", "v1.1", "v1.2", "v1.3", "v1.4"},
                            methods = HttpMethod.GET,
                            tags = {"Index"},
                            pathParams = @OpenApiParam(name = "change",
                                    description = "Helix Server change number to be indexed",
                                    required = true),
                            responses = {
                                    @OpenApiResponse(status = "200",
                                            content = {@OpenApiContent(from = ReturnModel.class)}),
                                    @OpenApiResponse(status = "401", content = {@OpenApiContent(from = ReturnModel.class)})
                            }
                    ),
                    @OpenApi(summary = "Update ChangeModel for a specific change",
                            description = "Updates ChangeModel for a specific Helix Server change number.",
                            path = "/index/change/spec/{change}",
                            security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                            versions = {"v1", "v1.1", "v1.2", "v1.3", "v1.4"},
                            methods = HttpMethod.PUT,
                            tags = {"Index"},
                            pathParams = @OpenApiParam(name = "change",
                                    description = "Helix Server change number to be indexed",
                                    required = true),
                            responses = {
                                    @OpenApiResponse(status = "200",
                                            content = {@OpenApiContent(from = ReturnModel.class)}),
                                    @OpenApiResponse(status = "401", content = {@OpenApiContent(from = ReturnModel.class)})
                            }
                    ),
                    @OpenApi(summary = "Partial update to ChangeModel for a specific change",
                            description = "Partially updates ChangeModel for a specific Helix Server change number. <br/>" +
                                    "For example, if change description or restricted flag is edited by the owner of the change, " +
                                    "then using this endpoint the user can reindex the changed fields.",
                            path = "/index/change/spec/{change}",
                            security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                            versions = {"v1", "v1.1", "v1.2", "v1.3", "v1.4"},
                            methods = HttpMethod.PATCH,
                            tags = {"Index"},
                            pathParams = @OpenApiParam(name = "change",
                                    description = "Helix Server change number to be indexed",
                                    required = true),
                            responses = {
                                    @OpenApiResponse(status = "200",
                                            content = {@OpenApiContent(from = ReturnModel.class)}),
                                    @OpenApiResponse(status = "401", content = {@OpenApiContent(from = ReturnModel.class)})
                            }
                    ),
                    @OpenApi(summary = "Delete ChangeModel for a specific change",
                            description = "Deletes ChangeModel for a specific Helix Server change number.",
                            path = "/index/change/spec/{change}",
                            security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                            versions = {"v1", "v1.1", "v1.2", "v1.3", "v1.4"},
                            methods = HttpMethod.DELETE,
                            tags = {"Index"},
                            pathParams = @OpenApiParam(name = "change",
                                    description = "Helix Server change number to be indexed",
                                    required = true),
                            responses = {
                                    @OpenApiResponse(status = "200",
                                            content = {@OpenApiContent(from = ReturnModel.class)}),
                                    @OpenApiResponse(status = "401", content = {@OpenApiContent(from = ReturnModel.class)})
                            }
                    ),
                    @OpenApi(summary = "View indexing estimate",
                            description = "This API endpoint supports X-Auth-Token authentication.<br/>" +
                                    "Provides a preview about the following:<br/>" +
                                    "- The total number of files to be indexed.<br/>" +
                                    "- The total size of the files to be indexed in bytes.<br/>" +
                                    "- The latency from the Helix Core Server in milliseconds.<br/>" +
                                    "- The time taken for generating the indexes in seconds.",
                            operationId = "index09",
                            path = "/index/estimate",
                            security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                            versions = {"v1", "v1.1", "v1.2", "v1.3", "v1.4"},
                            methods = HttpMethod.POST,
                            tags = {"Index preview"},
                            requestBody = @OpenApiRequestBody(description = "Parameters for indexing.",
                                    content = @OpenApiContent(from = IndexRequestModel.class)),
                            responses = {
                                    @OpenApiResponse(status = "200",
                                            content = {@OpenApiContent(from = ReturnModel.class)},
                                            description = "Example: <br/><br/>" +
                                                    "<pre>" +
                                                    "{<br/>" +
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
                                                    "}</pre>"),
                                    @OpenApiResponse(status = "401", content = {@OpenApiContent(from = ReturnModel.class)})
                            }
                    ),
                    @OpenApi(summary = "Get indexing progress",
                            description = "Returns the number of changes that have been processed compared to the total number of changes. <br/>" +
                                    "This API endpoint supports X-Auth-Token authentication.",
                            operationId = "index10",
                            path = "/index/progress",
                            security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                            versions = {"v1", "v1.1", "v1.2", "v1.3", "v1.4"},
                            methods = HttpMethod.GET,
                            tags = {"Index progress"},
                            responses = {@OpenApiResponse(status = "200",
                                            content = {@OpenApiContent(from = ReturnModel.class)},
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
                                    @OpenApiResponse(status = "401", content = {@OpenApiContent(from = ReturnModel.class)})
                            }
                    ),
                    @OpenApi(summary = "Get thread status",
                            description = "Returns details for of each of the running threads while indexing is in progress.<br/>" +
                                    "This API endpoint supports X-Auth-Token authentication.",
                            operationId = "index11",
                            path = "/index/status",
                            security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                            versions = {"v1", "v1.1", "v1.2", "v1.3", "v1.4"},
                            methods = HttpMethod.GET,
                            tags = {"Index progress"},
                            responses = {@OpenApiResponse(status = "200", content = {@OpenApiContent(from = IndexStats.class)},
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
                                    @OpenApiResponse(status = "401", content = {@OpenApiContent(from = ReturnModel.class)})
                            }
                    ),
                    @OpenApi(summary = "Get completed threads",
                            description = "Returns details for of each of the completed threads while indexing is in progress.<br/>" +
                                    "This API endpoint supports X-Auth-Token authentication.",
                            path = "/index/completed",
                            security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                            versions = {"v1", "v1.1", "v1.2", "v1.3", "v1.4"},
                            methods = HttpMethod.GET,
                            tags = {"Index progress"},
                            responses = {@OpenApiResponse(status = "200", content = {@OpenApiContent(from = ReturnModel.class)},
                                    description = "Displays details of each in progress thread. For example: <br/><pre>" +
                                            "{<br/>" +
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
                                            "}</pre>"),
                                    @OpenApiResponse(status = "401", content = {@OpenApiContent(from = ReturnModel.class)})
                            }
                    ),
                    @OpenApi(summary = "Reset thread pool",
                            description = "Shutdown pool if it exists and create a new thread pool.<br/>" +
                                    "This API endpoint supports X-Auth-Token authentication.",
                            operationId = "index13",
                            path = "/index/reset",
                            security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                            versions = {"v1", "v1.1", "v1.2", "v1.3", "v1.4"},
                            methods = HttpMethod.GET,
                            tags = {"Index progress"},
                            responses = {@OpenApiResponse(status = "200",
                                            content = {@OpenApiContent(from = ReturnModel.class)},
                                            description = "Shuts down thread pool if it exists and create a new thread pool."),
                                    @OpenApiResponse(status = "401", content = {@OpenApiContent(from = ReturnModel.class)})
                            }
                    ),
                    @OpenApi(summary = "Clear index queue",
                            description = "Removes all tasks and clears index queue. The queue becomes empty after this call is executed. <br/>" +
                                    "This API endpoint supports X-Auth-Token authentication.",
                            operationId = "index14",
                            path = "/index/clear",
                            security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                            versions = {"v1", "v1.1", "v1.2", "v1.3", "v1.4"},
                            methods = HttpMethod.GET,
                            tags = {"Index progress"},
                            responses = {@OpenApiResponse(status = "200",
                                            content = {@OpenApiContent(from = ReturnModel.class)},
                                            description = "Removes all tasks and clears index queue."),
                                    @OpenApiResponse(status = "401", content = {@OpenApiContent(from = ReturnModel.class)})
                            }
                    ),
                    @OpenApi(summary = "Update an AssetModel for a specific revision",
                            description = "Updates an AssetModel for a specific revision using IndexQueue to " +
                                    "control the right process order.<br/>If no revision is specified, then the head revision is updated.",
                            path = "/index/asset",
                            security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                            versions = {"v1", "v1.1", "v1.2", "v1.3", "v1.4"},
                            methods = HttpMethod.PATCH,
                            tags = {"Index asset"},
                            requestBody = @OpenApiRequestBody(description = "Payload received from 'p4 attribute' command.",
                                    content = {@OpenApiContent(from = AssetRequestModel.class)}),
                            responses = {@OpenApiResponse(status = "200",
                                    content = {@OpenApiContent(from = ReturnModel.class)},
                                            description = "Adds an AssetTask to queue and returns OK."),
                                    @OpenApiResponse(status = "401", content = {@OpenApiContent(from = ReturnModel.class)})
                            }
                    ),
                    @OpenApi(summary = "Delete an AssetModel for a specific revision",
                            deprecated = true,
                            description = "Deletes an AssetModel for a specific revision.<br/>" +
                                    "If no revision is specified, then the head revision is deleted.",
                            path = "/index/asset",
                            security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                            versions = {"v1", "v1.1", "v1.2", "v1.3", "v1.4"},
                            methods = HttpMethod.DELETE,
                            tags = {"Index asset"},
                            requestBody = @OpenApiRequestBody(description = "Payload received from 'p4 delete' command.",
                                    content = {@OpenApiContent(from = AssetRequestModel.class)}),
                            responses = {@OpenApiResponse(status = "200",
                                    content = {@OpenApiContent(from = ReturnModel.class)},
                                            description = "Deletes and re-indexes if necessary."),
                                    @OpenApiResponse(status = "401", content = {@OpenApiContent(from = ReturnModel.class)})
                            }
                    ),
                    @OpenApi(summary = "Create or Update the Index for a single Perforce file revision",
                            description = "Updates Elastic models for Content/Asset/Revision models for a Perforce file revision.<br/>" +
                                    "This API endpoint supports X-Auth-Token or bearer token authentication (admin or greater).",
                            path = "/index/revision",
                            security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                            versions = {"v1.3", "v1.4"},
                            methods = HttpMethod.POST,
                            tags = {"Index file revision"},
                            requestBody = @OpenApiRequestBody(description = "Json model for depotPath and revision.",
                                    content = {@OpenApiContent(from = RevisionRequestModel.class)}),
                            responses = {@OpenApiResponse(status = "200",
                                    content = {@OpenApiContent(from = ReturnModel.class)},
                                            description = "Indexes a single file revision, overwriting if necessary."),
                                    @OpenApiResponse(status = "401", content = {@OpenApiContent(from = ReturnModel.class)})
                            }
                    ),
                    @OpenApi(summary = "Rebuild main index",
                            description = "Creates a new field called 'head', defaults it to 'false' and updates " +
                                    "it to 'true' where relevant.<br/>" +
                                    "This API endpoint supports X-Auth-Token or bearer token authentication (admin or greater).",
                            path = "/index/rebuild",
                            security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                            versions = {"v1.3","v1.4"},
                            methods = HttpMethod.POST,
                            tags = {"Index rebuild"},
                            requestBody = @OpenApiRequestBody(description = "Accepts depotPath string. E.g. //depot/main/",
                                    content = {@OpenApiContent(from = IndexRequestModel.class)}),
                            responses = {@OpenApiResponse(status = "200",
                                    content = {@OpenApiContent(from = ReturnModel.class)},
                                            description = "Rebuilds main index."),
                                    @OpenApiResponse(status = "401", content = {@OpenApiContent(from = ReturnModel.class)})
                            }
                    ),
                    @OpenApi(summary = "Compact journals",
                            description = "Rotate and re-balance the Journals.",
                            path = "/index/journal/compact",
                            security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                            versions = {"v1.4"},
                            methods = HttpMethod.GET,
                            tags = {"Journal compact"},
                            responses = {@OpenApiResponse(status = "200",
                                    content = {@OpenApiContent(from = ReturnModel.class)},
                                            description = "Compact journal."),
                                    @OpenApiResponse(status = "401", content = {@OpenApiContent(from = ReturnModel.class)})
                            }
                    )
            }
    )

    public static void routes() {
        // Registers the route tree with Javalin's ApiBuilder, so it must be called inside an
        // ApiBuilder routing context. Every endpoint is given ADMIN_PLUS() as its role set, and
        // the {ver} segment selects the API version.
        LOGGER.info("Loading ApiIndexController.");
        path("api/{ver}/index", () -> {
            // Runs before every handler in this path group. Without it, a request arriving after
            // Elastic went down would use a client that was not refreshed.
            before(ApiIndexController::refreshElastic);
            // POST, because the request carries an IndexRequestModel body with the change range
            // and force flag.
            path("changes", () -> post(ApiIndexController::indexChanges, ADMIN_PLUS()));
            path("users", () -> post(ApiIndexController::users, ADMIN_PLUS()));
            path("revision", () -> post(ApiIndexController::indexRevision, ADMIN_PLUS()));
            path("rebuild", () -> post(ApiIndexController::rebuildIndex, ADMIN_PLUS()));
            // GET change/{change} queues one change for indexing, while spec/{change} edits the
            // stored ChangeModel directly, with PUT to rebuild it, PATCH to update it from the
            // current changelist, and DELETE to purge it.
            path("change", () -> {
                path("{change}", () -> get(ApiIndexController::indexChange, ADMIN_PLUS()));
                path("spec/{change}", () -> {
                    put(ApiIndexController::updateChange, ADMIN_PLUS());
                    patch(ApiIndexController::patchChange, ADMIN_PLUS());
                    delete(ApiIndexController::deleteChange, ADMIN_PLUS());
                });
            });
            // Compacts the journals of the index and render queues; reachable only under the
            // journal/compact path.
            path("journal", () -> path("compact", () -> get(ApiIndexController::jnlCompact, ADMIN_PLUS())));
            path("estimate", () -> post(ApiIndexController::estimate, ADMIN_PLUS()));
            path("progress", () -> get(ApiIndexController::progress, ADMIN_PLUS()));
            path("status", () -> get(ApiIndexController::status, ADMIN_PLUS()));
            path("completed", () -> get(ApiIndexController::completed, ADMIN_PLUS()));
            path("reset", () -> get(ApiIndexController::reset, ADMIN_PLUS()));
            path("clear", () -> get(ApiIndexController::clear, ADMIN_PLUS()));
            // PATCH queues an asset update and DELETE purges asset revisions on the spot; both
            // read the same AssetRequestModel body.
            path("asset", () -> {
                patch(ApiIndexController::patchAsset, ADMIN_PLUS());
                delete(ApiIndexController::deleteAsset, ADMIN_PLUS());
            });
        });
    }

    /**
     * Best-effort reconnect hook. It never rejects a request, so the handler still runs even when
     * Elastic is unreachable, and any failure then shows up in the handler itself.
     */
    private static void refreshElastic(Context ctx) {
        // The common case: if the client already reports Elastic as up, no refresh is tried,
        // keeping the per-request cost to this one check.
        if (ElasticRestClient.isUp()) return;

        try {
            // A refresh error is only logged as a warning and not rethrown. This keeps monitoring
            // routes such as progress or clear usable while Elastic is down.
            ElasticRestClient.refresh();
        } catch (HSElasticException e) {
            LOGGER.warn("Unable to refresh Elastic", e);
        }
    }

    /**
     * Bulk-queues change indexing on the background queue and replies with how many changes were
     * queued, not how many were indexed. For example, if ListChangesHelper returns changes 101,
     * 102 and 105, three ChangeIndexTask entries are added and the reply data is {"size": 3}.
     */
    public static void indexChanges(Context ctx) throws Exception {
        // Parses and validates the JSON body. A request the validator rejects throws before any
        // change lookup, so nothing is queued.
        IndexRequestModel model = getIndexRequestModel(ctx);
        boolean force = model.isForce();
        // The list of change numbers comes from ListChangesHelper using the model's path, range
        // and user filters. An empty list queues nothing and replies with size 0.
        List<Integer> changes = ListChangesHelper.getChanges(model);

        // Bulk work goes to BG_INDEX_QUEUE, apart from the single-item handlers that use
        // INDEX_QUEUE. One alias is shared by every task in this batch.
        PerforceAlias alias = new PerforceAlias(BG_INDEX_QUEUE);

        for(int change: changes) {
            LOGGER.debug("Adding task: " + change);
            // The force flag travels with each task, so whether an already-indexed change is
            // skipped or rewritten is decided per task when it runs.
            Task task = new ChangeIndexTask(alias, change, force);
            // Adding to the queue only enqueues the task. The loop adds tasks in the list's order,
            // and an exception part way through leaves the earlier tasks queued with no reply
            // sent.
            alias.getQueue().add(task);
        }

        Map<String, Object> map = new HashMap<>();
        map.put("size", changes.size());

        ok(map, ctx);
    }

    /**
     * Queues a single change on the foreground INDEX_QUEUE and replies OK at once. The reply means
     * the task is queued, not that the change is indexed, and GET is used even though the call
     * enqueues work.
     */
    public static void indexChange(Context ctx) throws IOException, HSElasticException, HSRequestException {
        // Reads and validates the {change} path parameter; an invalid value throws
        // HSRequestException before anything is queued.
        int change = getChange(ctx);

        LOGGER.debug("Adding individual change task: " + change);
        PerforceAlias alias = new PerforceAlias(INDEX_QUEUE);
        // Force is hard-coded to false here, unlike indexChanges, where the request body supplies
        // it.
        ChangeIndexTask task = new ChangeIndexTask(alias, change, false);
        alias.getQueue().add(task);

        ok(ctx);
    }

    /**
     * Queues one file revision for indexing on INDEX_QUEUE. The RevisionRequestModel body names
     * the depot path and revision, and the RevisionIndexTask built from it does the actual
     * indexing later.
     */
    public static void indexRevision(Context ctx) throws IOException, HSElasticException, HSRequestException {
        RevisionRequestModel model = getRevisionRequestModel(ctx);

        // Logged at info rather than debug, unlike the per-change messages, so single-revision
        // requests stay visible at default log levels.
        LOGGER.info("Adding individual revision task: " + model.getId());
        PerforceAlias alias = new PerforceAlias(INDEX_QUEUE);
        Task task = new RevisionIndexTask(alias, model);
        alias.getQueue().add(task);

        ok(ctx);
    }

    /**
     * Read-only preview: nothing is queued. ListChangesHelper.estimateTime works from the same
     * IndexRequestModel as indexChanges, so a client can estimate a request and then post the
     * identical body to changes.
     */
    public static void estimate(Context ctx) throws P4JavaException {
        IndexRequestModel model = getIndexRequestModel(ctx);

        ok(ListChangesHelper.estimateTime(model), ctx);
    }

    /**
     * Queues one UserIndexTask per Perforce user and replies with the user count. The connection
     * is tied to this request's session, so the user list reflects what that session's Perforce
     * login can see.
     */
    public static void users(Context ctx) throws P4JavaException, HSElasticException, IOException, HSUnauthorized, HSRequestException {
        // try-with-resources closes the connection even if listing users or queuing tasks throws,
        // and the reply is written before the close.
        try (CloseableConnection p4 = ConnectionSession.getConnection(ctx)) {
            GetUsersOptions opts = new GetUsersOptions();
            // A null user filter with default GetUsersOptions asks p4java for all users rather
            // than a named subset.
            List<IUserSummary> users = p4.getUsers(null, opts);

            for (IUserSummary user : users) {
                // A new alias is built on each pass, but every one targets INDEX_QUEUE, so all
                // user tasks land in the same queue in list order.
                PerforceAlias alias = new PerforceAlias(INDEX_QUEUE);

                LOGGER.debug("Adding task: " + user);
                Task task = new UserIndexTask(alias, user);
                alias.getQueue().add(task);
            }

            Map<String, Object> map = new HashMap<>();
            // The reply reports users.size(), the number of tasks queued; for example, 40 users
            // produce {"size": 40}.
            map.put("size", users.size());

            ok(map, ctx);
        }
    }

    /**
     * Snapshot of indexing progress. It returns the pool status of the foreground and background
     * indexer pools, plus one entry per QueueID holding that queue's current length.
     */
    public static void progress(Context ctx) {
        Map<String, Object> map = new HashMap<>();
        map.put("progress", ChangeIndexerPool.getInstance().getPoolStatus());
        map.put("backgroundProgress", BGIndexerPool.getInstance().getPoolStatus());

        // One key per QueueID, named by getName(). For example, an index queue holding 554 tasks
        // and an empty render queue add two keys with the values 554 and 0. A queue added to the
        // enum shows up here with no code change.
        for (QueueID q : QueueID.values()) {
            map.put(q.getName(), q.getQueue().size());
        }

        ok(map, ctx);
    }

    /**
     * Reports the tasks each pool is running right now, with the foreground pool under
     * thread-status and the background pool under background-thread-status.
     */
    public static void status(Context ctx) {
        Map<String, Object> map = new HashMap<>();
        map.put("thread-status", ChangeIndexerPool.getInstance().getRunningStatus());
        map.put("background-thread-status", BGIndexerPool.getInstance().getRunningStatus());
        ok(map, ctx);
    }

    /**
     * Same shape as status, but lists each pool's completed tasks instead of running ones.
     */
    public static void completed(Context ctx) {
        Map<String, Object> map = new HashMap<>();
        map.put("thread-status", ChangeIndexerPool.getInstance().getCompleted());
        map.put("background-thread-status", BGIndexerPool.getInstance().getCompleted());
        ok(map, ctx);
    }

    /**
     * Resets both indexer pools, foreground then background. It does not touch the queues; clear
     * empties those separately.
     */
    public static void reset(Context ctx) {
        LOGGER.info("Resetting thread pool...");

        ChangeIndexerPool.getInstance().reset();
        BGIndexerPool.getInstance().reset();
        ok(ctx);
    }

    /**
     * Empties every queue listed in QueueID, discarding tasks that have not been picked up yet.
     * Tasks a pool is already running are not affected by this loop.
     */
    public static void clear(Context ctx) throws IOException {
        LOGGER.info("Emptying queues...");

        // The loop iterates QueueID.values(), so every queue defined in the enum is cleared,
        // including any added later.
        for (QueueID q : QueueID.values()) {
            q.getQueue().clear();
        }
        ok(ctx);
    }

    /**
     * Rebuilds the full ChangeModel for one change from Perforce and writes it synchronously,
     * bypassing the task queues. Any Perforce or Elastic failure propagates out, so ok is reached
     * only after a successful write.
     */
    public static void updateChange(Context ctx) throws Exception {
        int change = getChange(ctx);

        // The connection stays open only while the model is built and indexed, and is closed
        // before the reply is sent.
        try (CloseableConnection p4 = ConnectionSession.getConnection(ctx)) {
            // PerforceIndexer is bound to this connection and change number; getChangeModel builds
            // the document that is then stored.
            PerforceIndexer indexer = new PerforceIndexer(p4, change);
            ChangeModel changeModel = indexer.getChangeModel();

            PerforceAlias alias = new PerforceAlias(INDEX_QUEUE);
            // The alias targets INDEX_QUEUE, but safeIndex is called directly rather than adding a
            // task, so this write is not ordered against tasks waiting in the queue.
            alias.safeIndex(changeModel);
        }
        ok(ctx);
    }

    /**
     * Removes the stored change through ElasticSearch.purgeChange. No Perforce connection is
     * needed because the change number alone identifies what to purge.
     */
    public static void deleteChange(Context ctx) throws HSElasticException, IOException {
        int change = getChange(ctx);

        ElasticSearch search = new ElasticSearch();
        search.purgeChange(change);
        ok(ctx);
    }

    /**
     * Applies a partial update: it fetches the current changelist, for example after its
     * description or restricted flag was edited, and sends only the fields ChangeModel.update
     * produces, instead of rebuilding the whole model as updateChange does.
     */
    public static void patchChange(Context ctx) throws P4JavaException, IOException, HSElasticException, HSUnauthorized {
        int change  = getChange(ctx);
        ElasticSearch search = new ElasticSearch();
        try (CloseableConnection p4 = ConnectionSession.getConnection(ctx)) {
            // Reads the live changelist through the request's connection, so the update reflects
            // Perforce as it is at request time.
            IChangelist changelist = p4.getChangelist(change);
            ChangeModel partial = ChangeModel.update(changelist);
            // The Elastic update runs inside the try block while the connection is still open. A
            // failure here skips ok, though the connection is still closed.
            search.updateChange(change, partial);
        }
        ok(ctx);
    }

    /**
     * Queues an asset update on INDEX_QUEUE instead of applying it directly, so it runs in queue
     * order with the other tasks on that queue. The reply only confirms the task was queued.
     */
    public static void patchAsset(Context ctx) throws IOException, HSElasticException, HSRequestException {
        AssetRequestModel model = ValidateParams.getAssetRequestModel(ctx);
        PerforceAlias alias = new PerforceAlias(INDEX_QUEUE);
        AssetTask assetTask = new AssetTask(alias, model);
        // Only the AssetTask is queued here; validating the model and building the alias do not
        // touch Elastic.
        alias.getQueue().add(assetTask);
        ok(ctx);
    }

    /**
     * Deletes asset entries synchronously. It resolves the matching file revisions from Perforce,
     * purges each one from Elastic, and then adjusts head flags across the same set.
     */
    public static void deleteAsset(Context ctx) throws HSElasticException, HSRequestException, IOException, P4JavaException, HSUnauthorized {
        AssetRequestModel model = ValidateParams.getAssetRequestModel(ctx);

        try (CloseableConnection p4 = ConnectionSession.getConnection(ctx)) {

            // P4JavaHelper resolves the request model to concrete file specs. An empty list purges
            // nothing, and bulkAdjustHead then receives an empty list.
            List<IFileSpec> assetFiles = P4JavaHelper.getAssetFile(p4, model);
            ElasticSearch search = new ElasticSearch();
            for (IFileSpec spec : assetFiles) {
                String depotFile = spec.getDepotPathString();
                // The revision is passed to purgeAsset as a string; for example, an end revision
                // of 3 becomes "3".
                String rev = String.valueOf(spec.getEndRevision());

                // Each revision is purged individually, in the order the file specs are returned.
                search.purgeAsset(depotFile, rev);
            }

            // Head adjustment runs once, after every purge, so it sees all the deletions in this
            // request. It is scoped to ASSET documents and covers only the files listed in
            // assetFiles.
            search.bulkAdjustHead(assetFiles, ASSET);
        }

        ok(ctx);
    }

    /**
     * Runs the head-field migration synchronously on the current index's alias. Because it blocks
     * until both Elastic steps finish, a large index means a long request.
     */
    public static void rebuildIndex(Context ctx) throws IOException, HSElasticException, HSUnavailableException, InterruptedException {
        // The target is the alias, not the raw index name; for example, if getIndex() returns
        // "hx", the migration runs against "alias-hx".
        String alias = "alias-" + getIndex();
        LOGGER.info("Migrating index... " + alias);
        ElasticSearch elasticSearch = new ElasticSearch();
        // First the head field is added, then populateHeadField fills it in. This is the order the
        // rebuild endpoint describes: create the field with a default, then set it where relevant.
        elasticSearch.addHeadField(alias);
        elasticSearch.populateHeadField(alias);
        ok(ctx);
    }

    /**
     * Compacts the journals of the index and render queues one after the other, in the calling
     * thread. If the first call throws, the second journal is not compacted and no reply is
     * written.
     */
    public static void jnlCompact(Context ctx) {
        QueueID.INDEX_QUEUE.getQueue().getJnl().compact();
        QueueID.RENDER_QUEUE.getQueue().getJnl().compact();
        ok(ctx);
    }

    public static void jnlRecover(Context ctx) {
        QueueID.INDEX_QUEUE.getQueue().getJnl().recover();
        QueueID.RENDER_QUEUE.getQueue().getJnl().recover();
    }
}
