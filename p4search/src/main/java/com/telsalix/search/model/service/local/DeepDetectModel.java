/*
 * Tags an image through a local prediction service. fetch builds a DeepDetectRequestModel from the
 * image, copies the configured threshold, best count and service name into it, and posts its JSON
 * to the predict path. After HSException.check, build flattens every class of every prediction
 * into a tag carrying its category and probability. build applies no threshold or best limit of
 * its own, because those values only travel in the request. isUp sends a GET to the info path.
 */
package com.telsalix.search.model.service.local;

import com.google.gson.Gson;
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

/**
 * Class of DeepDetect image analysis.
 *
 * <p>Configuration services:
 * getHost for DeepDetect API, getAutoDetectService: service API,
 * getThreshold: minimum acceptable confidence;
 */
public class DeepDetectModel implements IDetectModel {
    private final String host = ServiceConfiguration.getAutoDetectHost();
    private final String lang = ServiceConfiguration.getAutoDetectLang();
    private final float threshold = ServiceConfiguration.getAutoThreshold();
    private final int best = ServiceConfiguration.getAutoBest();
    private final String service = ServiceConfiguration.getAutoDetectService();

    public DeepDetectModel() {}

    @Override
    public String getName() {
        return "DeepDetect - Image tagging";
    }

    @Override
    public boolean isUp() {
        // Any exception while probing, including one from HSException.check, yields false without
        // logging.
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
        // No key is held, and fetch sends no authentication header to this service.
        return null;
    }

    @Override
    public float getThreshold() {
        return threshold;
    }

    @Override
    public int getBest() {
        return best;
    }

    public String getAutoDetectService() {
        return service;
    }

    @Override
    public List<TagModel> fetch(InputStream image)
            throws UnirestException, HSException, IOException {
        DeepDetectRequestModel request = new DeepDetectRequestModel(image);
        // These setters have to run before toJson, because the request body is serialised only
        // when the post below is built.
        request.setThreshold(threshold);
        request.setBest(best);
        request.setService(service);
        String url = this.getHost() + "predict";
        HttpResponse<String> response =
                Unirest.post(url)
                        .header("Content-Type", "application/octet-stream")
                        .body(request.toJson())
                        .asString();
        HSException.check(response);
        String responseJson = response.getBody();
        return build(responseJson);
    }

    public List<TagModel> build(String json) {
        List<TagModel> tagModels = new ArrayList<>();
        Detect detect = (new Gson()).fromJson(json, Detect.class);
        // Example: predictions with classes [cat 0.9, dog 0.2] and [car 0.7] give three tags in
        // that order: cat, dog, car.
        for (Prediction p : detect.body.predictions) {
            for (Tag t : p.classes) {
                TagModel tag = new TagModel(t.cat, t.prob);
                tagModels.add(tag);
            }
        }
        return tagModels;
    }

    /**
     * Gson fills these mirror classes by field name, so each name has to match a key in the
     * reply's JSON.
     */
    private class Detect {
        Status status;
        Head head;
        Body body;
    }

    private class Status {
        int code;
        String msg;
    }

    private class Head {
        String method;
        String service;
        float time;
    }

    private class Body {
        List<Prediction> predictions;
    }

    private class Prediction {
        List<Tag> classes;
        String uri;
    }

    private class Tag {
        String cat;
        float prob;
        boolean last;
        Box bbox;
    }

    private class Box {
        float xmin;
        float ymin;
        float xmax;
        float ymax;
    }
}
