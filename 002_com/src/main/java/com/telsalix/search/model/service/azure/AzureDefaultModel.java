/*
 * Base for clients that send image bytes to an Azure vision REST endpoint and turn the JSON reply
 * into TagModel objects. Host, language, key, threshold and best count are read from
 * ServiceConfiguration once, in the constructor. fetch reads the stream into memory, posts it to
 * the subclass's getUrl with the subscription key header, and runs HSException.check on the
 * response. It then hands the body to the subclass's build. isUp probes the models endpoint, and
 * getHost validates and normalizes the configured host.
 */
package com.telsalix.search.model.service.azure;

import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.model.service.IDetectModel;
import com.telsalix.search.model.service.TagModel;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import kong.unirest.HttpResponse;
import kong.unirest.Unirest;
import kong.unirest.UnirestException;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AzureDefaultModel implements IDetectModel {

    private static final Logger LOGGER = LoggerFactory.getLogger(AzureDefaultModel.class);

    private final String host;
    private final String lang;
    private final String key;
    private final float threshold;
    private final int best;

    /**
     * Later changes to ServiceConfiguration do not reach an existing instance, because these final
     * fields are set only here.
     */
    public AzureDefaultModel() {
        this.host = ServiceConfiguration.getAutoDetectHost();
        this.lang = ServiceConfiguration.getAutoDetectLang();
        this.key = ServiceConfiguration.getAutoDetectKey();
        this.threshold = ServiceConfiguration.getAutoThreshold();
        this.best = ServiceConfiguration.getAutoBest();
    }

    /**
     * Prepare HTTP call to image service endpoint
     */
    public abstract String getUrl() throws HSException;

    /**
     * Decodes the JSON response from Azure
     *
     * @param json response from Azure
     * @return tag model object
     */
    abstract List<TagModel> build(final String json);

    @Override
    public boolean isUp() {
        try {
            // getHost supplies the trailing slash, so the relative path is appended directly; if
            // the host lacks a scheme, getHost throws and the catch below turns that into false.
            String url = getHost() + "vision/v3.2/models";
            HttpResponse<String> response = Unirest.get(url)
                    .header("Ocp-Apim-Subscription-Key", getKey())
                    .asString();

            HSException.check(response);
        } catch (Exception e) {
            // Any failure, whether from the request, the host check or HSException.check, is
            // logged at warn level and reported as the service being down.
            LOGGER.warn(e.getLocalizedMessage());
            return false;
        }
        return true;
    }

    /**
     * Run image analysis on current Azure endpoint
     *
     * @param content to detect keywords on
     */
    @Override
    public List<TagModel> fetch(InputStream content)
            throws UnirestException, HSException, IOException, InterruptedException {

        // The whole image is buffered in memory before sending, and the stream is not closed here.
        byte[] bytes = IOUtils.toByteArray(content);

        HttpResponse<String> response = Unirest.post(getUrl())
                .header("Ocp-Apim-Subscription-Key", getKey())
                .header("Content-Type", "application/octet-stream")
                .body(bytes)
                .asString();

        // The check runs before build, so build is reached only after the response has passed it.
        HSException.check(response);
        String responseJson = response.getBody();
        return build(responseJson);
    }

    /**
     * Append slash if required for correct URL formatting.
     *
     * @return Azure host endpoint
     */
    @Override
    public String getHost() throws HSRequestException {
        // The prefix test accepts both http and https, and rejects a bare host name.
        if (!host.startsWith("http")) {
            throw new HSRequestException("Azure host missing protocol http(s)");
        }
        return host.endsWith("/") ? host : host + "/";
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
    public String getLang() {
        return lang;
    }

    @Override
    public String getKey() {
        return key;
    }

    /**
     * Image height, width and format in package-private fields; as a non-static inner class, each
     * instance is tied to an enclosing AzureDefaultModel.
     */
    public class Metadata {
        int height;
        int width;
        String format;
    }
}
