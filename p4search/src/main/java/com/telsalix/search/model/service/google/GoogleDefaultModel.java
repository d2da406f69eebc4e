/*
 * Shared base for the Vision image detectors. Subclasses supply the endpoint URL, the feature type
 * string and a JSON parser, and this class owns the configuration and the HTTP round trip. fetch
 * wraps the image in a GoogleRequestModel that is given this model, posts its JSON to getUrl(),
 * and checks the response with HSException.check. It then hands the body to the subclass's build.
 * isUp probes the same URL with an empty POST, and the settings are read from ServiceConfiguration
 * once, when each instance is created.
 */
package com.telsalix.search.model.service.google;

import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.model.DefaultModel;
import com.telsalix.search.model.service.IDetectModel;
import com.telsalix.search.model.service.TagModel;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import kong.unirest.HttpResponse;
import kong.unirest.Unirest;
import kong.unirest.UnirestException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** {@link IDetectModel} default model for Google */
public abstract class GoogleDefaultModel implements IDetectModel {
    private static final Logger LOGGER = LoggerFactory.getLogger(GoogleDefaultModel.class);
    /**
     * These fields are final and filled at construction, so a configuration change only reaches
     * models created after it.
     */
    private final String host = ServiceConfiguration.getAutoDetectHost();
    private final String lang = ServiceConfiguration.getAutoDetectLang();
    private final String key = ServiceConfiguration.getAutoDetectKey();
    private final float threshold = ServiceConfiguration.getAutoThreshold();
    private final int best = ServiceConfiguration.getAutoBest();

    abstract String getUrl();

    abstract String getType();

    abstract List<TagModel> build(String json);

    @Override
    public boolean isUp() {
        try {
            // The probe POST has no body. Any HSException or UnirestException is logged at warn
            // level and reported as down instead of being thrown.
            HttpResponse<String> response = Unirest.post(getUrl()).asString();
            HSException.check(response);
            return true;
        } catch (HSException | UnirestException e) {
            LOGGER.warn(e.getLocalizedMessage());
            return false;
        }
    }

    @Override
    public List<TagModel> fetch(InputStream image)
            throws UnirestException, HSException, IOException {
        DefaultModel request = new GoogleRequestModel(image, this);
        HttpResponse<String> response =
                Unirest.post(getUrl()).body(request.toJson()).asString();
        HSException.check(response);
        String responseJson = response.getBody();
        return build(responseJson);
    }

    @Override
    public String getHost() {
        // Ensures exactly one trailing slash so subclasses can append a relative path: both "host"
        // and "host/" become "host/".
        return host.endsWith("/") ? host : host + "/";
    }

    @Override
    public String getLang() {
        return lang;
    }

    @Override
    public float getThreshold() {
        return threshold;
    }

    @Override
    public int getBest() {
        return best;
    }

    @Override
    public String getKey() {
        return key;
    }
}
