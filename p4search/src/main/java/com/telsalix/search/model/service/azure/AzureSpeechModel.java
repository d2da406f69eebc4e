/*
 * Transcribes audio through the Azure Speech to Text REST endpoint. fetchContent writes the audio
 * stream to an in-memory WAVE file and posts it to the URL built from the configured host and
 * language with detailed output. build reads the first NBest alternative and returns a transcript
 * only when its confidence reaches the threshold. Host, language, key and threshold come from the
 * speech settings in ServiceConfiguration and are read once per instance, while the result cap
 * comes from the auto-detection setting.
 */
package com.telsalix.search.model.service.azure;

import com.google.gson.Gson;
import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.model.PartialContentModel;
import com.telsalix.search.model.service.ISpeechModel;
import com.telsalix.search.model.service.TranscriptModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import kong.unirest.HttpResponse;
import kong.unirest.Unirest;
import kong.unirest.UnirestException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureSpeechModel implements ISpeechModel {
    private static final Logger LOGGER = LoggerFactory.getLogger(AzureSpeechModel.class);

    private final String host = ServiceConfiguration.getSpeechHost();
    private final String lang = ServiceConfiguration.getSpeechLang();
    private final String key = ServiceConfiguration.getSpeechKey();
    private final float threshold = ServiceConfiguration.getSpeechThreshold();
    /**
     * Taken from getAutoBest, the same setting the vision models read; build does not consult
     * getBest and uses at most one alternative.
     */
    private final int best = ServiceConfiguration.getAutoBest();

    @Override
    public String getHost() throws HSRequestException {
        // Only the http prefix is checked, so https passes too. A trailing slash is appended when
        // missing so the recognition path joins with exactly one separator.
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

    @Override
    public int getBest() {
        return best;
    }

    @Override
    public String getUrl() throws HSException {
        // With format=detailed the service returns the scored NBest list of alternatives that
        // build depends on.
        return getHost() +
                "speech/recognition/conversation/cognitiveservices/v1" +
                "?language=" + getLang() +
                "&format=detailed";
    }

    @Override
    public boolean isUp() {
        // Sends a GET to the recognition URL. An HSException from building the URL or from
        // HSException.check, or a UnirestException, is logged and reported as down; other runtime
        // exceptions are not caught here.
        try {
            final String url = getUrl();
            HttpResponse<String> response = Unirest.get(url)
                    .header("Ocp-Apim-Subscription-Key", getKey())
                    .asString();
            HSException.check(response);
            return true;
        } catch (HSException | UnirestException e) {
            LOGGER.warn(e.getLocalizedMessage());
            return false;
        }
    }

    @Override
    public void upload(PartialContentModel contentModel) {
        // no pre-loading required.
    }

    /**
     * Detect speech and return its transcript.
     *
     * @param audio audio
     * @return transcript, or null if nothing was recognised above the threshold
     */
    @Override
    public TranscriptModel fetchContent(AudioInputStream audio) throws UnirestException, HSException {
        // Try-with-resources closes the output buffer. An IOException from the WAVE conversion is
        // rethrown as HSException carrying its message.
        try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            AudioSystem.write(audio, AudioFileFormat.Type.WAVE, os);
            HttpResponse<String> response = Unirest.post(getUrl())
                    .header("Ocp-Apim-Subscription-Key", getKey())
                    .header("Content-Type", "application/octet-stream")
                    .body(os.toByteArray())
                    .asString();
            HSException.check(response);

            String responseJson = response.getBody();
            return build(responseJson);
        } catch (IOException e) {
            throw new HSException("Unable to convert into Wave format: " + e.getLocalizedMessage());
        }
    }

    private TranscriptModel build(String json) {
        Speech speech = new Gson().fromJson(json, Speech.class);
        // Null means there is no usable transcript: either the NBest list is absent or empty, or
        // its top alternative falls below the threshold, e.g. confidence 0.4 with threshold 0.6.
        if (speech.NBest == null || speech.NBest.isEmpty()) {
            return null;
        }

        NBest nbest = speech.NBest.get(0);
        if (nbest.Confidence < getThreshold()) {
            return null;
        }

        return new TranscriptModel(nbest.Display, nbest.Confidence);
    }

    /**
     * Field names match the service's capitalised JSON keys, which Gson maps by name.
     */
    private static class Speech {
        String RecognitionStatus;
        String Offset;
        String Duration;
        List<NBest> NBest;
        String DisplayText;
    }

    private static class NBest {
        float Confidence;
        String Lexical;
        String ITN;
        String MaskedITN;
        String Display;
    }
}
