/*
 * Tags an image through a local HTTP tagging service. fetch gets the encoded image data from
 * ClipRequestModel and puts it in a JSON body under image_base64. It posts that body to the
 * api/tag/analyse path, with the configured service as the model_type query parameter and the key
 * in an x-api-key header. After HSException.check, build returns every tag with its confidence, in
 * reply order. isUp only sends a GET to the info path, and settings come from ServiceConfiguration
 * when the instance is created.
 */
package com.telsalix.search.model.service.local;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.model.service.IDetectModel;
import com.telsalix.search.model.service.TagModel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import kong.unirest.HttpResponse;
import kong.unirest.Unirest;
import kong.unirest.UnirestException;

public class ClipModel implements IDetectModel {
    private final String host = ServiceConfiguration.getAutoDetectHost();
    private final String key = ServiceConfiguration.getAutoDetectKey();
    private final String service = ServiceConfiguration.getAutoDetectService();
    private final String lang = ServiceConfiguration.getAutoDetectLang();
    private final float threshold = ServiceConfiguration.getAutoThreshold();
    private final int best = ServiceConfiguration.getAutoBest();

    @Override
    public String getName() {
        return "Clip - image tagging";
    }

    @Override
    public boolean isUp() {
        // Any exception, whether from the connection or from HSException.check, is swallowed and
        // reported as down without logging.
        String url = this.getHost() + "info";
        try {
            HttpResponse<String> response = Unirest.get(url).asString();
            HSException.check(response);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public String getHost() {
        return host.endsWith("/") ? host : host + "/";
    }

    @Override
    public String getLang() {
        return lang;
    }

    @Override
    public String getKey() {
        return key;
    }

    public String getService() {
        return service;
    }

    @Override
    public float getThreshold() {
        return threshold;
    }

    @Override
    public int getBest() {
        return best;
    }

    @Override
    public List<TagModel> fetch(InputStream image)
            throws UnirestException, HSException, IOException {
        ClipRequestModel request = new ClipRequestModel(image);
        String base64 = request.getData();

        String url = this.getHost() + "api/tag/analyse";
        String modelType = getService();
        String apiKey = getKey();
        JsonObject body = new JsonObject();
        // The image travels only in this one-property JSON body, while the model choice travels
        // only in the query string.
        body.addProperty("image_base64", base64);
        String bodyJson = body.toString();

        final HttpResponse<String> response =
                Unirest.post(url)
                        .queryString("model_type", modelType)
                        .header("Content-Type", "application/json")
                        .header("Accept", "application/json")
                        .header("x-api-key", apiKey)
                        .body(bodyJson)
                        .asString();

        HSException.check(response);

        final String responseJson = response.getBody();

        return build(responseJson);
    }

    public List<TagModel> build(String json) {
        List<TagModel> tagModels = new ArrayList<>();
        Detect detect = (new Gson()).fromJson(json, Detect.class);
        // Every returned tag is kept, in order; this method applies neither the threshold nor the
        // best limit.
        for (Tag t : detect.tags) {
            TagModel tagModel = new TagModel(t.tag, t.confidence);
            tagModels.add(tagModel);
        }
        return tagModels;
    }

    private static class Detect {
        List<Tag> tags;
    }

    private static class Tag {
        public String tag;
        public float confidence;
    }
}
