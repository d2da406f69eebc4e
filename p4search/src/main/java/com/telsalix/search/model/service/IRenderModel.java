package com.telsalix.search.model.service;

import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.model.RenderRequestModel;

/**
 * Interface for implementing a Render Service.
 *
 */
public interface IRenderModel extends IServiceModel {

  /**
   * Request to render an asset.
   * @param renderRequestModel w/ viewer path.
   * @return success status
   */
  boolean render(RenderRequestModel renderRequestModel) throws HSRequestException;
}
