package com.telsalix.search.preview;

import com.telsalix.search.DefaultTask;
import com.telsalix.search.Task;
import com.telsalix.search.indexer.IndexStats;
import com.telsalix.search.model.RenderRequestModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task wrapping a render request.
 */

public class RenderTask extends DefaultTask implements Task {

  private static final Logger LOGGER = LoggerFactory.getLogger(RenderTask.class);

  // Render request model
  private final RenderRequestModel model;

  /**
   * Creates a task named after the request id.
   */
  public RenderTask(RenderRequestModel model) {

    // The name is "m:" plus the request id, e.g. id 42 gives "m:42". The model must be non-null
    // because getId runs before the field is set.
    super("m:" + model.getId());

    this.model = model;
  }

  public IndexStats call() throws Exception {

    return null;
  }

  public RenderRequestModel getModel() {
    return model;
  }
}
