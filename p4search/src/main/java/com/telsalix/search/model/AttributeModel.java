package com.telsalix.search.model;

/**
 * A file attribute of an asset (key and value), as indexed under {@code attributes}.
 */
public class AttributeModel {

    private String key;
    private String value;

    /**
     * An auto-detected tag, keyed as P4JavaHelper stores it: {@code dam_autotag_<tag>}.
     *
     * @param tag the detected tag
     */
    public AttributeModel(final String tag) {
        // Trimmed and lower-cased once, so the key suffix and the value agree. For example, " Red
        // Car " gives the value "red  car" and the key prefix plus "red_car", because a run of
        // whitespace becomes one underscore.
        final String value = tag.trim().toLowerCase();
        this.key = PartialAssetModel.TAG_AUTO_DETECT + value.replaceAll("\\s+", "_");
        this.value = value;
    }

    public AttributeModel(final String key, final String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return key + ":" + value;
    }
}
