package com.telsalix.search.model;

import com.google.gson.Gson;
import com.telsalix.p4java.core.file.IExtendedFileSpec;
import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.search.exception.HSIndexException;
import com.telsalix.search.model.service.TagModel;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class represents the asset data model saved into elastic index
 * for the provided P4Java file spec
 */
public class PartialAssetModel extends DefaultFileModel implements IDataModel {
    private static final Logger LOGGER = LoggerFactory.getLogger(PartialAssetModel.class);

    public static final String TAG_BLUR = "blur";
    public static final String TAG_THUMB = "thumb";
    public static final String TAG_DAM = "dam";
    public static final String TAG_PREVIEW = "preview";
    public static final String TAG_3D_MODEL = "model";
    public static final String TAG_BLUR_SIZE = "blur_size";
    /**
     * TAG_USER, TAG_AUTO_DETECT and TAG_CUSTOM are key prefixes. TAG_DESC, TAG_STATS and
     * TAG_DIMENSION are exact keys.
     */
    public static final String TAG_USER = "dam_tag_";
    public static final String TAG_DESC = "dam_description";
    public static final String TAG_AUTO_DETECT = "dam_autotag_";
    public static final String TAG_CUSTOM = "dam_custom_";
    // the asset's scene model data
    public static final String TAG_STATS = "dam_scene_stats";
    // the asset's dimension data
    public static final String TAG_DIMENSION = "dam_dimension";
    // ribbon attributes
    public static final String TAG_RIBBON = "dam_ribbon";
    public static final String TAG_RIBBON_JSON = "dam_ribbon_json";

    private String blur;
    private String blurSize;
    private List<TagModel> detected;
    private List<AttributeModel> attributes;
    private Map<String, Object> customAttributes;
    private SceneStatsModel sceneStats;
    private PixelModel dimension;


    /**
     * Leaves the attribute collections null. The attribute methods create the list on first use.
     */
    public PartialAssetModel() {
        super(ModelType.ASSET);
    }

    public PartialAssetModel(IExtendedFileSpec file) throws HSIndexException {
        super(file, ModelType.ASSET);
        detected = null;
        attributes = new ArrayList<>();
        customAttributes = new HashMap<>();
        sceneStats = null;
        dimension = null;
    }

    public PartialAssetModel(IFileSpec file) throws HSIndexException {
        super(file, ModelType.ASSET);
        detected = null;
        attributes = new ArrayList<>();
        customAttributes = new HashMap<>();
        sceneStats = null;
        dimension = null;
    }

    public String getBlur() {
        return blur;
    }

    public String getBlurSize() {
        return blurSize;
    }

    public void setBlur(String blur) {
        this.blur = blur;
    }

    public void setBlurSize(String blurSize) {
        this.blurSize = blurSize;
    }

    /**
     * Overwrites both blur fields with the thumbnail's values, including nulls.
     */
    public void addBlur(ThumbModel thumbModel) {
        this.blur = thumbModel.getBlur();
        this.blurSize = thumbModel.getBlurSize();
    }

    // Entity's attributes
    // 1. Detected tags from machine learning
    public List<TagModel> getDetected() {
        return detected;
    }

    // 2. Having both: "dam_tag_xxx" and "dam_description" as attributes : separated
    public List<AttributeModel> getAttributes() {
        return attributes;
    }

    public Map<String, Object> getCustomAttributes() {
        return customAttributes;
    }

    // the asset's scene model data
    public SceneStatsModel getSceneStats() {
        return sceneStats;
    }

    // the asset's dimension data
    public PixelModel getDimension() {
        return dimension;
    }


    //////////////////
    // SETTERS
    //////////////////

    // 1. Detected tags from machine learning
    public void setDetected(List<TagModel> detected) {
        this.detected = detected;
    }


    // the asset's scene model data
    public void setSceneStats(SceneStatsModel sceneStats) {
        this.sceneStats = sceneStats;
    }

    // the asset's dimension data
    public void setDimension(PixelModel dimension) {
        this.dimension = dimension;
    }

    /**
     * Works on the argument, not the detected field. Each comma part becomes its own attribute:
     * "blue,black" gives "blue" and "black". Parts are not trimmed, so "blue, black" gives "
     * black".
     */
    public void addDetectedToAttributes(List<TagModel> detected) {
        if (attributes == null)
            attributes = new ArrayList<>();

        // no detected tags stored - no tags have been uploaded with the blob
        if (detected == null)
            return;

        // save detected tags in the attributes
        for (TagModel tag : detected) {
            String tagString = tag.getTag();
            // Some detected tags can be "blue,black"
            // split detected values and save as individual attributes
            for (String part : tagString.split(",")) {
                addAttribute(new AttributeModel(part));
            }
        }
    }

    public void addAttributes(Map<String, byte[]> map) {
        if (attributes == null)
            attributes = new ArrayList<>();

        if (map == null)
            return;

        // we need to split stored attributes from "dam_tag_" and "dam_description"
        for (Map.Entry<String, byte[]> entry : map.entrySet()) {
            String key = entry.getKey();

            // Only "dam_tag_" prefixed keys and the exact "dam_description" key pass. All other
            // keys are ignored.
            if (!key.startsWith(TAG_USER) && !key.equals(TAG_DESC))
                continue;

            // Stored values are decoded as UTF-8.
            String value = new String(entry.getValue(), StandardCharsets.UTF_8);
            AttributeModel attribute = new AttributeModel(key, value);
            LOGGER.debug("addAttributes: " + attribute);
            addAttribute(attribute);
        }
    }

    public void addExistingDetected(Map<String, byte[]> map) {
        if (attributes == null)
            attributes = new ArrayList<>();

        if (map == null)
            return;

        // we need to split stored attributes from "dam_autotag_" attributes
        for (Map.Entry<String, byte[]> entry : map.entrySet()) {
            String key = entry.getKey();

            // The value is decoded for every key, even though only "dam_autotag_" keys are kept.
            String value = new String(entry.getValue(), StandardCharsets.UTF_8);
            if (key.startsWith(TAG_AUTO_DETECT)) {
                AttributeModel attribute = new AttributeModel(key, value);
                addAttribute(attribute);
            }
        }
    }

    /**
     * Keys are compared ignoring case and the first one added wins, so the call order decides
     * which value survives a duplicate.
     */
    private void addAttribute(AttributeModel attribute) {
        if (attributes == null)
            attributes = new ArrayList<>();

        // don't add tags that have already exist
        for (AttributeModel a : attributes) {
            // consider both stored attributes and already auto-detected tags
            if (a.getKey().equalsIgnoreCase(attribute.getKey()))
                return;
        }

        // if no such attribute - add to list
        attributes.add(attribute);
    }

    /**
     * Each "dam_custom_" value must be JSON with "key" and "value". For example, map key
     * "dam_custom_colour" holding {"key":"colour","value":"red"} stores colour → red. Malformed
     * JSON is logged and skipped, and a later entry with the same inner key overwrites an earlier
     * one.
     */
    public void addCustomAttributes(Map<String, byte[]> attributes) {
        if (attributes == null)
            return;

        // we need to split stored attributes from "dam_custom_" attributes
        for (Map.Entry<String, byte[]> entry : attributes.entrySet()) {
            String key = entry.getKey();
            String value = new String(entry.getValue(), StandardCharsets.UTF_8);

            if (key.startsWith(TAG_CUSTOM)) {
                try {
                    Gson gson = new Gson();
                    // use base object to deserialise first
                    CustomAttribute customAttribute = gson.fromJson(value, CustomAttribute.class);
                    String newKey = customAttribute.getKey();
                    if (key.contains(newKey)) {
                        // keys match, store the generic value
                        customAttributes.put(newKey, customAttribute.getValue());
                        LOGGER.debug("addCustomAttributes: " + customAttribute);
                    } else {
                        // keys don't match. May be formatting problem.
                        LOGGER.error("Keys don't match. Custom attribute not indexed: " + key);
                    }
                } catch (Exception e) {
                    // attribute value not correctly formatted
                    LOGGER.error("Incorrect format. Custom attribute not indexed: " + key);
                }

            }
        }
    }

    private static class CustomAttribute {
        /**
         * Transient, so Gson neither reads nor writes it; it stays null after deserialisation.
         */
        private transient String name;
        private String key;
        /**
         * Deserialised into Object, so JSON numbers arrive as Double and JSON objects as maps.
         */
        private Object value;

        public CustomAttribute() {
        }

        public String getName() {
            return name;
        }

        public String getKey() {
            return key;
        }

        public Object getValue() {
            return value;
        }

        @Override
        public String toString() {
            return key + ":" + value;
        }
    }

    // the asset's scene model data
    public void addSceneModelData(Map<String, byte[]> attributes) {
        // A missing or empty entry leaves the scene stats unchanged. The map itself must not be
        // null.
        String json = readJsonFromMap(attributes, TAG_STATS);
        if (json == null) return;

        Gson gson = new Gson();
        sceneStats = gson.fromJson(json, SceneStatsModel.class);
    }

    // the asset's dimension data (width and height)
    public void addDimensionData(Map<String, byte[]> attributes) {
        String json = readJsonFromMap(attributes, TAG_DIMENSION);
        if (json == null) return;

        Gson gson = new Gson();
        dimension = gson.fromJson(json, PixelModel.class);
    }

    /**
     * Generic read JSON data from attributes map
     *
     * @param attributes entity attributes
     * @param key            the key of the JSON object
     * @return stored JSON data if any present for the key
     */
    private String readJsonFromMap(Map<String, byte[]> attributes, String key) {
        // A missing key and an empty value both yield null, so callers treat them alike.
        if (!attributes.containsKey(key))
            return null;

        byte[] entry = attributes.get(key);
        if (entry.length == 0)
            return null;

        return new String(entry, StandardCharsets.UTF_8);
    }
}
