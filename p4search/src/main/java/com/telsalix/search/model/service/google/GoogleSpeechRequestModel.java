/*
 * Builds the JSON body of one speech:recognize call from an AudioInputStream. config takes the
 * sample rate and channel count from the stream's format and the language from the model, and
 * audio holds the whole stream as base64.
 */
package com.telsalix.search.model.service.google;

import com.telsalix.search.exception.HSException;
import com.telsalix.search.model.DefaultModel;

import java.io.IOException;
import java.util.Base64;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

/**
 * Request body of Google speech:recognize for 16-bit PCM audio.
 */
@SuppressWarnings("unused")
public class GoogleSpeechRequestModel extends DefaultModel {

    private final Config config = new Config();
    private final Audio audio = new Audio();

    public GoogleSpeechRequestModel(AudioInputStream stream, GoogleSpeechModel model) throws HSException {
        AudioFormat format = stream.getFormat();
        // The float rate is truncated, e.g. 16000.0 Hz becomes 16000.
        config.sampleRateHertz = (int) format.getSampleRate();
        config.audioChannelCount = format.getChannels();
        config.languageCode = model.getLang();
        try {
            // A read failure is wrapped in HSException, so that is the only checked exception the
            // constructor throws.
            audio.content = Base64.getEncoder().encodeToString(stream.readAllBytes());
        } catch (IOException e) {
            throw new HSException(e);
        }
    }

    private static class Config {
        /**
         * The encoding is fixed, so the stream must carry 16-bit linear PCM whatever else its
         * format reports.
         */
        private final String encoding = "LINEAR16";
        private int sampleRateHertz;
        private int audioChannelCount;
        private String languageCode;
    }

    private static class Audio {
        private String content;
    }
}
