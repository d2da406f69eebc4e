/*
 * Receives an obliterate notification through POST api/{ver}/obliterate and removes the
 * obliterated files from the Elasticsearch index. The request model's client working directory and
 * quoted arguments become file specs. A connection is then opened for the requester, the named
 * client is bound as current, and the specs are converted with getSpecsForWindows. The server is
 * asked for every revision of those depot files, and only valid specs are kept. purgeAll then
 * bulk-purges asset, content and revision documents for them and adjusts the head documents.
 */
package com.telsalix.search.controller;

import com.telsalix.p4java.client.IClient;
import com.telsalix.p4java.core.file.FileSpecBuilder;
import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.p4java.option.server.GetDepotFilesOptions;
import com.telsalix.search.elastic.ElasticSearch;
import com.telsalix.search.exception.HSElasticException;
import com.telsalix.search.exception.HSUnauthorized;
import com.telsalix.search.model.ModelType;
import com.telsalix.search.model.PurgeRequestModel;
import com.telsalix.search.model.ReturnModel;
import com.telsalix.search.model.ValidateParams;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.ConnectionSession;
import com.telsalix.search.perforce.connection.P4JavaHelper;
import com.telsalix.search.security.Role;

import io.javalin.http.Context;
import io.javalin.openapi.HttpMethod;
import io.javalin.openapi.OpenApi;
import io.javalin.openapi.OpenApiContent;
import io.javalin.openapi.OpenApiRequestBody;
import io.javalin.openapi.OpenApiResponse;
import io.javalin.openapi.OpenApiSecurity;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static io.javalin.apibuilder.ApiBuilder.path;
import static io.javalin.apibuilder.ApiBuilder.post;

/**
 * Controller that defines API endpoint to receive an obliterate notification from a hook
 */
public class ObliterateController extends AbstractController {
  private static final Logger LOGGER = LoggerFactory.getLogger(ObliterateController.class);

  @OpenApi(
          summary = "Remove files and their history permanently from Elasticsearch",
          description = "Executes only when the p4 obliterate command is invoked by the server-side extension.<br/>" +
                  "The user must be a super or admin user to obliterate one or more files.<br/>" +
                  "This API endpoint supports X-Auth-Token and bearer authentication.",
          operationId = "obliterate",
          path = "/obliterate",
          security = {@OpenApiSecurity(name = "ApiKeyAuth"), @OpenApiSecurity(name = "BearerAuth")},
          versions = {"v1", "v1.1", "v1.2", "v1.3", "v1.4"},
          methods = HttpMethod.POST,
          requestBody = @OpenApiRequestBody(
                  description = "PurgeRequestModel",
                  content = @OpenApiContent(from = PurgeRequestModel.class)),
          tags = "Obliterate",
          responses = {
                  @OpenApiResponse(status = "200", content = @OpenApiContent(from = ReturnModel.class)),
                  @OpenApiResponse(status = "401", content = @OpenApiContent(from = ReturnModel.class))
          }
  )
  public static void routes() {
    LOGGER.info("Loading ObliterateController.");
    // The path has no sub-route, so the POST is bound directly to api/{ver}/obliterate.
    path("api/{ver}/obliterate", () -> post(ObliterateController::obliterate, Role.ADMIN_PLUS()));
  }

  /**
   * Post-processing hook called after a file has been obliterated
   *
   * @throws IOException if an IO error occurs while parsing message
   */
  public static void obliterate(Context ctx) throws IOException, HSElasticException, P4JavaException, HSUnauthorized {
    PurgeRequestModel model = ValidateParams.getPurgeRequestModel(ctx);
    // The entire purge request is logged at info level before any work begins.
    LOGGER.info(model.toJson());
    List<IFileSpec> fileSpecs = P4JavaHelper.getDepotFileSpecs(model.getClientcwd(), model.getArgsQuoted());
    // The connection is closed by try-with-resources once purging finishes. It stays open during
    // the Elasticsearch calls, and an exception anywhere here skips the ok response.
    try (CloseableConnection p4 = ConnectionSession.getConnection(ctx)) {
      IClient client = p4.getClient(model.getClient());
      // Making the named client current means the spec conversion and depot query that follow run
      // in that workspace's context.
      p4.setCurrentClient(client);
      List<IFileSpec> depotFileSpecs = P4JavaHelper.getSpecsForWindows(client, fileSpecs);
      //get all those files, specifically asking for all revisions of each file
      GetDepotFilesOptions opts = new GetDepotFilesOptions();
      // All revisions are requested so that every revision of each obliterated file is handed to
      // the purge, not just the head.
      opts.setAllRevs(true);
      List<IFileSpec> purgeFiles = p4.getDepotFiles(depotFileSpecs, opts);
      // getValidFileSpecs keeps only specs with a valid status, dropping the error or info entries
      // the server returns for paths that match nothing.
      purgeFiles = FileSpecBuilder.getValidFileSpecs(purgeFiles);
      ObliterateController.purgeAll(purgeFiles);
    }
    ReturnModel.ok(ctx);
  }

    private static void purgeAll(List<IFileSpec> purgeList) throws IOException, HSElasticException {
        // A new ElasticSearch instance is created for each purge.
        ElasticSearch elasticSearch = new ElasticSearch();
        // The purge runs first, and the head adjustment then works on the same list of files and
        // the same three model types.
        elasticSearch.bulkPurgeAll(purgeList, ModelType.ASSET, ModelType.CONTENT, ModelType.REVISION);
        elasticSearch.bulkAdjustHead(purgeList, ModelType.ASSET, ModelType.CONTENT, ModelType.REVISION);
    }
}
