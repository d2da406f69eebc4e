package com.telsalix.search.dsl.autofill;

import com.telsalix.search.exception.HSIndexException;
import com.telsalix.search.types.Category;

import java.util.Map;
import java.util.Set;

/**
 * Counts kept per file extension (a live set that is served, and an offline set filled in the background),
 * and their statistics by file category.
 */
public interface FileTypeStats {

    /**
     * Add a count to an item of the live set.
     * @param item the item (file extension or the depot file it is taken from)
     * @param count the count to add
     */
    void addItem(String item, long count) throws HSIndexException;

    /**
     * Add a count to an item of the offline set.
     * @param item the item (file extension or the depot file it is taken from)
     * @param count the count to add
     */
    void addItemOffline(String item, long count) throws HSIndexException;

    /**
     * Clear the live and offline sets.
     */
    void clear();

    /**
     * Replace the live set by the offline set.
     */
    void goLive();

    /**
     * @param category a file category
     * @return the sum of the live counts of the category's extensions
     */
    long getCategoryCount(Category category);

    /**
     * @param category a file category
     * @return the live count of each of the category's extensions that has one
     */
    Map<String, Long> getTypes(Category category);

    /**
     * @param processed extensions already reported
     * @return the live count of every other extension
     */
    Map<String, Long> getOthers(Set<String> processed);

    /**
     * @return the sum of all live counts
     */
    long getTotal();
}
