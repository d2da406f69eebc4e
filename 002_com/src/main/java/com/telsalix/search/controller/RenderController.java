/*
 * Serves admin views of a render task queue and a polling interface for external render workers.
 * It also keeps an in-memory map from each worker's IP to the time it was last heard from. A
 * worker's register or poll call stores its IP with the current time. A poll also removes the next
 * queued render task from the queue journal and returns its request model. A single-thread
 * scheduler started in routes() purges workers not seen within five minutes, so hasWorkers
 * reflects recent contact only. Admin routes list the workers, list the queue, or clear it.
 */
package com.telsalix.search.controller;

import com.telsalix.search.Task;
import com.telsalix.search.indexer.DefaultQueue;
import com.telsalix.search.indexer.QueueID;
import com.telsalix.search.model.RenderRequestModel;
import com.telsalix.search.model.ReturnModel;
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

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RenderController {

    private static final Logger LOGGER = LoggerFactory.getLogger(RenderController.class);
    /**
     * 1000 * 60 * 5 = 300,000 ms; purgeWorkers drops any worker whose last contact is at or before
     * now minus this value.
     */
    private static final long TIME_LIMIT = 1000 * 60 * 5; // 5 mins
    /**
     * Request threads write this map while the scheduler thread removes from it, hence the
     * concurrent map. It is keyed by IP, so two workers behind one address share a single entry.
     */
    private static Map<String,Long> workers = new ConcurrentHashMap<>();

    @OpenApis({
        @OpenApi(
            summary = "Get Helix Search render queue list",
            description = "Get a list of all render tasks in the Helix Search render queue.",
            operationId = "listQueue",
            path = "/render/queue",
            security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
            versions = {"v1.3", "v1.4"},
            methods = HttpMethod.GET,
            tags = "RenderQueue",
            responses = {
                @OpenApiResponse(status = "200", content = @OpenApiContent(from = ReturnModel.class))
            }
        ),
        @OpenApi(
            summary = "Delete tasks from the Helix Search render queue",
            description = "Deletes all tasks from the Helix Search render queue.",
            operationId = "deleteQueue",
            path = "/render/queue",
            security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
            versions = {"v1.3", "v1.4"},
            methods = HttpMethod.DELETE,
            tags = "RenderQueue",
            responses = {
                @OpenApiResponse(status = "200", content = @OpenApiContent(from = ReturnModel.class))
            }
        ),
        @io.javalin.openapi.OpenApi(
            summary = "Poll tasks from the Helix Search render queue",
            description = "Polls task from the Helix Search render queue.",
            operationId = "pollQueue",
            path = "/render/queue/poll",
            security = {@OpenApiSecurity(name = "ApiKeyAuth")},
            versions = {"v1.3", "v1.4"},
            methods = HttpMethod.GET,
            tags = "RenderQueue",
            responses = {
                @OpenApiResponse(status = "200", content = @OpenApiContent(from = ReturnModel.class))
            }
        ),
        @io.javalin.openapi.OpenApi(
            summary = "List all registered workers",
            description = "List all registered workers.",
            operationId = "workerList",
            path = "/render/worker",
            security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
            versions = {"v1.3", "v1.4"},
            methods = HttpMethod.GET,
            tags = "RenderQueue",
            responses = {
                @OpenApiResponse(status = "200", content = @OpenApiContent(from = ReturnModel.class))
            }
        ),
        @io.javalin.openapi.OpenApi(
            summary = "Helix Search worker registration",
            description = "Used by the Helix Render worker to register with Helix Search.",
            operationId = "workerRegister",
            path = "/render/worker/register",
            security = {@OpenApiSecurity(name = "ApiKeyAuth")},
            versions = {"v1.3", "v1.4"},
            methods = HttpMethod.GET,
            tags = "RenderQueue",
            responses = {
                @OpenApiResponse(status = "200", content = @OpenApiContent(from = ReturnModel.class))
            }
        )
    })

    public static void routes() {
        LOGGER.info("Loading RenderController.");
        Runnable checkWorkers = RenderController::purgeWorkers;
        // Each call to routes() starts another scheduler thread, so routes() is expected to run
        // once.
        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
        // The first purge runs immediately, and each later run starts five minutes after the
        // previous one finishes. Because the period equals TIME_LIMIT, a worker can stay listed
        // for nearly ten minutes. For example, a worker last seen at minute 0 survives a purge at
        // minute 4.9 and is removed at about minute 9.9.
        scheduler.scheduleWithFixedDelay(checkWorkers, 0, 5, TimeUnit.MINUTES);

        // Unlike the search routes, {ver} here matches any version segment.
        ApiBuilder.path("api/{ver}/render", () -> {
            ApiBuilder.path("worker", () -> {
                // Listing workers and reading or clearing the queue need Role.ADMIN_PLUS(), while
                // register and poll accept Role.X_AUTH for use by the workers themselves.
                ApiBuilder.get(RenderController::getWorkers, Role.ADMIN_PLUS());
                ApiBuilder.get("register", RenderController::register, Role.X_AUTH);
            });
            ApiBuilder.path("queue", () -> {
                ApiBuilder.get(RenderController::getQueue, Role.ADMIN_PLUS());
                ApiBuilder.delete(RenderController::clearQueue, Role.ADMIN_PLUS());
                ApiBuilder.get("poll", RenderController::poll, Role.X_AUTH);
            });
        });
    }

    public static void getWorkers(Context ctx) {
        ReturnModel.ok(workers, ctx);
    }

    /**
     * Get a list of all render tasks in the Render Queue
     *
     * @param ctx the router context object
     */
    public static void getQueue(Context ctx) {
        DefaultQueue queue = QueueID.RENDER_QUEUE.getQueue();
        List<Task> list = queue.list();
        ReturnModel.ok(list, ctx);
    }

    /**
     * Clear all tasks from the Render Queue
     *
     * @param ctx the router context object
     */
    public static void clearQueue(Context ctx) throws IOException {
        DefaultQueue queue = QueueID.RENDER_QUEUE.getQueue();
        queue.clear();
        ReturnModel.ok(ctx);
    }

    /**
     * Allow for external workers to poll tasks from the Render Queue
     *
     * @param ctx       the router context object
     */
    public synchronized static void poll(Context ctx) {
        // Polling refreshes the caller's timestamp, so a worker that keeps polling stays listed
        // without calling register again.
        registerWorker(ctx);
        DefaultQueue queue = QueueID.RENDER_QUEUE.getQueue();

        // When the queue is empty the worker gets a plain OK with no task, so an empty response
        // means nothing to do.
        if (!queue.hasTasks()) {
            ReturnModel.ok(ctx);
            return;
        }

        Task task = queue.poll();
        // The null check covers the queue emptying between hasTasks() and poll(); synchronized
        // only orders poll calls among themselves, not other queue users.
        if (task == null) {
            ReturnModel.ok(ctx);
            return;
        }

        // Only Render Tasks are currently supported
        if (task instanceof RenderTask) {
            RenderRequestModel model = ((RenderTask) task).getModel();
            try {
                LOGGER.info("Polling Render task: " + task.getID());
                // The task is removed from the queue's journal once handed out. If that removal
                // throws, the error is logged and the model is still returned to the worker.
                QueueID.RENDER_QUEUE.getQueue().getJnl().remove(task);
            } catch (IOException e) {
                LOGGER.error("Failed to remove render task: " + task.getID(), e);
            }
            ReturnModel.ok(model, ctx);
        } else {
            // A task that is not a RenderTask has already been taken off the queue here and is not
            // put back; the worker receives an error response instead.
            ReturnModel.error("Not a RenderTask.",ctx);
        }
    }

    public static void register(Context ctx){
        registerWorker(ctx);
        ReturnModel.ok(ctx);
    }

    private static void registerWorker(Context ctx){
        String ip = ctx.ip();
        long now = System.currentTimeMillis();
        // put overwrites any earlier timestamp for the same IP, so each worker only ever has its
        // latest contact time.
        workers.put(ip,now);
        LOGGER.debug("Register worker: " + ip);
    }

    public static boolean hasWorkers(){
        // The answer depends on the five-minute purge cycle, so a worker that stopped calling can
        // still count here until the next purge removes it.
        return !workers.isEmpty();
    }

    private static void purgeWorkers(){
        LOGGER.info("Purging old workers...");
        long old = System.currentTimeMillis() - TIME_LIMIT;
        // The <= comparison means a worker whose last contact is exactly TIME_LIMIT old is
        // removed.
        workers.entrySet().removeIf(e -> e.getValue() <= old);
    }
}
