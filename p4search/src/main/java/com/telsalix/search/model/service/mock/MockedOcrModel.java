/*
 * Implements the OCR model interface with fixed answers. It reports itself as up and never reads
 * the image stream. It returns one tag, test text, with confidence 1.0. Host, language and key are
 * null, and threshold and best count are zero.
 */
package com.telsalix.search.model.service.mock;

import com.telsalix.search.model.service.IOcrModel;
import com.telsalix.search.model.service.TagModel;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MockedOcrModel implements IOcrModel {
    @Override
    public boolean isUp() {
        return true;
    }

    @Override
    public String getName() {
        return "Mocked OCR model";
    }

    @Override
    public List<TagModel> fetch(InputStream image) {
        // A new list is built on each call, so a caller that changes the result does not affect
        // later calls.
        List<TagModel> list = new ArrayList<>();
        list.add(new TagModel("test text", 1.0F));
        return list;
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
        return 0.0F;
    }

    @Override
    public int getBest() {
        return 0;
    }
}
