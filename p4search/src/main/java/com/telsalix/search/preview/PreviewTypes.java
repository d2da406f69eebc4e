/*
 * Maps the two preview output formats to a file extension, a BufferedImage pixel type and an HTTP
 * content type; webp uses ARGB with alpha, jpg opaque RGB.
 */
package com.telsalix.search.preview;

import io.javalin.http.ContentType;

import java.awt.image.BufferedImage;

public enum PreviewTypes {

  _WEBP("webp", BufferedImage.TYPE_INT_ARGB), _JPG("jpg", BufferedImage.TYPE_INT_RGB);

  private String ext;
  private int mode;

  PreviewTypes(String type, int mode) {
    ext = type;
    this.mode = mode;
  }

  public String getExt() {
    return ext;
  }

  public int getMode() {
    return mode;
  }

  public ContentType getType() {
    return ContentType.getContentTypeByExtension(ext);
  }

  public boolean isAlpha() {
    return mode == BufferedImage.TYPE_INT_ARGB;
  }

  /**
   * Matches "webp" ignoring case; anything else, null included, falls back to _JPG.
   */
  public static PreviewTypes parse(String format) {
    if ("webp".equalsIgnoreCase(format)) {
      return _WEBP;
    } else {
      return _JPG;
    }
  }

}
