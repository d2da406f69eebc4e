/*
 * Tags an image by posting it to the OpenAI responses endpoint and turning the reply into tags
 * sorted by confidence. The constructor reads the settings once from ServiceConfiguration into
 * final fields. fetch encodes the image as base64, builds a prompt asking for the configured tag
 * count and languages, and posts it with the cloud timeout. parseMessage then extracts the first
 * output_text, and build parses that text as a tags array. isUp probes the same endpoint with a
 * HEAD request.
 */
package com.telsalix.search.model.service.openai;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.model.service.IDetectModel;
import com.telsalix.search.model.service.IServiceModel;
import com.telsalix.search.model.service.TagModel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kong.unirest.HttpResponse;
import kong.unirest.Unirest;
import kong.unirest.UnirestException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenAiDetectModel implements IServiceModel, IDetectModel {
    private static final Logger LOGGER = LoggerFactory.getLogger(OpenAiDetectModel.class);

    private final String host;
    private final String lang;
    private final String key;
    private final float threshold;
    private final int best;
    private final String service;
    private final String aiQuery;

    public OpenAiDetectModel() {
        this.host = ServiceConfiguration.getAutoDetectHost();
        this.lang = ServiceConfiguration.getAutoDetectLang();
        this.key = ServiceConfiguration.getAutoDetectKey();
        this.threshold = ServiceConfiguration.getAutoThreshold();
        this.best = ServiceConfiguration.getAutoBest();
        this.service = ServiceConfiguration.getAutoDetectService();
        this.aiQuery = ServiceConfiguration.getAutoDetectQuery();
    }

    @Override
    public String getName() {
        return "OpenAI - Image tagging";
    }

    /**
     * Any exception, from the request or from HSException.check, is turned into false rather than
     * passed on.
     */
    @Override
    public boolean isUp() {
        String url = getHost() + "v1/responses";
        try {
            HttpResponse<String> response = Unirest.head(url)
                    .header("Authorization", "Bearer " + key)
                    .asString();
            HSException.check(response);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Adds a trailing slash when it is missing, so that host h and host h/ both give
     * h/v1/responses.
     */
    @Override
    public String getHost() {
        return (host.endsWith("/")) ? host : host + "/";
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
    public String getLang() {
        return lang;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public List<TagModel> fetch(InputStream image) throws UnirestException, HSException,
            IOException, InterruptedException, ExecutionException, TimeoutException {

        ImageBase64RequestModel request = new ImageBase64RequestModel(image);
        String base64 = request.getData();
        String bodyJson = getBodyJsonByUrl(service, aiQuery, base64);
        // get waits at most this many seconds for the async call. When the time runs out it throws
        // TimeoutException, which fetch passes on to its caller.
        long timeout = ServiceConfiguration.getCloudTimeout();

        HttpResponse<String> response = Unirest.post(getHost() + "v1/responses")
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + key)
                .body(bodyJson)
                .asStringAsync()
                .get(timeout, TimeUnit.SECONDS);

        // An exception from the status check ends fetch before the body is parsed.
        HSException.check(response);

        String body = response.getBody();
        String unsafeMsg = parseMessage(body);
        return build(unsafeMsg);
    }

    /**
     * The model field gets the configured service name, the text field gets query followed by the
     * generated instructions, and image_url gets the base64 data. For example, best 5 and lang
     * en,fr ask for the top 5 tags, repeated for [en,fr].
     */
    private String getBodyJsonByUrl(String model, String query, String fileUrl) {

        final String formatPrompt = (". Provide a list of the top %s tags with confidence scores.  " +
                "If a list is defined, repeat tags for the following languages: [%s]. " +
                "Return only a valid object 'tags' with an array of object with a field 'tag' " +
                "(containing the tag) and a field 'confidence' " +
                "(with a floating point number between 0 and 1).").formatted(best, lang);

        return """
                {
                  "model": "%s",
                  "input": [
                    {
                      "role": "user",
                      "content": [
                        {
                          "type": "input_text",
                          "text": "%s"
                        },
                        {
                          "type": "input_image",
                          "image_url": "%s"
                        }
                      ]
                    }
                  ]
                }
                """.formatted(model, query + formatPrompt, fileUrl);
    }

    /**
     * Logs token usage first, so a reply without usage fields fails even when it has text. It then
     * scans output entries in order and returns the text of the first output_text item inside the
     * first message entry that has one.
     */
    public String parseMessage(String unsafeJson) throws HSRequestException {

        // refuse to parse oversized responses
        if (unsafeJson.length() > 16384) {
            throw new HSRequestException("Response JSON too large to parse.");
        }

        try {
            JsonObject jsonObj = JsonParser.parseString(unsafeJson).getAsJsonObject();
            int inputTokens = jsonObj.get("usage").getAsJsonObject().get("input_tokens").getAsInt();
            int outputTokens = jsonObj.get("usage").getAsJsonObject().get("output_tokens").getAsInt();
            LOGGER.info("OpenAI input_tokens: {}, output_tokens: {}", inputTokens, outputTokens);
            JsonArray jsonArray = jsonObj.getAsJsonArray("output");
            for (JsonElement j : jsonArray) {
                String type = j.getAsJsonObject().get("type").getAsString();
                if ("message".equals(type)) {
                    JsonArray data = j.getAsJsonObject().getAsJsonArray("content");
                    for (JsonElement d : data) {
                        String dataType = d.getAsJsonObject().get("type").getAsString();
                        if ("output_text".equals(dataType)) {
                            return d.getAsJsonObject().get("text").getAsString();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any mismatch in structure, such as a missing field or an element that is not an
            // object, is logged with the full body and rethrown wrapped in HSRequestException.
            LOGGER.error("Failed to parse JSON from model output:\n{}", unsafeJson);
            throw new HSRequestException(e);
        }
        // Reached when the JSON parses but no message entry holds an output_text item.
        throw new HSRequestException("No message type found in response JSON.");
    }

    /**
     * The text must be a JSON object with a tags array. If it is not, the error is not caught here
     * and reaches the caller.
     */
    public List<TagModel> build(String unsafeMsg) {
        List<TagModel> tagModels = new ArrayList<>();
        Gson gson = new Gson();
        JsonObject jsonObj = JsonParser.parseString(unsafeMsg).getAsJsonObject();
        JsonArray tags = jsonObj.getAsJsonArray("tags");
        for (JsonElement j : tags) {
            // The whole element is re-serialized and lower-cased, so keys and tag text both reach
            // Gson in lower case; for example, Dog becomes dog.
            String tag = j.toString().toLowerCase();
            try {
                TagModel t = gson.fromJson(tag, TagModel.class);
                tagModels.add(t);
                LOGGER.info("... parsed tag: {} with confidence: {}", t.getTag(), t.getConfidence());
            } catch (Exception e) {
                LOGGER.error("Failed to parse tag from model output:\n{}", tag);
            }
        }
        // Stream.toList returns an unmodifiable list in byConfidence order.
        return tagModels.stream().sorted(TagModel.byConfidence()).toList();
    }

}
