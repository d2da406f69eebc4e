package com.telsalix.search.model.service;

import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.model.DefaultModel;

import java.awt.geom.Point2D;
import java.util.Comparator;
import java.util.List;

/**
 *
 * Model for detected tags; includes a confidence value.
 */
@SuppressWarnings("unused")
public class TagModel extends DefaultModel {

  private String tag;
  private float confidence;

  private List<Point2D.Float> positions;

  public TagModel() { }

  public TagModel(String tag, float confidence) {
    // Every punctuation character becomes a comma, then one trailing comma is dropped after
    // trimming. For example, "car. " gives "car", while "car!!" keeps "car,". A null tag throws.
    String safeTag = tag.replaceAll("\\p{Punct}", ",").trim();
    safeTag = safeTag.endsWith(",") ? safeTag.substring(0, safeTag.length() - 1) : safeTag;
    this.tag = safeTag;
    this.confidence = confidence;
  }

  public String getTag() {
    return tag;
  }

  public float getConfidence() {
    return confidence;
  }

  public List<Point2D.Float> getPositions() {
    return positions;
  }

  public void setPositions(List<Point2D.Float> positions) {
    this.positions = positions;
  }

  /**
   * Check if string matches and - more importantly - that it has the required confidence
   * from the TagModel using the global setting for threshold.
   *
   * @param tag to be checked
   * @return true if tag match and confidence reaches global threshold
   */
  public boolean contains(String tag) {
    float threshold = ServiceConfiguration.getAutoThreshold();
    // The query goes through the same normalisation, so "Car!" matches a stored "car". The
    // required confidence is the global auto threshold.
    return contains(new TagModel(tag, threshold));
  }

  /**
   * Check if a TagModel matches and - more importantly - that it has the required confidence.
   * Note the test case insensitive, but the test for threshold requires an explicit term.
   *
   * @param tagModel to be checked
   * @return true if tag match and confidence reaches the given model's confidence
   */
  public boolean contains(TagModel tagModel) {
    float threshold = tagModel.getConfidence();
    String text = tagModel.getTag();
    // Note this is case insensitive
    if (!tag.equalsIgnoreCase(text)) {
      return false;
    }
    // A confidence equal to the threshold passes. A NaN on either side also passes, since the
    // less-than comparison is then false.
    return !(this.confidence < threshold);
  }

  public static Comparator<TagModel> byConfidence() {
    // Highest confidence first.
    return Comparator.comparing(TagModel::getConfidence).reversed();
  }
}
