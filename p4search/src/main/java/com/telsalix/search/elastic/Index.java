package com.telsalix.search.elastic;

import com.telsalix.search.exception.HSElasticException;
import com.telsalix.search.exception.HSIndexException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.model.IDataModel;

import java.io.IOException;
import java.util.List;

/**
 * Indexing contract for data models, with one call for a single document and one bulk call for a
 * list. Both declare the same four checked exceptions, so callers handle one set for either path.
 */
public interface Index {

    /**
     * Index a single model
     *
     * @param model    - doc model
     * @throws IOException        if write to elastic fails
     * @throws HSRequestException if request is invalid
     * @throws HSElasticException elastic error
     * @throws HSIndexException   if indexing fails
     */
    void safeIndex(IDataModel model) throws IOException, HSRequestException, HSElasticException, HSIndexException;

    /**
     * Index list of models (bulk)
     *
     * @param models   - list of doc models
     * @throws IOException        if write to elastic fails
     * @throws HSRequestException if request is invalid
     * @throws HSElasticException elastic error
     * @throws HSIndexException   if indexing fails
     */
    void safeBulkIndex(List<IDataModel> models) throws IOException, HSRequestException, HSElasticException, HSIndexException;
}
