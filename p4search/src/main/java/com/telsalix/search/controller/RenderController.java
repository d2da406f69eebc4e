/*
 * Hands render tasks from a shared queue to remote render workers and keeps track of which workers
 * have been seen recently. Workers call register or poll. Both check the worker's reported version
 * against this service's build version and then stamp the caller's IP with the current time. A
 * background task started from routes drops IPs that have not been seen within the time limit, and
 * hasWorkers reports whether any remain. Admin routes list the workers, list the queued tasks or
 * clear the queue.
 */
package com.telsalix.search.controller;

import com.telsalix.search.Task;
import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.indexer.DefaultQueue;
import com.telsalix.search.indexer.QueueID;
import com.telsalix.search.model.RenderRequestModel;
import com.telsalix.search.model.ReturnModel;
import com.telsalix.search.model.ValidateParams;
import com.telsalix.search.preview.RenderTask;
import com.telsalix.search.security.Role;

import io.javalin.apibuilder.ApiBuilder;
import io.javalin.http.Context;
import io.javalin.openapi.HttpMethod;
import io.javalin.openapi.OpenApi;
import io.javalin.openapi.OpenApiContent;
import io.javalin.openapi.OpenApiResponse;
import io.javalin.openapi.OpenApiSecurity;
import io.javalin.openapi.OpenApis;
import io.javalin.security.RouteRole;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All state is static, so one worker map and one render queue are shared by every request thread.
 */
public class RenderController {

    private static final Logger LOGGER = LoggerFactory.getLogger(RenderController.class);

    // Workers not seen within this time are purged.
    private static final long TIME_LIMIT = 60000 * 11; // 11 minutes

    /**
     * Maps a caller's IP address to the time it was last seen, in epoch milliseconds; it is a
     * ConcurrentHashMap because request threads write to it while the scheduler thread purges it.
     */
    private static Map<String, Long> workers = new ConcurrentHashMap<>();

    @OpenApis({
            @OpenApi(
                    summary = "Get P4 Search render queue list",
                    description = "Get a list of all render tasks in the P4 Search render queue.",
                    operationId = "listQueue",
                    path = "/render/queue",
                    security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                    versions = {"v1.3", "v1.4"},
                    methods = HttpMethod.GET,
                    tags = {"RenderQueue"},
                    responses = {
                            @OpenApiResponse(
                                    status = "200",
                                    content = @OpenApiContent(from = ReturnModel.class)
                            )
                    }
            ),
            @OpenApi(
                    summary = "Delete tasks from the P4 Search render queue",
                    description = "Deletes all tasks from the P4 Search render queue.",
                    operationId = "deleteQueue",
                    path = "/render/queue",
                    security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                    versions = {"v1.3", "v1.4"},
                    methods = HttpMethod.DELETE,
                    tags = {"RenderQueue"},
                    responses = {
                            @OpenApiResponse(
                                    status = "200",
                                    content = @OpenApiContent(from = ReturnModel.class)
                            )
                    }
            ),
            @OpenApi(
                    summary = "Poll tasks from the P4 Search render queue",
                    description = "Polls task from the P4 Search render queue.",
                    operationId = "pollQueue",
                    path = "/render/queue/poll",
                    security = {@OpenApiSecurity(name = "ApiKeyAuth")},
                    versions = {"v1.3", "v1.4"},
                    methods = HttpMethod.GET,
                    tags = {"RenderQueue"},
                    responses = {
                            @OpenApiResponse(
                                    status = "200",
                                    content = @OpenApiContent(from = ReturnModel.class)
                            ),
                            @OpenApiResponse(
                                    status = "204",
                                    content = @OpenApiContent(from = ReturnModel.class)
                            )
                    }
            ),
            @OpenApi(
                    summary = "List all registered workers",
                    description = "List all registered workers.",
                    operationId = "workerList",
                    path = "/render/worker",
                    security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                    versions = {"v1.3", "v1.4"},
                    methods = HttpMethod.GET,
                    tags = {"RenderQueue"},
                    responses = {
                            @OpenApiResponse(
                                    status = "200",
                                    content = @OpenApiContent(from = ReturnModel.class)
                            )
                    }
            ),
            @OpenApi(
                    summary = "P4 Search worker registration",
                    description = "Used by the P4 Render worker to register with P4 Search.",
                    operationId = "workerRegister",
                    path = "/render/worker/register",
                    security = {@OpenApiSecurity(name = "ApiKeyAuth")},
                    versions = {"v1.3", "v1.4"},
                    methods = HttpMethod.GET,
                    tags = {"RenderQueue"},
                    responses = {
                            @OpenApiResponse(
                                    status = "200",
                                    content = @OpenApiContent(from = ReturnModel.class)
                            )
                    }
            )
    })
    public static void routes() {
        LOGGER.info("Loading RenderController.");

        Runnable checkWorkers = RenderController::purgeWorkers;
        // Each call to routes starts another single-thread scheduler; the purge runs at once and
        // then five minutes after each run finishes.
        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
        scheduler.scheduleWithFixedDelay(checkWorkers, 0, 5, TimeUnit.MINUTES);

        // {ver} accepts any segment; the worker's version is checked through
        // ValidateParams.getRenderVersion, not through this path value.
        ApiBuilder.path("api/{ver}/render", () -> {
            ApiBuilder.path("worker", () -> {
                // Listing workers and managing the queue need admin roles, while register and poll
                // accept only the X_AUTH role.
                ApiBuilder.get(RenderController::getWorkers, Role.ADMIN_PLUS());
                ApiBuilder.get("register", RenderController::register, new RouteRole[]{Role.X_AUTH});
            });
            ApiBuilder.path("queue", () -> {
                ApiBuilder.get(RenderController::getQueue, Role.ADMIN_PLUS());
                ApiBuilder.delete(RenderController::clearQueue, Role.ADMIN_PLUS());
                ApiBuilder.get("poll", RenderController::poll, new RouteRole[]{Role.X_AUTH});
            });
        });
    }

    public static void getWorkers(final Context ctx) {
        // The map is returned directly, so the response pairs each worker IP with its last-seen
        // time in milliseconds.
        ReturnModel.ok(workers, ctx);
    }

    /**
     * Get P4 Render tasks from the queue.
     * GET /api/v1.3/render/queue
     *
     * @param ctx HTTP context
     */
    public static void getQueue(final Context ctx) {
        DefaultQueue queue = QueueID.RENDER_QUEUE.getQueue();
        // Listing reads the queue without taking tasks off it.
        List<Task> list = queue.list();
        ReturnModel.ok(list, ctx);
    }

    /**
     * Clear the P4 Render task queue.
     * DELETE /api/v1.3/render/queue
     *
     * @param ctx HTTP context
     */
    public static void clearQueue(final Context ctx) throws IOException {
        DefaultQueue queue = QueueID.RENDER_QUEUE.getQueue();
        // A failure while clearing surfaces as IOException, which propagates out of the handler.
        queue.clear();
        ReturnModel.ok(ctx);
    }

    /**
     * P4 Render worker - poll for a render task.
     * GET /api/v1.3/render/queue/poll
     *
     * @param ctx HTTP context
     */
    public static synchronized void poll(final Context ctx) throws HSRequestException {
        // Reject the request if the version of P4 Render does not match P4 Search.
        checkVersion(ctx);

        // Register the worker as up and available.
        registerWorker(ctx);

        // Poll for a render task.
        DefaultQueue queue = QueueID.RENDER_QUEUE.getQueue();
        // Registration happens before this check, so a worker polling an empty queue is still
        // recorded as alive. Because poll is synchronized, two polling workers cannot both pass
        // hasTasks and then race for the last task; the null check below still covers a queue that
        // empties by another route.
        if (!queue.hasTasks()) {
            ReturnModel.noContent(ctx);
            return;
        }

        Task task = queue.poll();
        if (task == null) {
            ReturnModel.noContent(ctx);
            return;
        }

        if (task instanceof RenderTask renderTask) {
            // Pull the model from the task.
            RenderRequestModel model = renderTask.getModel();

            // Remove the task from the journal.
            try {
                LOGGER.info("Polling Render task: " + renderTask.getID());
                // The task is also removed from the queue's journal; if that fails, the error is
                // only logged and the model is still sent to the worker.
                QueueID.RENDER_QUEUE.getQueue().getJnl().remove(task);
            } catch (IOException e) {
                LOGGER.error("Failed to remove render task: " + renderTask.getID(), e);
            }

            ReturnModel.ok(model, ctx);
        } else {
            // Any other Task type gets an error response, and it has already been taken off the
            // queue by poll above.
            ReturnModel.error("Not a RenderTask.", ctx);
        }
    }

    /**
     * Register a P4 Render worker.
     * GET /api/v1.3/render/worker/register
     *
     * @param ctx HTTP context
     */
    public static void register(final Context ctx) throws HSRequestException {
        // Reject the request if the version of P4 Render does not match P4 Search.
        checkVersion(ctx);

        registerWorker(ctx);
        ReturnModel.ok(ctx);
    }

    private static void checkVersion(final Context ctx) throws HSRequestException {
        String renderStr = ValidateParams.getRenderVersion(ctx);
        // The mismatch exception names both versions; since checkVersion runs before
        // registerWorker, a worker with a mismatched version is neither recorded nor given a task.
        if (!ValidateParams.matchBuildVersion(renderStr)) {
            throw new HSRequestException("P4Search version: " + ServiceConfiguration.getBuildVersion()
                    + ", does not match P4Render version: " + renderStr);
        }
    }

    private static void registerWorker(final Context ctx) {
        String ip = ctx.ip();
        long now = System.currentTimeMillis();
        // Entries are keyed by IP, so several workers behind one address count as one entry, and a
        // repeat call only refreshes the timestamp.
        workers.put(ip, now);
        LOGGER.debug("Register worker: " + ip);
    }

    public static boolean hasWorkers() {
        // True while at least one worker has registered or polled and has not yet been purged.
        return !workers.isEmpty();
    }

    private static void purgeWorkers() {
        LOGGER.info("Purging old workers...");
        // An entry is removed once it is at least 11 minutes old, or 660000 ms. For a worker last
        // seen at time 0, the purge at 10 minutes computes old = 600000 - 660000 = -60000 and
        // keeps it, and the purge at 15 minutes computes old = 900000 - 660000 = 240000 and drops
        // it. A silent worker therefore lingers for roughly 11 to 16 minutes.
        long old = System.currentTimeMillis() - TIME_LIMIT;
        workers.entrySet().removeIf(e -> e.getValue() <= old);
    }
}
