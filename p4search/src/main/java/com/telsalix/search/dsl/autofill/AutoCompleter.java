package com.telsalix.search.dsl.autofill;

import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.search.exception.HSElasticException;
import com.telsalix.search.exception.HSIndexException;
import com.telsalix.search.exception.HSUnauthorized;

import io.javalin.http.Context;

import java.io.IOException;
import java.util.List;

/**
 * The autofill interface responsible for updating an autofill cache.
 * <p>
 * This interface additionally provides a few functions the DSL uses to delegate its operations.
 */
public interface AutoCompleter extends FileTypeStats {

    /**
     * Populate the autocomplete cache from elastic.
     * @return Total elements added to the cache
     */
    long populate() throws HSElasticException, IOException, HSIndexException;

    /**
     * Fetch the keyword for the completer; this is used to get buckets for the elastic aggregation query
     * @return Welldef keyword value
     */
    String getKeyword();

    /**
     * Update any/all permissions for this completer.
     * @param ctx Javalin Context object from an AbstractController
     */
    void setPermission(Context ctx) throws P4JavaException, HSUnauthorized;

    /**
     * Fetch autocomplete values from cache beginning with an arbitrary prefix
     * @param prefix Seed of value to return
     * @param size Maximum number of matches to return
     * @return N values beginning with prefix
     */
    List<String> getSuggested(String prefix, int size);

    /**
     * Fetch popular autocomplete values from cache beginning with an arbitrary prefix
     * @param prefix Seed of value to return
     * @param size Maximum number of matches to return
     * @return N values beginning with prefix
     */
    List<String> getPopular(String prefix, int size);
}
