/*
 * Holds an asset entity: a name, one asset value and a growing list of texture depot paths. It
 * renders itself as a commented specification text block, and its id joins the type and the name.
 */
package com.telsalix.search.model.entities;

import java.util.ArrayList;
import java.util.List;

public class AssetEntityModel extends EntityModel {

  private String asset;

  /**
   * Starts empty and is never replaced, so the texture setter and `addTexture` both append to the
   * same list.
   */
  private List<String> textures = new ArrayList<>();

  public AssetEntityModel(String name) {
    super(name);
  }

  @Override
  public String getId() {
    // The id is the type, a hyphen and the name, so a name may appear under different types
    // without a clash.
    return getType() + "-" + getName();
  }

  public String getAsset() {
    return asset;
  }

  public List<String> getTextures() {
    return textures;
  }

  public void setAsset(String asset) {
    this.asset = asset;
  }

  /**
   * Appends to the existing textures rather than replacing them, so calling it twice keeps both
   * lists.
   */
  public void setTextures(List<String> textures) {
    this.textures.addAll(textures);
  }

  public void addTexture(String texture) {
    this.textures.add(texture);
  }

  @Override
  public String toString() {
    // The text is built in order: the comment header, the superclass Name and Type lines, the
    // Asset line, then one tab-indented line per texture.
    StringBuffer sb = new StringBuffer();
    sb.append("# A Perforce Asset Specification.\n#\n");
    sb.append("# Name: Unique name.\n#\n");
    sb.append("# Textures: List of depot paths for texture files.\n\n");
    sb.append(super.toString());
    sb.append("Asset: " + asset + "\n\n");
    sb.append("Textures: \n");
    for (String t : textures) {
      sb.append("\t" + t + "\n");
    }
    return sb.toString();
  }

}
