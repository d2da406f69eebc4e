/*
 * Contract for speech services: a URL, transcription of an audio stream into a `TranscriptModel`,
 * upload of partial content, and threshold and result count settings.
 */
package com.telsalix.search.model.service;

import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.model.PartialContentModel;

import java.io.IOException;

import javax.sound.sampled.AudioInputStream;

public interface ISpeechModel extends IServiceModel {

  String getUrl() throws HSException;

  TranscriptModel fetchContent(AudioInputStream recording) throws HSException;

  void upload(PartialContentModel contentModel) throws IOException, HSRequestException;

  float getThreshold();

  int getBest();
}
