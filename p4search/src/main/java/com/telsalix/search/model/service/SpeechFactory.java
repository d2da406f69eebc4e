/*
 * Chooses a speech service once, in the constructor, from configuration. It forwards
 * transcription, with retries, and content uploads to that service. The empty name disables
 * speech, so transcription returns null and uploads do nothing. Any unknown name makes
 * construction throw `HSRequestException`.
 */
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

import javax.sound.sampled.AudioInputStream;

import kong.unirest.UnirestException;

public class SpeechFactory extends ServiceFactory {

  private final ISpeechModel model;

  public SpeechFactory() throws HSRequestException {
    this.model = initModel();
  }

  public TranscriptModel fetchContent(AudioInputStream recording) throws UnirestException, IOException, HSException, InterruptedException {
    // Returns null rather than an empty transcript when speech is disabled, so callers must check
    // for null.
    if (model == null) {
      return null;
    }
    byte[] bytes = recording.readAllBytes(); // each try sends the whole recording
    // Each attempt wraps the buffered bytes in a new `AudioInputStream` with the recording's
    // original format and frame length, so a retry reads the same audio from its start. The values
    // 5 and 5000L are passed to `Service.retry`.
    return Service.retry(() -> model.fetchContent(
        new AudioInputStream(new ByteArrayInputStream(bytes), recording.getFormat(), recording.getFrameLength())), 5, 5000L);
  }

  /**
   * With no model configured the upload is silently skipped, and nothing signals that.
   */
  public void upload(PartialContentModel contentModel) throws IOException, HSRequestException {
    if (model == null) {
      return;
    }
    model.upload(contentModel);
  }

  private ISpeechModel initModel() throws HSRequestException {
    String model = ServiceConfiguration.getSpeechModel();

    // Only these five names are accepted, and the empty name yields a null model.
    return switch (model) {
      case "" -> null;
      case "MockedSpeechModel" -> new MockedSpeechModel();
      case "AzureSpeechModel" -> new AzureSpeechModel();
      case "AmazonTranscribeModel" -> new AmazonTranscribeModel();
      case "GoogleSpeechModel" -> new GoogleSpeechModel();
      case "WhisperSpeechModel" -> new WhisperSpeechModel();
      default -> throw new HSRequestException("SpeechFactory does not support class: " + model);
    };
  }

  @Override
  public IServiceModel get() {
    return model;
  }
}
