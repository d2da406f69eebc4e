/*
 * Chooses an OCR model once, in the constructor, from the configured name and forwards image text
 * requests to it. The empty name leaves OCR disabled with a null model. Any unknown name makes
 * construction throw `HSRequestException`.
 */
package com.telsalix.search.model.service;

import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.model.service.aws.RekognitionOcrModel;
import com.telsalix.search.model.service.azure.AzureOcrModel;
import com.telsalix.search.model.service.google.GoogleOcrModel;
import com.telsalix.search.model.service.mock.MockedOcrModel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import kong.unirest.UnirestException;

public class OcrFactory extends ServiceFactory {

  private final IOcrModel model;

  public OcrFactory() throws HSRequestException {
    this.model = initModel();
  }

  public List<TagModel> fetch(InputStream image) throws UnirestException, IOException, HSException, InterruptedException {
    // With OCR disabled, callers get an empty list rather than null.
    if (model == null) {
      return new ArrayList<>();
    }
    // The stream is passed to the model as is, with no retry.
    return model.fetch(image);
  }

  private IOcrModel initModel() throws HSRequestException {
    String model = ServiceConfiguration.getOcrModel();
    // Only these four names are accepted. Any other name, including a differently cased one,
    // throws.
    return switch (model) {
      case "" -> null;
      case "MockedOcrModel" -> new MockedOcrModel();
      case "AzureOcrModel" -> new AzureOcrModel();
      case "RekognitionOcrModel" -> new RekognitionOcrModel();
      case "GoogleOcrModel" -> new GoogleOcrModel();
      default -> throw new HSRequestException("OcrFactory does not support class: " + model);
    };
  }

  @Override
  public IServiceModel get() {
    return model;
  }
}
