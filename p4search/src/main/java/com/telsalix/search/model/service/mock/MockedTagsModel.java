/*
 * Implements the detect interface with fixed answers. fetch never reads the image stream and
 * returns a new one-element list holding tag foo with confidence 1.0. isUp reports true, host,
 * language and key are null, and threshold and best count are zero.
 */
package com.telsalix.search.model.service.mock;

import com.telsalix.search.exception.HSException;
import com.telsalix.search.model.service.IDetectModel;
import com.telsalix.search.model.service.TagModel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import kong.unirest.UnirestException;

public class MockedTagsModel implements IDetectModel {
    @Override
    public List<TagModel> fetch(InputStream image) throws UnirestException, HSException, IOException {
        List<TagModel> list = new ArrayList<>();
        list.add(new TagModel("foo", 1.0f));
        return list;
    }

    @Override
    public boolean isUp() {
        return true;
    }

    @Override
    public String getName() {
        return "Mocked Tags Model";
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
