package com.telsalix.search.preview;

import com.telsalix.search.indexer.DefaultQueue;

/**
 * Queue of the render requests waiting for the render service.
 * Its name is the one QueueID.RENDER_QUEUE parses and names the journal file.
 */
public class RenderQueue extends DefaultQueue {

  /**
   * Single shared instance; the private constructor makes every caller use this same queue.
   */
  private static final DefaultQueue INSTANCE = new RenderQueue();

  private RenderQueue() {
    super("RenderQueue", Integer.MAX_VALUE);
  }

  public static DefaultQueue getInstance() {
    return INSTANCE;
  }
}
