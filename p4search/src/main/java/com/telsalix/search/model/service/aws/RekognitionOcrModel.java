/*
 * Runs AWS Rekognition text detection on an image and returns each detected word as a TagModel
 * with its bounding polygon. It shares the auto-detect host, key and language with the label
 * model. fetch buffers the stream, builds a one-off client, calls detectText and closes the
 * client, then converts only word detections. Confidences stay on Rekognition's 0–100 scale,
 * unlike the label model.
 */
package com.telsalix.search.model.service.aws;

import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.model.service.IOcrModel;
import com.telsalix.search.model.service.TagModel;

import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.services.rekognition.RekognitionClient;
import software.amazon.awssdk.services.rekognition.model.DetectTextRequest;
import software.amazon.awssdk.services.rekognition.model.DetectTextResponse;
import software.amazon.awssdk.services.rekognition.model.Image;
import software.amazon.awssdk.services.rekognition.model.Point;
import software.amazon.awssdk.services.rekognition.model.TextDetection;
import software.amazon.awssdk.services.rekognition.model.TextTypes;

/**
 * Using AWS Rekognition OCR service
 */
public class RekognitionOcrModel extends AWSDefaultModel implements IOcrModel {

    private static final Logger LOGGER = LoggerFactory.getLogger(RekognitionOcrModel.class);

    @Override
    public String getName() {
        return "AWS Rekognition - Optical Character Recognition";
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
            // Reports down when the region cannot be resolved or is not in the SDK's region list
            // for Rekognition; the cause is only logged.
            return RekognitionClient.serviceMetadata().regions().contains(getRegion());
        } catch (Exception e) {
            LOGGER.warn(e.getLocalizedMessage());
            return false;
        }
    }

    @Override
    public List<TagModel> fetch(InputStream stream) throws HSRequestException, IOException {
        SdkBytes bytes = SdkBytes.fromInputStream(stream);
        Image image = Image.builder().bytes(bytes).build();
        RekognitionClient rekognitionClient = getRekognitionClient();

        // No filters are set on the request, so the zero threshold and best values returned below
        // play no part in detection.
        DetectTextRequest request = DetectTextRequest
                .builder()
                .image(image)
                .build();

        DetectTextResponse result;
        try (rekognitionClient) {
            result = rekognitionClient.detectText(request);
        }
        List<TagModel> tagModels = new ArrayList<>();
        for (TextDetection text : result.textDetections()) {
            // Rekognition returns both LINE and WORD entries for the same text. Keeping only words
            // means each word appears once instead of also inside its line.
            if (text.type() != TextTypes.WORD) continue;
            // The confidence is not divided by 100, so a word at 92.3 keeps 92.3, whereas the
            // label model would store 0.923.
            TagModel tag = new TagModel(text.detectedText(), text.confidence());
            tagModels.add(tag);

            List<Point2D.Float> positions = new ArrayList<>();
            // Polygon coordinates are fractions of the image width and height, not pixels.
            List<Point> points = text.geometry().polygon();
            for (Point point : points) {
                Float x = point.x();
                Float y = point.y();
                Point2D.Float p = new Point2D.Float(x, y);
                positions.add(p);
            }
            // The tag is already in the list, so setting its positions here updates the same
            // object the caller receives.
            tag.setPositions(positions);

        }
        return tagModels;
    }

    @Override
    public float getThreshold() {
        return 0;
    }

    @Override
    public int getBest() {
        return 0;
    }
}
