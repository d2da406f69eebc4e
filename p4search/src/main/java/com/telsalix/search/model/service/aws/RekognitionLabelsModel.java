/*
 * Detects labels in an image with AWS Rekognition and returns them as TagModel entries with
 * confidences scaled to 0–1. fetch reads the whole stream into memory and builds a one-off client
 * from the auto-detect host and key, which the OCR model also uses. The label cap and the minimum
 * confidence come from configuration. The client is closed after the call, then each label is
 * converted in the order it is returned.
 */
package com.telsalix.search.model.service.aws;

import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.model.service.IDetectModel;
import com.telsalix.search.model.service.TagModel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import kong.unirest.UnirestException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.services.rekognition.RekognitionClient;
import software.amazon.awssdk.services.rekognition.model.DetectLabelsRequest;
import software.amazon.awssdk.services.rekognition.model.DetectLabelsResponse;
import software.amazon.awssdk.services.rekognition.model.Image;
import software.amazon.awssdk.services.rekognition.model.Label;

/**
 * Using AWS Labels auto-detection service
 */
public class RekognitionLabelsModel extends AWSDefaultModel implements IDetectModel {

    private static final Logger LOGGER = LoggerFactory.getLogger(RekognitionLabelsModel.class);

    @Override
    public String getName() {
        return "AWS Rekognition - Label detection";
    }

    @Override
    public String getHost() {
        return ServiceConfiguration.getAutoDetectHost();
    }

    @Override
    public String getLang() {
        return ServiceConfiguration.getAutoDetectLang();
    }

    @Override
    public String getKey() {
        return ServiceConfiguration.getAutoDetectKey();
    }

    @Override
    public boolean isUp() {
        try {
            // True only when the configured region appears in the SDK's region list for
            // Rekognition. A bad host or any other exception is logged and reported as down.
            return RekognitionClient.serviceMetadata().regions().contains(getRegion());
        } catch (Exception e) {
            LOGGER.warn(e.getLocalizedMessage());
            return false;
        }
    }

    @Override
    public List<TagModel> fetch(InputStream stream) throws UnirestException, HSException, IOException {
        // The stream is read to its end and buffered in memory before any request is made.
        SdkBytes bytes = SdkBytes.fromInputStream(stream);
        Image image = Image.builder().bytes(bytes).build();
        RekognitionClient rekognitionClient = getRekognitionClient();

        DetectLabelsRequest request = DetectLabelsRequest
                .builder()
                .image(image)
                .maxLabels(getBest())
                .minConfidence(getThreshold() * 100)
                .build();

        DetectLabelsResponse result;
        // The client is closed as soon as detectLabels returns or throws.
        try (rekognitionClient) {
            result = rekognitionClient.detectLabels(request);
        }
        List<TagModel> tagModels = new ArrayList<>();
        // An empty list comes back when no label meets the minimum confidence.
        for (Label label : result.labels()) {
            // Scaling back to the threshold's range means a label reported at 87.5 is stored as
            // 0.875.
            float confidence = label.confidence() / 100; // AWS return the result from 0 to 100
            TagModel tag = new TagModel(label.name(), confidence);
            tagModels.add(tag);
        }
        return tagModels;
    }

    @Override
    public float getThreshold() {
        return ServiceConfiguration.getAutoThreshold();
    }

    @Override
    public int getBest() {
        return ServiceConfiguration.getAutoBest();
    }
}
