/*
 * Shared base for the image models that call the Azure Computer Vision REST API, reading host,
 * language, key, confidence threshold and result cap from ServiceConfiguration once per instance.
 * fetch reads the whole input into a byte array and posts it to the subclass's getUrl with the
 * subscription key header. It checks the reply through HSException.check and hands the JSON body
 * to the subclass's build, which applies getThreshold and getBest. getHost validates and
 * normalises the base that every URL is built from.
 */
package com.telsalix.search.model.service.azure;

import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.model.service.IDetectModel;
import com.telsalix.search.model.service.TagModel;

import java.io.BufferedInputStream;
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

    /**
     * These are read when the instance is constructed, so configuration changes made afterwards
     * are not seen by an existing instance.
     */
    private final String host = ServiceConfiguration.getAutoDetectHost();
    private final String lang = ServiceConfiguration.getAutoDetectLang();
    private final String key = ServiceConfiguration.getAutoDetectKey();
    private final float threshold = ServiceConfiguration.getAutoThreshold();
    private final int best = ServiceConfiguration.getAutoBest();

    public abstract String getUrl() throws HSException;

    abstract List<TagModel> build(String json);

    /**
     * Check if target endpoint is running.
     *
     * @return true if service is running.
     */
    @Override
    public boolean isUp() {
        // Probes a model listing endpoint. Any exception, including a host rejected by getHost or
        // an error status rejected by HSException.check, is logged as a warning and reported as
        // down instead of being thrown.
        try {
            String url = getHost() + "vision/v3.2/models";
            HttpResponse<String> response = Unirest.get(url)
                    .header("Ocp-Apim-Subscription-Key", getKey()).asString();
            HSException.check(response);
            return true;
        } catch (Exception e) {
            LOGGER.warn(e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Fetch from a Azure Endpoint.
     *
     * @param content Input stream of image or video
     * @return detected tags.
     * @throws UnirestException unirest exception.
     * @throws HSException      on an error response.
     * @throws IOException      io exception
     */
    @Override
    public List<TagModel> fetch(InputStream content) throws UnirestException, HSException, IOException, InterruptedException {
        BufferedInputStream is = new BufferedInputStream(content);
        is.mark(Integer.MAX_VALUE);
        // The whole stream is held in memory, so the request size grows with the input.
        byte[] bytes = IOUtils.toByteArray(is);
        is.reset();

        HttpResponse<String> response = Unirest.post(getUrl())
                .header("Ocp-Apim-Subscription-Key", getKey())
                .header("Content-Type", "application/octet-stream")
                .body(bytes).asString();
        HSException.check(response);

        String responseJson = response.getBody();
        return build(responseJson);
    }

    /**
     * Only the http prefix is checked, so https passes too. A missing trailing slash is added so
     * subclasses can append paths that start without one; a host with or without the final slash
     * yields the same base.
     */
    @Override
    public String getHost() throws HSRequestException {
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
     * Gson fills these from the response's metadata object. AzureObjectsModel divides pixel
     * coordinates by this height and width.
     */
    public class Metadata {
        int height;
        int width;
        String format;
    }
}
