package com.telsalix.search.model.service;

import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.model.PartialContentModel;

import java.io.IOException;
import java.util.List;

import javax.sound.sampled.AudioInputStream;

public interface ISpeechModel extends IServiceModel {

    List<TagModel> fetch(AudioInputStream audio) throws HSException;

    /**
     * Submit content to the upload service for audio transcription.
     *
     * @param contentModel to speech to text upload
     * @throws IOException on I/O error
     */
    void upload(PartialContentModel contentModel) throws IOException, HSRequestException;

    float getThreshold();

    /**
     * @return Maximum number of best items to include, if applicable
     */
    int getBest();
}
