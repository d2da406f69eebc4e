/*
 * Holds one speech transcript with its confidence; the confidence is a boxed Float so it may be
 * null, and only the transcript has a getter.
 */
package com.telsalix.search.model.service;

import com.telsalix.search.model.DefaultModel;

/**
 * Model for a speech transcript; includes a confidence value.
 */
@SuppressWarnings("unused")
public class TranscriptModel extends DefaultModel {

  private final String transcript;
  private final Float confidence;

  public TranscriptModel(String transcript, Float confidence) {
    this.transcript = transcript;
    this.confidence = confidence;
  }

  public String getTranscript() {
    return transcript;
  }
}
