package com.telsalix.search.preview;

import com.telsalix.search.model.PixelModel;
import com.telsalix.search.model.RibbonModel;

import java.awt.image.BufferedImage;

/**
 * A source file the render service may turn into a thumbnail, with optional pixel data and a
 * sprite ribbon.
 */
public interface Preview {

  /**
   * Indicates the render service can handle the file with a thumbnail preview.
   *
   * @return boolean
   */
  boolean isRenderCapable();

  /**
   * Builds the thumbnail image; it may throw any exception, so callers must handle decode and
   * render failures.
   */
  BufferedImage render() throws Exception;

  /**
   * Pixel data of the source (size, frames, duration), or null if unknown.
   */
  PixelModel getPixelData();

  /**
   * Sprite ribbon of the source (e.g. video frames), or null if none.
   */
  BufferedImage getRibbon();

  /**
   * Layout of the sprites in {@link #getRibbon()}, or null if none.
   */
  RibbonModel getRibbonModel();

}
