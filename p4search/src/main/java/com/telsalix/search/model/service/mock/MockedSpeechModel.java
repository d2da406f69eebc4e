/*
 * Implements the speech interface with fixed answers and no input handling. upload discards the
 * content, and fetchContent ignores the audio stream and returns a transcript with text foo and
 * confidence 1.0. isUp reports true, URL, host, language and key are null, and threshold and best
 * are zero.
 */
package com.telsalix.search.model.service.mock;

import com.telsalix.search.exception.HSException;
import com.telsalix.search.model.PartialContentModel;
import com.telsalix.search.model.service.ISpeechModel;
import com.telsalix.search.model.service.TranscriptModel;

import javax.sound.sampled.AudioInputStream;

public class MockedSpeechModel implements ISpeechModel {
    @Override
    public void upload(PartialContentModel contentModel) {

    }

    @Override
    public String getUrl() throws HSException {
        return null;
    }

    @Override
    public TranscriptModel fetchContent(AudioInputStream audio) throws HSException {
        return new TranscriptModel("foo", 1.0f);
    }

    @Override
    public boolean isUp() {
        return true;
    }

    @Override
    public String getName() {
        return "Mocked Speech Model";
    }

    @Override
    public String getHost() {
        return null;
    }

    @Override
    public String getLang() {
        return null;
    }

    @Override
    public String getKey() {
        return null;
    }

    @Override
    public float getThreshold() {
        return 0.0f;
    }

    @Override
    public int getBest() {
        return 0;
    }
}
