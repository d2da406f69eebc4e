/*
 * Turns a label-detection reply into tags. build parses the JSON with Gson into the private mirror
 * classes and reads only the first response. It keeps labels, in the order received, whose score
 * reaches the threshold, and stops once getBest() tags are collected. The HTTP call itself is
 * inherited from GoogleDefaultModel.
 */
package com.telsalix.search.model.service.google;

import com.google.gson.Gson;
import com.telsalix.search.model.service.IDetectModel;
import com.telsalix.search.model.service.TagModel;

import java.util.ArrayList;
import java.util.List;

/** {@link IDetectModel} Google label detection model */
public class GoogleLabelModel extends GoogleDefaultModel implements IDetectModel {

    @Override
    public String getName() {
        return "Google Vision - Annotate image";
    }

    @Override
    public String getType() {
        return "LABEL_DETECTION";
    }

    @Override
    public String getUrl() {
        return getHost() + "v1/images:annotate?key=" + this.getKey();
    }

    @Override
    public List<TagModel> build(String json) {
        List<TagModel> tagModels = new ArrayList<>();
        Detect detect = (new Gson()).fromJson(json, Detect.class);
        // An empty responses list, or a first response without labelAnnotations, gives an empty
        // list rather than an error.
        if (detect.responses.isEmpty()) {
            return tagModels;
        }
        Responses base = detect.responses.get(0);
        if (base.labelAnnotations == null) {
            return tagModels;
        }
        for (LabelAnnotations label : base.labelAnnotations) {
            // Example: with threshold 0.5 and best 2, scores 0.9, 0.4, 0.8, 0.7 keep 0.9 and 0.8;
            // 0.4 is skipped and the loop breaks before 0.7. A best of zero keeps nothing.
            if (label.score < getThreshold()) {
                continue;
            }
            if (tagModels.size() >= getBest()) {
                break;
            }
            TagModel tag = new TagModel(label.description, label.score);
            tagModels.add(tag);
        }
        return tagModels;
    }

    private class Detect {
        List<Responses> responses;
    }

    private class Responses {
        List<LabelAnnotations> labelAnnotations;
    }

    private class LabelAnnotations {
        String mid;
        String description;
        float score;
        float topicality;
    }
}
