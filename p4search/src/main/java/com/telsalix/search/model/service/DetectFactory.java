/*
 * Picks an image detection model from the service configuration and runs image tagging through it
 * with retries. The model is chosen once, in the constructor. Cloud models are refused unless the
 * AI terms are accepted, and the empty name leaves detection disabled with a null model. The
 * inherited status and description report on that same instance.
 */
package com.telsalix.search.model.service;

import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.model.service.aws.RekognitionLabelsModel;
import com.telsalix.search.model.service.azure.AzureObjectsModel;
import com.telsalix.search.model.service.azure.AzureTagsModel;
import com.telsalix.search.model.service.google.GoogleLabelModel;
import com.telsalix.search.model.service.local.ClipModel;
import com.telsalix.search.model.service.local.DeepDetectModel;
import com.telsalix.search.model.service.mock.MockedTagsModel;
import com.telsalix.search.model.service.openai.OpenAiDetectModel;
import com.telsalix.search.service.Service;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import kong.unirest.UnirestException;

public class DetectFactory extends ServiceFactory {

  /**
   * Null when the configured name is empty, in which case `fetch` returns an empty list.
   */
  private final IDetectModel model;

  /*
  * Minimum size for requests.
  */
  private static final int MIN_SIZE = 80;

  public DetectFactory() throws HSRequestException {
    this.model = initModel();
  }

  public List<TagModel> fetch(InputStream image) throws UnirestException, IOException, HSException, InterruptedException {
    if (model == null) {
      return new ArrayList<>();
    }

    byte[] bytes = image.readAllBytes(); // each try sends the whole image
    // A new `ByteArrayInputStream` is built inside the lambda so that every call of it starts at
    // the first byte. The values 5 and 5000L are passed to `Service.retry`.
    return Service.retry(() -> model.fetch(new ByteArrayInputStream(bytes)), 5, 5000L);
  }

  /**
   * Both sides must be at least 80 pixels, so an 80 by 79 image fails.
   */
  public static boolean checkSize(BufferedImage img) {
    return (img.getWidth() >= MIN_SIZE && img.getHeight() >= MIN_SIZE);
  }

  private IDetectModel initModel() throws HSRequestException {
    String model = ServiceConfiguration.getAutoDetectModel();
    // Only the five cloud models are gated on accepting the AI terms. Mock, DeepDetect, Clip and
    // the empty name skip this check.
    switch (model) {
      case "AzureTagsModel", "AzureObjectsModel", "GoogleLabelModel", "RekognitionLabelsModel", "OpenAiDetectModel" -> {
        if (!ServiceConfiguration.hasAcceptedAiTerms()) {
          throw new HSRequestException("AI terms have not been accepted. Please accept the terms to use this feature.");
        }
      }
      default -> {
      }
    }
    // The empty name disables detection, and any name not listed here throws, which makes the
    // constructor fail.
    return switch (model) {
      case "MockedTagsModel" -> new MockedTagsModel();
      case "AzureTagsModel" -> new AzureTagsModel();
      case "AzureObjectsModel" -> new AzureObjectsModel();
      case "DeepDetectModel" -> new DeepDetectModel();
      case "GoogleLabelModel" -> new GoogleLabelModel();
      case "RekognitionLabelsModel" -> new RekognitionLabelsModel();
      case "OpenAiDetectModel" -> new OpenAiDetectModel();
      case "ClipModel" -> new ClipModel();
      case "" -> null;
      default -> throw new HSRequestException("DetectFactory does not support class: " + model);
    };
  }

  @Override
  public IServiceModel get() {
    // May be null, which the inherited `status` reports as WARNING and `description` reports as
    // "Disabled".
    return model;
  }
}
