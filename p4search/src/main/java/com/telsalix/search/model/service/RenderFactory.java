/*
 * Chooses a render service once, in the constructor, from configuration and forwards render
 * requests to it only when it exists and reports itself up. The empty name disables rendering, and
 * an unknown name makes construction throw.
 */
package com.telsalix.search.model.service;

import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.model.RenderRequestModel;
import com.telsalix.search.model.service.aws.AWSRenderService;
import com.telsalix.search.model.service.local.LocalRenderService;
import com.telsalix.search.model.service.mock.MockedRenderService;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RenderFactory extends ServiceFactory {

  private final IRenderModel model;

  public RenderFactory() throws HSRequestException {
    this.model = initModel();
  }

  /**
   * Returns false without rendering when no service is configured, logged at debug, or when `isUp`
   * is false, logged at info. Otherwise it returns the service's own result.
   */
  public boolean render(RenderRequestModel renderRequestModel) throws HSException {
    if (model == null) {
      log.debug("Render service not configured.");
      return false;
    }
    if (!model.isUp()) {
      log.info("Render service not available.");
      return false;
    }
    return model.render(renderRequestModel);
  }

  private IRenderModel initModel() throws HSRequestException {
    String model = ServiceConfiguration.getRenderService();
    // Only these three names are accepted, and any other name throws `HSRequestException`.
    return switch (model) {
      case "" -> null;
      case "MockedRenderService" -> new MockedRenderService();
      case "AWSRenderService" -> new AWSRenderService();
      case "LocalRenderService" -> new LocalRenderService();
      default -> throw new HSRequestException("RenderFactory does not support class: " + model);
    };
  }

  @Override
  public IServiceModel get() {
    return model;
  }
}
