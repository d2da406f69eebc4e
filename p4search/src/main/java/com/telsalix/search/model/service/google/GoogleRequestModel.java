/*
 * Builds the JSON body of one Vision images:annotate call. The image stream is read fully and
 * base64 encoded, and a single feature is attached from the model's type and best count. The
 * private nested classes mirror the request's field names for serialization.
 */
package com.telsalix.search.model.service.google;

import com.telsalix.search.model.DefaultModel;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.List;

/**
 * Request body of Google Vision images:annotate for one image and the model's feature.
 */
@SuppressWarnings("unused")
public class GoogleRequestModel extends DefaultModel {

    private final List<Request> requests;

    public GoogleRequestModel(InputStream image, GoogleDefaultModel model) throws IOException {
        Request request = new Request();
        // Reads the stream to its end; closing it is left to the caller.
        request.image.content = Base64.getEncoder().encodeToString(image.readAllBytes());
        // maxResults takes the model's best count, e.g. best 5 asks for at most five annotations
        // of that type.
        request.features = List.of(new Feature(model.getType(), model.getBest()));
        this.requests = List.of(request);
    }

    private static class Request {
        private final Image image = new Image();
        private List<Feature> features;
    }

    private static class Image {
        private String content;
    }

    private static class Feature {
        private final String type;
        private final int maxResults;

        Feature(String type, int maxResults) {
            this.type = type;
            this.maxResults = maxResults;
        }
    }
}
