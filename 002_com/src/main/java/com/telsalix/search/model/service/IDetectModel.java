package com.telsalix.search.model.service;

import com.telsalix.search.exception.HSException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import kong.unirest.UnirestException;

/**
 * Handles the image detection for the system. One implementation in use at a time.
 */
public interface IDetectModel extends IServiceModel {

    /**
     * Run model on current endpoint
     * @param image binary image data to detect
     */
    List<TagModel> fetch(InputStream image) throws UnirestException, HSException, IOException, InterruptedException;

    float getThreshold();

    /**
     * @return Maximum number of best items to include, if applicable
     */
    int getBest();
}
