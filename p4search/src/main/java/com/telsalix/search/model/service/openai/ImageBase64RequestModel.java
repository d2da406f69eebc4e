package com.telsalix.search.model.service.openai;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

/**
 * The image sent to the OpenAI responses API as a data URL (its input_image image_url).
 * Detection is run on the PNG thumbnail.
 */
public class ImageBase64RequestModel {

    private final String data;

    public ImageBase64RequestModel(InputStream image) throws IOException {
        // The prefix always says PNG, so the stream must hold PNG bytes. For example, the bytes of
        // "abc" become "data:image/png;base64,YWJj".
        this.data = "data:image/png;base64," + Base64.getEncoder().encodeToString(image.readAllBytes());
    }

    public String getData() {
        return data;
    }
}
