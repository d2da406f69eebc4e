package com.telsalix.search.model.service;

import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.model.service.aws.RekognitionLabelsModel;
import com.telsalix.search.model.service.azure.AzureObjectsModel;
import com.telsalix.search.model.service.azure.AzureTagsModel;
import com.telsalix.search.model.service.google.GoogleLabelModel;
import com.telsalix.search.model.service.local.DeepDetectModel;
import com.telsalix.search.model.service.mock.MockedTagsModel;
import com.telsalix.search.service.Service;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import kong.unirest.UnirestException;

/**
 * Selects the image detection model from the service configuration.
 */
public class DetectFactory extends ServiceFactory {

    private static final int MIN_SIZE = 80;
    private final IDetectModel model;

    public DetectFactory() throws HSRequestException {
        model = initModel();
    }

    public List<TagModel> fetch(InputStream image) throws UnirestException, IOException, HSException, InterruptedException {
        // With no model configured the stream is never read, so the caller's stream is left
        // untouched.
        byte[] bytes = model == null ? null : image.readAllBytes(); // each try sends the whole image
        // A missing model gives an empty list, never null, so callers need no null check.
        return model == null ? new ArrayList<>()
                : Service.retry(() -> model.fetch(new ByteArrayInputStream(bytes)), 5, 5000L);
    }

    /**
     * Requires that minimum image size be at least 80 pixels
     * @param img to check size of
     * @return true if image meets minimum requirement
     */
    public static boolean checkSize(BufferedImage img) {
        // Both sides must reach 80 pixels: 80x80 passes, 80x79 fails.
        return img.getWidth() >= MIN_SIZE && img.getHeight() >= MIN_SIZE;
    }

    /***
     * Load the AI model named in the service configuration
     * @return reference to the selected AI service
     * @throws HSRequestException invalid AI selected
     */
    private IDetectModel initModel() throws HSRequestException {
        String model = ServiceConfiguration.getAutoDetectModel();
        // A null setting throws NullPointerException from this switch rather than disabling
        // detection.
        switch (model) {
            // An empty setting means detection is off, so fetch returns an empty list and get
            // returns null.
            case "" ->                      { return null; }
            case "MockedTagsModel" ->       { return new MockedTagsModel(); }
            case "AzureTagsModel" ->        { return new AzureTagsModel(); }
            case "AzureObjectsModel" ->     { return new AzureObjectsModel(); }
            case "DeepDetectModel" ->       { return new DeepDetectModel(); }
            case "GoogleLabelModel" ->      { return new GoogleLabelModel(); }
            case "RekognitionLabelsModel" -> { return new RekognitionLabelsModel(); }
            // An unknown name fails construction instead of quietly disabling detection.
            default -> throw new HSRequestException("DetectFactory does not support class: "+model);
        }
    }

    @Override
    public IServiceModel get() {
        // Null when no detection model is configured.
        return model;
    }
}
