/*
 * Preview for digital assets that hands the local temporary file to a format-specific
 * DigitalModel. Render capability is reported only for files whose extension matches the Blender
 * type, ignoring case. Rendering first offers the job to queue, and when queue accepts it the
 * method returns null, so the caller gets no image yet. Otherwise the model chosen from the
 * content type renders the file synchronously.
 */
package com.telsalix.search.preview.digital;

import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.search.model.ContentType;
import com.telsalix.search.preview.DefaultPreview;
import com.telsalix.search.types.DigitalTypes;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DigitalPreview extends DefaultPreview {

  private static final Logger LOGGER = LoggerFactory.getLogger(DigitalPreview.class);

  /**
   * @param tmp local tmp file
   * @param fileSpec Perforce IFileSpec
   * @param contentType Perforce ContentType
   */
  public DigitalPreview(File tmp, IFileSpec fileSpec, ContentType contentType) {
    super(tmp, fileSpec, contentType);
  }

  @Override
  public boolean isRenderCapable() {
    return DigitalTypes._BLEND.getExt().equalsIgnoreCase(getExt());
  }

  /**
   * Render the digital asset thumbnail.
   *
   * @return BufferedImage
   * @throws Exception
   */
  @Override
  public BufferedImage render() throws Exception {
    if (queue(new ArrayList<>())) {
      LOGGER.info("Thumbnail rendering queued for: " + getFile());
      return null;
    }

    DigitalTypes type = DigitalTypes.parse(getContentType());
    DigitalModel model = type.getModel();

    return model.render(getTmp());
  }

}
