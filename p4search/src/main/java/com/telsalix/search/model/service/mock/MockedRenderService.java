/*
 * Implements the render interface without doing any work. render reports success for any request,
 * even null, because it never reads it; isUp reports true, and host, language and key are null.
 */
package com.telsalix.search.model.service.mock;

import com.telsalix.search.model.RenderRequestModel;
import com.telsalix.search.model.service.IRenderModel;

public class MockedRenderService implements IRenderModel {
    @Override
    public boolean render(RenderRequestModel renderRequestModel) {
        return true;
    }

    @Override
    public boolean isUp() {
        return true;
    }

    @Override
    public String getName() {
        return "Mocked Render Service";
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
}
