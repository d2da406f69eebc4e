/*
 * Builds the JSON body of a DeepDetect predict call. data holds the single base64 image, while
 * service, best and threshold are set afterwards through setters that write into the nested
 * parameters.output object.
 */
package com.telsalix.search.model.service.local;

import com.google.gson.annotations.SerializedName;
import com.telsalix.search.model.DefaultModel;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.List;

/**
 * Request body of the DeepDetect predict API for one base64 image.
 */
@SuppressWarnings("unused")
public class DeepDetectRequestModel extends DefaultModel {

    private String service;
    private final Parameters parameters = new Parameters();
    private final List<String> data;

    public DeepDetectRequestModel(InputStream image) throws IOException {
        // An immutable one-element list; the image stream is read to its end.
        this.data = List.of(Base64.getEncoder().encodeToString(image.readAllBytes()));
    }

    public void setService(String service) {
        this.service = service;
    }

    public void setBest(int best) {
        parameters.output.best = best;
    }

    /**
     * For example, setThreshold(0.3f) serializes as parameters.output.confidence_threshold 0.3.
     */
    public void setThreshold(float threshold) {
        parameters.output.threshold = threshold;
    }

    private static class Parameters {
        private final Output output = new Output();
    }

    private static class Output {
        private int best;
        @SerializedName("confidence_threshold")
        private float threshold;
    }
}
