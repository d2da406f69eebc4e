/*
 * Contract for image detection services: a tagging call that reads an image stream and returns
 * `TagModel` results, plus a confidence threshold and a result count setting.
 */
package com.telsalix.search.model.service;

import com.telsalix.search.exception.HSException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import kong.unirest.UnirestException;

public interface IDetectModel extends IServiceModel {

  List<TagModel> fetch(InputStream image) throws UnirestException, HSException, IOException, InterruptedException, ExecutionException, TimeoutException;

  float getThreshold();

  int getBest();
}
