package com.telsalix.search.preview;

import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.search.model.ContentType;
import com.telsalix.search.model.RenderRequestModel;
import com.telsalix.search.model.service.RenderFactory;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Defines a common contract for {@link Preview} objects.
 */
abstract public class DefaultPreview implements Preview {

  private static final Logger LOGGER = LoggerFactory.getLogger(DefaultPreview.class);
  private final File tmp;
  private final IFileSpec fileSpec;
  private final String depotFile;
  private final int rev;
  private final String ext;
  private final ContentType contentType;

  /**
   * Defaults to <tt>false</tt>.
   * Implementor should check if render capable and override this method if
   * applicable for the type of file.
   *
   * @return boolean
   */
  @Override
  public boolean isRenderCapable() {
    return false;
  }

  /**
   * @param tmp local tmp file
   * @param fileSpec Perforce IFileSpec
   * @param contentType Perforce ContentType
   */
  public DefaultPreview(File tmp, IFileSpec fileSpec, ContentType contentType) {
    this.tmp = tmp;
    this.fileSpec = fileSpec;
    this.depotFile = fileSpec.getDepotPathString();
    this.rev = fileSpec.getEndRevision();
    this.ext = FilenameUtils.getExtension(depotFile);
    this.contentType = contentType;
  }

  /**
   * @return tmp (local tmp file)
   */
  public File getTmp() {
    return tmp;
  }

  /**
   * @return fileSpec (Perforce IFileSpec)
   */
  public IFileSpec getFile() {
    return fileSpec;
  }

  /**
   * @return depotFile (Perforce depot file string)
   */
  public String getDepotFile() {
    return depotFile;
  }

  /**
   * @return rev (Perforce file revision)
   */
  public int getRev() {
    return rev;
  }

  /**
   * @return ext (file extension)
   */
  public String getExt() {
    return ext;
  }

  /**
   * @return contentType (Perforce content type)
   */
  public ContentType getContentType() {
    return contentType;
  }

  /**
   * Queue the rendering service.
   *
   * @param textures list of IFileSpec
   * @return boolean true on success
   */
  protected boolean queue(List<IFileSpec> textures) {
    if (!isRenderCapable()) {
      LOGGER.info("Render service not compatible.");
      return false;
    }

    try {
      RenderFactory renderFactory = new RenderFactory();
      RenderRequestModel renderRequestModel = new RenderRequestModel(getDepotFile(), getRev(), textures);
      LOGGER.info("RenderRequestModel: \n" + renderRequestModel);
      return renderFactory.render(renderRequestModel);
    } catch (Exception e) {
      LOGGER.warn("Render not queued: " + e.getLocalizedMessage(), e);
      return false;
    }
  }

  /**
   * @param fileSpec depot file
   * @return file name as <tt>String</tt>
   */
  protected String getFileName(IFileSpec fileSpec) {
    String depotPath = fileSpec.getDepotPathString();
    return depotPath.substring(depotPath.lastIndexOf("/") + 1);
  }

}
