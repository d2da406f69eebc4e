/*
 * Sends audio to a speech recognition endpoint and reduces the reply to one transcript with an
 * average confidence. fetchContent wraps the audio in a GoogleSpeechRequestModel that is given
 * this model, posts its JSON to getUrl(), checks the response with HSException.check and passes
 * the body to build. build keeps every alternative whose confidence reaches the threshold, joins
 * their texts with spaces and averages their confidences. It returns null when nothing qualifies.
 * Settings are read from ServiceConfiguration when the instance is created, and upload does
 * nothing.
 */
package com.telsalix.search.model.service.google;

import com.google.gson.Gson;
import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.model.DefaultModel;
import com.telsalix.search.model.PartialContentModel;
import com.telsalix.search.model.service.ISpeechModel;
import com.telsalix.search.model.service.TranscriptModel;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioInputStream;

import kong.unirest.HttpResponse;
import kong.unirest.Unirest;
import kong.unirest.UnirestException;

/** {@link ISpeechModel} Google speech model */
public class GoogleSpeechModel implements ISpeechModel {
    private final String host = ServiceConfiguration.getSpeechHost();
    private final String lang = ServiceConfiguration.getSpeechLang();
    private final String key = ServiceConfiguration.getSpeechKey();
    private final float threshold = ServiceConfiguration.getSpeechThreshold();
    private final int best = ServiceConfiguration.getAutoBest();

    @Override
    public String getHost() {
        return host.endsWith("/") ? host : host + "/";
    }

    @Override
    public String getName() {
        return "Google Speech to Text";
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
        return getHost() + "v1/speech:recognize?key=" + this.getKey();
    }

    @Override
    public boolean isUp() {
        try {
            // The probe POST carries no audio. An HSException whose message contains
            // "RecognitionAudio not set." counts as a reply from a live service and returns true.
            // Any other HSException, or a UnirestException, returns false.
            HttpResponse<String> response = Unirest.post(getUrl()).asString();
            HSException.check(response);
            return true;
        } catch (HSException e) {
            return e.getLocalizedMessage().contains("RecognitionAudio not set.");
        } catch (UnirestException e) {
            return false;
        }
    }

    @Override
    public void upload(PartialContentModel contentModel) {
        // do nothing
    }

    @Override
    public TranscriptModel fetchContent(AudioInputStream audio) throws HSException {
        DefaultModel request = new GoogleSpeechRequestModel(audio, this);
        HttpResponse<String> response =
                Unirest.post(getUrl()).body(request.toJson()).asString();
        HSException.check(response);
        String responseJson = response.getBody();
        return build(responseJson);
    }

    private TranscriptModel build(String json) {
        Speech speech = (new Gson()).fromJson(json, Speech.class);
        // A missing or empty results list gives null, not an empty transcript, so callers have to
        // handle null.
        if (speech.results == null || speech.results.isEmpty()) {
            return null;
        }

        List<String> transcriptText = new ArrayList<>();
        float confidenceSum = 0;

        for (Result r : speech.results) {
            for (Alternative a : r.alternatives) {
                // Example: with threshold 0.6 and alternatives "hello" 0.9, "yellow" 0.5 and
                // "world" 0.7, "hello" and "world" are kept. The result is "hello world" with
                // confidence (0.9 + 0.7) / 2 = 0.8.
                if (a.confidence < getThreshold()) {
                    continue;
                }
                transcriptText.add(a.transcript);
                confidenceSum += a.confidence;
            }
        }

        // When every alternative falls below the threshold, the result is also null, and this
        // check keeps the average below from dividing by zero.
        if (transcriptText.isEmpty()) {
            return null;
        }

        String transcript = String.join(" ", transcriptText);
        Float confidence = confidenceSum / transcriptText.size();
        return new TranscriptModel(transcript, confidence);
    }

    private static class Speech {
        List<Result> results;
    }

    private static class Result {
        List<Alternative> alternatives;
        String resultEndTime;
        String languageCode;
    }

    private static class Alternative {
        String transcript;
        float confidence;
    }
}
