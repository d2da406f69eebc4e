/*
 * Hands render requests to an in-process queue instead of calling a remote service. render wraps
 * the request in a RenderTask, adds it to the render queue and returns true once it is queued. It
 * returns false if building or queueing throws. isUp reports RenderController.hasWorkers().
 */
package com.telsalix.search.model.service.local;

import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.controller.RenderController;
import com.telsalix.search.indexer.QueueID;
import com.telsalix.search.model.RenderRequestModel;
import com.telsalix.search.model.service.IRenderModel;
import com.telsalix.search.preview.RenderTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalRenderService implements IRenderModel {
    private static final Logger LOGGER = LoggerFactory.getLogger(LocalRenderService.class);
    private final String host = ServiceConfiguration.getRenderHost();

    @Override
    public String getName() {
        return "Local - Rendering service";
    }

    @Override
    public boolean render(RenderRequestModel renderRequestModel) {
        try {
            RenderTask task = new RenderTask(renderRequestModel);
            // True only means the add succeeded, since this call does not wait for any rendering.
            QueueID.RENDER_QUEUE.getQueue().add(task);
            LOGGER.info("LocalRenderService queue: " + renderRequestModel.getId());
            return true;
        } catch (Exception e) {
            LOGGER.warn(e.getLocalizedMessage());
            return false;
        }
    }

    @Override
    public boolean isUp() {
        return RenderController.hasWorkers();
    }

    @Override
    public String getHost() {
        // The configured host only feeds getHost, and render never contacts it.
        return host.endsWith("/") ? host : host + "/";
    }

    @Override
    public String getLang() {
        return null;
    }

    @Override
    public String getKey() {
        return null;
    }
}
