/*
 * Holds a tag name, its confidence score and an optional list of positions, and tests whether the
 * tag matches a name at or above a confidence threshold. The String overload of contains wraps the
 * name and the configured auto threshold in a temporary TagModel, and the TagModel overload does
 * the actual comparison.
 */
package com.telsalix.search.model.service;

import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.model.DefaultModel;

import java.awt.geom.Point2D;
import java.util.List;

/**
 * Holds label, confidence score, and associated tag.
 */
public class TagModel extends DefaultModel {

    private String tag;
    private float confidence;
    private List<Point2D.Float> positions;

    public TagModel(){}

    /**
     * Construct without positions
     * @param tag name
     * @param confidence score of the tag
     */
    public TagModel(String tag, float confidence) {
        this.tag = tag;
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

    public boolean contains(String tag) {
        float threshold = ServiceConfiguration.getAutoThreshold();
        // The probe's confidence field carries the threshold, which the other overload reads as
        // the minimum score to accept.
        return contains(new TagModel(tag, threshold));
    }

    public boolean contains(TagModel tagModel) {
        float threshold = tagModel.getConfidence();
        String text = tagModel.getTag();
        // Names match regardless of case, so "Dog" matches "dog".
        if (!this.tag.equalsIgnoreCase(text)) {
            return false;
        }
        // Equal scores pass: confidence 0.5 against threshold 0.5 returns true, while 0.49 returns
        // false.
        return !(confidence < threshold);
    }
}
