package com.telsalix.search.preview;

import com.telsalix.p4java.core.file.IFileSpec;

import java.util.List;

/**
 * A model file that the render service may turn into a thumbnail, with the files it needs.
 */
public interface PreviewModel {

  /**
   * Indicates the render service can handle the model.
   *
   * @return boolean
   */
  boolean isRenderCapable();

  /**
   * Depot revisions of the textures (and other child files) the model uses.
   */
  List<IFileSpec> getTextures();

  /**
   * Texture names as the model file refers to them.
   */
  List<String> getBaseTextures();

}
