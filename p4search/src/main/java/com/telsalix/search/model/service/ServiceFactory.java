package com.telsalix.search.model.service;

import com.telsalix.search.configuration.ServiceStatus;

import lombok.extern.slf4j.Slf4j;

/**
 * Service Factories build Service Models. We could make
 * more generic if templated but perhaps not worth the boilerplate.
 *
 */
@Slf4j
public abstract class ServiceFactory {

  public abstract IServiceModel get();

  /**
   * Maps the model to a health status: null means the service is disabled (WARNING), and any
   * exception from get() or isUp() is logged and reported as FAIL.
   */
  public ServiceStatus.STATUS status() {
    try {
      IServiceModel model = get();
      if (model == null) {
        // Service disabled
        return ServiceStatus.STATUS.WARNING;
      }
      return model.isUp() ? ServiceStatus.STATUS.SUCCESS : ServiceStatus.STATUS.FAIL;
    } catch (Exception e) {
      log.warn(e.getLocalizedMessage());
      return ServiceStatus.STATUS.FAIL;
    }
  }

  /**
   * Unlike status(), exceptions from get() are not caught here.
   */
  public String description() {
    IServiceModel model = get();
    if (model == null) {
      // Service disabled
      return "Disabled";
    }
    return model.getName();
  }

}
