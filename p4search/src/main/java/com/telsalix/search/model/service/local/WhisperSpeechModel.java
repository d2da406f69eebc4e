/*
 * Transcribes audio through a local speech recognition service, sent as a multipart upload.
 * fetchContent writes the audio stream as WAVE into memory and attaches the bytes as the
 * audio_file field. It posts them to the asr path built by getUrl, checks the response with
 * HSException.check and lets build read the text field of the JSON reply. Host and language are
 * read from ServiceConfiguration on every call rather than kept in fields. Threshold and best are
 * fixed at zero, and upload does nothing.
 */
package com.telsalix.search.model.service.local;

import com.google.gson.Gson;
import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.model.PartialContentModel;
import com.telsalix.search.model.service.ISpeechModel;
import com.telsalix.search.model.service.TranscriptModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import kong.unirest.ContentType;
import kong.unirest.HttpResponse;
import kong.unirest.MultipartBody;
import kong.unirest.Unirest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** {@link ISpeechModel} base model for local Whisper ASR service */
public class WhisperSpeechModel implements ISpeechModel {
    private static final Logger LOGGER = LoggerFactory.getLogger(WhisperSpeechModel.class);

    @Override
    public String getName() {
        return "Whisper Speech to Text";
    }

    @Override
    public String getHost() {
        return ServiceConfiguration.getSpeechHost();
    }

    @Override
    public String getLang() {
        return ServiceConfiguration.getSpeechLang();
    }

    @Override
    public String getKey() {
        return null;
    }

    @Override
    public float getThreshold() {
        return 0f;
    }

    @Override
    public int getBest() {
        return 0;
    }

    @Override
    public String getUrl() throws HSException {
        // An empty or null language leaves the language parameter out. Otherwise a language of
        // "en" is placed as language=en between the task and encode parameters.
        if (StringUtils.isEmpty(getLang())) {
            return this.getHost()
                    + "/asr?method=openai-whisper&task=transcribe&encode=true&output=json";
        } else {
            return this.getHost()
                    + "/asr?method=openai-whisper&task=transcribe&language="
                    + getLang()
                    + "&encode=true&output=json";
        }
    }

    @Override
    public boolean isUp() {
        try {
            // Availability is a plain GET of the host root. Any exception, including one from
            // HSException.check, is logged at warn level and reported as down.
            HttpResponse<String> response = Unirest.get(getHost()).asString();
            HSException.check(response);
            return true;
        } catch (Exception e) {
            LOGGER.warn(e.getLocalizedMessage());
            return false;
        }
    }

    @Override
    public void upload(PartialContentModel contentModel) {
        // do nothing
    }

    @Override
    public TranscriptModel fetchContent(AudioInputStream audio) throws HSException {
        try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            // The whole recording is converted to WAVE in memory before upload, so the memory used
            // grows with the length of the recording.
            AudioSystem.write(audio, AudioFileFormat.Type.WAVE, os);
            InputStream inputStream = new ByteArrayInputStream(os.toByteArray());
            MultipartBody request =
                    Unirest.post(getUrl())
                            .field("audio_file", inputStream, ContentType.APPLICATION_OCTET_STREAM, "");

            HttpResponse<String> response = request.asString();
            HSException.check(response);
            String responseJson = response.getBody();
            return build(responseJson);
        } catch (IOException e) {
            // An IOException from writing the WAVE data or closing the buffer is rethrown
            // unchecked, since the method declares only HSException.
            throw new RuntimeException(e);
        }
    }

    private TranscriptModel build(String json) {
        Speech speech = (new Gson()).fromJson(json, Speech.class);
        // Only the top-level text is used, with a fixed confidence of 1.0; a missing or empty text
        // gives null.
        if (speech.text == null || speech.text.isEmpty()) {
            return null;
        }
        return new TranscriptModel(speech.text, 1.0f);
    }

    private static class Speech {
        String text;
        List<Segment> segments;
        String language;
    }

    private static class Segment {
        String id;
        int seek;
        float start;
        float end;
        String text;
        long[] tokens;
        int temperature;
        float avg_logprob;
        float compression_ratio;
        float no_speech_prob;
    }
}
