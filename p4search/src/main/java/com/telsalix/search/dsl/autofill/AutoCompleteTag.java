/*
 * Autocompletes user tags stored as attribute keys, keeping only the text after DAM_TAG_PREFIX.
 */
package com.telsalix.search.dsl.autofill;

import co.elastic.clients.elasticsearch._types.aggregations.CompositeBucket;

import com.telsalix.search.exception.HSIndexException;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class AutoCompleteTag extends DefaultAutoFill implements AutoFill {
    public static final String DAM_TAG_PREFIX = "dam_tag_";
    public AutoCompleteTag() {
        super();
    }

    @Override
    public String getKeyword() {
        return "attributes.key.keyword";
    }

    /**
     * Strips the prefix before storing, e.g. "dam_tag_red" becomes "red"; a key lacking the prefix
     * becomes empty and addItemOffline then skips it.
     */
    @Override
    public void addBulkOffline(List<CompositeBucket> buckets) throws HSIndexException {
        for(CompositeBucket b : buckets) {
            final String key = b.key().get("bucket").stringValue();
            final String userTag = StringUtils.substringAfter(key, DAM_TAG_PREFIX);
            this.addItemOffline(userTag, b.docCount());
        }
    }

    /**
     * Live additions strip the same prefix, so both paths store bare tag names.
     */
    @Override
    public void addItem(String key, long count) throws HSIndexException {
        final String userTag = StringUtils.substringAfter(key, DAM_TAG_PREFIX);
        super.addItem(userTag, count);
    }
}
