/*
 * Holds the extracted text of a file revision together with its change, date, user, size and type
 * values. The copying constructor takes all of these from an AssetModel after that asset has
 * parsed its file, reading the file spec and text through the asset's underscore accessors.
 */
package com.telsalix.search.model;

public class ContentModel extends DefaultFileModel implements IDataModel {

  private long change;
  private long date;
  private String user;
  private long fileSize;
  private String fileType;
  private String contentType;

  private String content;

  public ContentModel() {
    // Define the ModelType for this class.
    super(ModelType.CONTENT);
  }

  public ContentModel(final AssetModel assetModel) throws Exception {
    super(assetModel._getFile(), ModelType.CONTENT);

    // The content may be null when the asset skipped or failed parsing; setContent allows it to be
    // replaced afterwards.
    this.content = assetModel._getContent();

    this.change = assetModel.getChange();
    this.date = assetModel.getDate();
    this.user = assetModel.getUser();

    this.fileSize = assetModel.getFileSize();
    this.fileType = assetModel.getFileType();
    this.contentType = assetModel.getContentType();
  }

  public long getChange() {
    return change;
  }

  public long getDate() {
    return date;
  }

  public String getUser() {
    return user;
  }

  public long getFileSize() {
    return fileSize;
  }

  public String getFileType() {
    return fileType;
  }

  public String getContentType() {
    return contentType;
  }

  public String getContent() {
    return content;
  }

  public void setContent(final String content) {
    this.content = content;
  }
}
