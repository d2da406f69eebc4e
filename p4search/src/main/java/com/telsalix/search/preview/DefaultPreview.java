/*
 * Abstract base for file previews that records a file spec's temporary local copy, depot path, end
 * revision, extension and content type at construction. By default it reports no render capability
 * and no ribbon, so queue() refuses every request unless a subclass overrides isRenderCapable().
 */
package com.telsalix.search.preview;

import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.search.model.ContentType;
import com.telsalix.search.model.RenderRequestModel;
import com.telsalix.search.model.RibbonModel;
import com.telsalix.search.model.service.RenderFactory;

import java.awt.image.BufferedImage;
import java.io.File;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DefaultPreview implements Preview {

  private final static Logger LOGGER = LoggerFactory.getLogger(DefaultPreview.class);
  private final File tmp;
  private final IFileSpec fileSpec;
  private final String depotFile;
  private final int rev;
  private final String ext;
  private final ContentType contentType;

  public DefaultPreview(File tmp, IFileSpec fileSpec, ContentType contentType) {
    this.tmp = tmp;

    this.fileSpec = fileSpec;
    this.depotFile = fileSpec.getDepotPathString();
    this.rev = fileSpec.getEndRevision();

    // Extension taken from the depot path, e.g. "//depot/audio/take.wav" gives "wav".
    this.ext = FilenameUtils.getExtension(depotFile);

    this.contentType = contentType;
  }

  public boolean isRenderCapable() {
    return false;
  }

  public BufferedImage getRibbon() {
    return null;
  }
  
  public RibbonModel getRibbonModel() {
    return null;
  }

  public File getTmp() {
    return tmp;
  }

  public IFileSpec getFile() {
    return fileSpec;
  }

  public String getDepotFile() {
    return depotFile;
  }

  public int getRev() {
    return rev;
  }

  public String getExt() {
    return ext;
  }

  public ContentType getContentType() {
    return contentType;
  }

  /**
   * Wraps the depot path, revision and caller's PreviewModel in a RenderRequestModel for a new
   * RenderFactory; returns the factory's result, or false when rendering is unsupported or any
   * exception is thrown, which is logged rather than rethrown.
   */
  protected boolean queue(PreviewModel model) {
    if (!isRenderCapable()) {
      LOGGER.info("Render service not compatible.");
      return false;
    }

    try {

      RenderFactory renderFactory = new RenderFactory();

      RenderRequestModel renderRequestModel = new RenderRequestModel(getDepotFile(), getRev(), model);
      LOGGER.info("RenderRequestModel: \n"+renderRequestModel);
      return renderFactory.render(renderRequestModel);

    } catch (Exception e) {
      LOGGER.warn("Render not queued: " + e.getLocalizedMessage(), e);
      return false;
    }
  }

  protected String getFileName(IFileSpec fileSpec) {
    String depotPath = fileSpec.getDepotPathString();
    // Text after the last slash; a path with no slash is returned whole because lastIndexOf gives
    // -1.
    return depotPath.substring(depotPath.lastIndexOf("/") + 1);
  }


}
