package com.telsalix.search.model.service.local;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

/**
 * The image sent to the Clip tagging service, as bare base64 (its image_base64 field).
 */
public class ClipRequestModel {

    private final String data;

    /**
     * Reads the whole stream into memory. The result is bare base64 with no data-URL prefix.
     */
    public ClipRequestModel(InputStream image) throws IOException {
        this.data = Base64.getEncoder().encodeToString(image.readAllBytes());
    }

    public String getData() {
        return data;
    }
}
