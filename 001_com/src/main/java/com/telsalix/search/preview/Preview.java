package com.telsalix.search.preview;

import java.awt.image.BufferedImage;

public interface Preview {

  /**
   * Indicates the render service can handle the file with a thumbnail preview.
   *
   * @return boolean
   */
  boolean isRenderCapable();

  BufferedImage render() throws Exception;

}
