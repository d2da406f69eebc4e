package com.telsalix.search.model.service;

import com.telsalix.search.exception.HSRequestException;

/**
 * Interface for Service Models.
 *
 */
public interface IServiceModel {

  /**
   * Is service available.
   * @return true if service is up.
   */
  boolean isUp();

  /**
   * Any human readable name associated with the service.
   * @return service name.
   */
  String getName();

  /**
   * Any things really like a URL, ENV... endpoint.
   * @return service endpoint.
   */
  String getHost() throws HSRequestException;

  /**
   * Language preference for the service.
   * @return user preference
   */
  String getLang();

  /**
   * Any key for REST API.
   * @return the key
   */
  String getKey();
}
