/*
 * Sends audio to a speech recognition REST endpoint and turns the JSON reply into tags. Fetch
 * rewrites the stream as WAVE bytes in memory, posts them with the subscription key header, checks
 * the response, and passes the body to build. Build keeps at most the first recognition candidate,
 * and only when it meets the configured threshold. Upload does nothing because the audio is posted
 * during fetch. isUp sends a GET to the same URL to test reachability.
 */
package com.telsalix.search.model.service.azure;

import com.google.gson.Gson;
import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.model.PartialContentModel;
import com.telsalix.search.model.service.ISpeechModel;
import com.telsalix.search.model.service.TagModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import kong.unirest.HttpResponse;
import kong.unirest.Unirest;
import kong.unirest.UnirestException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureSpeechModel extends AzureDefaultModel implements ISpeechModel {

    private static final Logger LOGGER = LoggerFactory.getLogger(AzureSpeechModel.class);
    private final String host;
    private final String lang;
    private final String key;
    private final float threshold;

    public AzureSpeechModel() {
        this.host = ServiceConfiguration.getSpeechHost();
        this.lang = ServiceConfiguration.getSpeechLang();
        this.key = ServiceConfiguration.getSpeechKey();
        this.threshold = ServiceConfiguration.getSpeechThreshold();
    }

    /**
     * Append slash if required for correct URL formatting.
     *
     * @return Azure host endpoint
     */
    @Override
    public String getHost() throws HSRequestException {
        if (!host.startsWith("http")) {
            throw new HSRequestException("Azure host missing protocol http(s)");
        }
        return host.endsWith("/") ? host : host + "/";
    }

    @Override
    public String getName() {
        return "Azure Speech to Text";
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
    public float getThreshold() {
        return threshold;
    }

    /**
     * Prepare HTTP call to speech service endpoint
     */
    @Override
    public String getUrl() throws HSException {
        return getHost() + "speech/recognition/conversation/cognitiveservices/v1" +
                "?language=" + getLang() +
                "&format=detailed";
    }

    @Override
    public boolean isUp() {
        try {
            // The service counts as up only when the GET passes the response check. A missing
            // protocol, an error status or a transport failure is logged and returns false.
            HttpResponse<String> response = Unirest.get(getUrl())
                    .header("Ocp-Apim-Subscription-Key", getKey())
                    .asString();
            HSException.check(response);
        } catch (HSException | UnirestException e) {
            LOGGER.warn(e.getLocalizedMessage());
            return false;

        }
        return true;
    }

    @Override
    public void upload(PartialContentModel contentModel) {
        // Azure POST happens in fetch
    }

    /**
     * Run speech recognition on current Azure endpoint
     *
     * @param audio to transcribe
     */
    @Override
    public List<TagModel> fetch(AudioInputStream audio) throws UnirestException, HSException {
        try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            // AudioSystem.write adds the WAVE header and writes every frame, and the whole body is
            // held in memory before the post. An IOException here, or one from closing the buffer,
            // is rethrown as HSException.
            AudioSystem.write(audio, AudioFileFormat.Type.WAVE, os);
            HttpResponse<String> response = Unirest.post(getUrl())
                    .header("Ocp-Apim-Subscription-Key", getKey())
                    .header("Content-Type", "application/octet-stream")
                    .body(os.toByteArray())
                    .asString();
            // The status is checked before the body is read, so an error reply is never parsed as
            // a transcript.
            HSException.check(response);
            String responseJson = response.getBody();
            return build(responseJson);
        } catch (IOException e) {
            throw new HSException("Unable to convert into Wave format: " + e.getLocalizedMessage());
        }
    }

    /**
     * Decodes the JSON response from Azure
     *
     * @param json response from Azure
     * @return tag model object
     */
    @Override
    List<TagModel> build(final String json) {
        List<TagModel> tagModels = new ArrayList<>();
        // Gson matches JSON keys to field names exactly, which is why the nested classes keep the
        // reply's capitalised names.
        Speech speech = new Gson().fromJson(json, Speech.class);
        if (speech.NBest == null || speech.NBest.isEmpty()) {
            return tagModels;
        }
        // Only the first candidate is used. With a threshold of 0.5, a confidence of 0.42 gives an
        // empty list, while 0.5 is kept because the comparison is strict.
        NBest nbest = speech.NBest.get(0);
        if (nbest.Confidence < getThreshold()) {
            return tagModels;
        }
        TagModel tag = new TagModel(nbest.Display, nbest.Confidence);
        tagModels.add(tag);
        return tagModels;
    }

    /**
     * These fields mirror the reply, but build reads only NBest. DisplayText and the timing fields
     * are parsed and then ignored.
     */
    private static class Speech {
        String RecognitionStatus;
        String Offset;
        String Duration;
        List<NBest> NBest;
        String DisplayText;
    }
    private static class NBest {
        /**
         * A reply that omits Confidence leaves it at 0, so that candidate is dropped by any
         * positive threshold.
         */
        float Confidence;
        String Lexical;
        String ITN;
        String MaskedITN;
        String Display;
    }
}
