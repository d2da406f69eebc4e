/*
 * Turns an Azure image analysis response with the Tags feature, in the configured language, into
 * plain tags without positions. It keeps those at or above the threshold, up to getBest entries.
 */
package com.telsalix.search.model.service.azure;

import com.google.gson.Gson;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.model.service.IDetectModel;
import com.telsalix.search.model.service.TagModel;

import java.util.ArrayList;
import java.util.List;

public class AzureTagsModel extends AzureDefaultModel implements IDetectModel {

    @Override
    public String getName() {
        return "Azure Computer Vision - Content tagging";
    }

    @Override
    public String getUrl() throws HSException {
        return getHost() + "vision/v3.2/analyze?visualFeatures=Tags&language=" + getLang() + "&model-version=latest";
    }

    @Override
    public List<TagModel> build(String json) {
        List<TagModel> tagModels = new ArrayList<>();
        Detect detect = new Gson().fromJson(json, Detect.class);
        // Low-confidence tags are skipped before the cap is checked, so only kept tags count
        // toward it; with best 3 the loop stops at the fourth qualifying tag.
        for (Tags o : detect.tags) {
            if (o.confidence < getThreshold()) {
                continue;
            }

            if (tagModels.size() >= getBest()) {
                break;
            }

            TagModel tag = new TagModel(o.name, o.confidence);
            tagModels.add(tag);
        }

        return tagModels;
    }

    private class Detect {
        List<Tags> tags;
        String requestId;
        Metadata metadata;
        String modelVersion;
    }

    private class Tags {
        String name;
        float confidence;
    }
}
