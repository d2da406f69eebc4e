package com.telsalix.search.model.service;

import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSRequestException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Interface for optical character recognition services: each word found becomes a tag.
 */
public interface IOcrModel extends IServiceModel {

  /**
   * Callers must handle InterruptedException as well as the service exceptions, e.g. by restoring
   * the thread's interrupt flag.
   */
  List<TagModel> fetch(InputStream image) throws IOException, InterruptedException, HSRequestException, HSException;

  float getThreshold();

  int getBest();
}
