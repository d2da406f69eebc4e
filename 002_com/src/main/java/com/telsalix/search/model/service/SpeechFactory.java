package com.telsalix.search.model.service;

import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.model.PartialContentModel;
import com.telsalix.search.model.service.aws.speech.AmazonTranscribeModel;
import com.telsalix.search.model.service.azure.AzureSpeechModel;
import com.telsalix.search.model.service.google.GoogleSpeechModel;
import com.telsalix.search.model.service.local.WhisperSpeechModel;
import com.telsalix.search.model.service.mock.MockedSpeechModel;
import com.telsalix.search.service.Service;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioInputStream;

import kong.unirest.UnirestException;

/**
 * Selects the speech model from the service configuration.
 */
public class SpeechFactory extends ServiceFactory {

    private final ISpeechModel model;

    public SpeechFactory() throws HSRequestException {
        model = initModel();
    }

    public List<TagModel> fetch(AudioInputStream audio) throws UnirestException, IOException, HSException, InterruptedException {
        // With no model configured the recording is never read, so the caller's stream is left
        // untouched.
        byte[] bytes = model == null ? null : audio.readAllBytes(); // each try sends the whole recording
        // Each try gets a fresh stream with the original format and frame length, so it presents
        // the same audio as the first try.
        return model == null ? new ArrayList<>() : Service.retry(() -> model.fetch(
                new AudioInputStream(new ByteArrayInputStream(bytes), audio.getFormat(), audio.getFrameLength())), 5, 5000L);
    }

    /**
     * Submit content to the upload service for audio transcription. Does nothing if no speech model is configured.
     *
     * @param contentModel to speech to text upload
     * @throws IOException on I/O error
     */
    public void upload(PartialContentModel contentModel) throws IOException, HSRequestException {
        // A null model means speech is switched off, so nothing is submitted and no error is
        // raised.
        if (model == null) {
            return;
        }
        model.upload(contentModel);
    }

    /***
     * Load the Speech model named in the service configuration
     * @return reference to the selected Speech implementation
     * @throws HSRequestException invalid Speech selected
     */
    private ISpeechModel initModel() throws HSRequestException {
        // A null setting throws NullPointerException from the switch below.
        String model = ServiceConfiguration.getSpeechModel();
        switch (model) {
            // An empty setting disables speech, so fetch returns an empty list and upload does
            // nothing.
            case "" -> {
                return null;
            }
            case "MockedSpeechModel" -> {
                return new MockedSpeechModel();
            }
            case "AzureSpeechModel" -> {
                return new AzureSpeechModel();
            }
            case "AmazonTranscribeModel" -> {
                return new AmazonTranscribeModel();
            }
            case "GoogleSpeechModel" -> {
                return new GoogleSpeechModel();
            }
            case "WhisperSpeechModel" -> {
                return new WhisperSpeechModel();
            }
            // An unknown name fails construction instead of quietly disabling speech.
            default -> throw new HSRequestException("SpeechFactory does not support class: " + model);
        }
    }

    /**
     * @return reference to the active Speech class
     */
    @Override
    public IServiceModel get() {
        // Null when no speech model is configured.
        return model;
    }
}
