/*
 * Gathers an asset's blur data, detected tags, attribute list and custom attributes for a partial
 * index update. Incoming attributes arrive as byte-array maps, are decoded as UTF-8, and are
 * routed by key prefix. Keys with the autotag prefix go through addExistingDetected.
 * Custom-prefixed keys are parsed as JSON into customAttributes. Other keys are kept by
 * addAttributes only if they match a configured attribute tag or equal "blur". Every attribute
 * goes through addAttribute, which drops a key already present ignoring case, so the first value
 * added for a key wins.
 */
package com.telsalix.search.model;

import com.google.gson.Gson;
import com.telsalix.p4java.core.file.IExtendedFileSpec;
import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSIndexException;
import com.telsalix.search.model.service.TagModel;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PartialAssetModel extends DefaultFileModel implements IDataModel {

    private final static Logger LOGGER = LoggerFactory.getLogger(PartialAssetModel.class);

    public static final String TAG_BLUR = "blur";
    public static final String TAG_THUMB = "thumb";
    public static final String TAG_DAM = "dam";
    public static final String TAG_PREVIEW = "preview";
    public static final String TAG_3D_MODEL = "model";

    public static final String TAG_BLUR_SIZE = "blur_size";
    public static final String TAG_AUTO_DETECT = "dam_autotag_";
    public static final String TAG_CUSTOM = "dam_custom_";

    private String blur;
    private String blurSize;
    private List<TagModel> detected;
    private List<AttributeModel> attributes;
    private Map<String, Object> customAttributes;

    public PartialAssetModel() {
        super(ModelType.ASSET);
    }

    public PartialAssetModel(IExtendedFileSpec file) throws HSIndexException {
        super(file, ModelType.ASSET);

        // The attribute list stays null until an add method creates it. The custom map starts
        // empty so addCustomAttributes can put into it directly.
        detected = null;
        attributes = null;
        customAttributes = new HashMap<>();
    }

    public PartialAssetModel(IFileSpec file) throws HSIndexException {
        super(file, ModelType.ASSET);

        detected = null;
        attributes = null;
        customAttributes = new HashMap<>();
    }

    public String getBlur() {
        return this.blur;
    }

    public String getBlurSize() {
        return this.blurSize;
    }

    public void setBlur(String blur) {
        this.blur = blur;
    }

    public void setBlurSize(String blurSize) {
        this.blurSize = blurSize;
    }

    /**
     * If a "blur" attribute is already present, the fields take the thumbnail's new values but the
     * attribute list keeps the old one, because addAttribute ignores duplicate keys.
     */
    public void addBlur(ThumbModel thumbModel) {
        this.blur = thumbModel.getBlur();
        this.blurSize = thumbModel.getBlurSize();
        addAttribute(new AttributeModel(TAG_BLUR, this.blur));
    }

    public List<TagModel> getDetected() {
        return this.detected;
    }

    public List<AttributeModel> getAttributes() {
        return this.attributes;
    }

    public Map<String, Object> getCustomAttributes() {
        return this.customAttributes;
    }

    public void setDetected(List<TagModel> detected) {
        this.detected = detected;
    }

    /**
     * The list is created before the null check, so callers get an empty list rather than null
     * even when detected is null.
     */
    public void addDetectedToAttributes(List<TagModel> detected) {
        if (this.attributes == null) {
            this.attributes = new ArrayList<>();
        }

        if (detected == null) {
            return;
        }

        for (TagModel tag : detected) {
            String tagString = tag.getTag();
            // Each tag string may hold several comma-separated parts, each becoming its own
            // attribute; for example "cat,dog" yields two entries.
            for (String part : tagString.split(",")) {
                addAttribute(new AttributeModel(part));
            }
        }
    }

    public void addAttributes(Map<String, byte[]> map) {
        if (this.attributes == null) {
            this.attributes = new ArrayList<>();
        }

        if (map == null) {
            return;
        }

        for (Map.Entry<String, byte[]> entry : map.entrySet()) {
            // An entry is tested against each configured prefix, and the break ensures it is added
            // at most once. If no prefixes are configured, the loop never runs and nothing is
            // added, not even "blur".
            for (String prefix : ServiceConfiguration.getAttributeTags()) {
                String key = entry.getKey();
                String value = new String(entry.getValue(), StandardCharsets.UTF_8);
                // Autotag and custom keys are excluded here whatever prefix they match, because
                // addExistingDetected and addCustomAttributes handle them.
                if (!key.startsWith(TAG_AUTO_DETECT) && !key.startsWith(TAG_CUSTOM) &&
                        (key.startsWith(prefix) || TAG_BLUR.equals(key))) {
                    AttributeModel attribute = new AttributeModel(key, value);
                    LOGGER.debug("addAttributes: " + attribute);
                    addAttribute(attribute);
                    break;
                }
            }
        }
    }

    public void addExistingDetected(Map<String, byte[]> map) {
        if (this.attributes == null) {
            this.attributes = new ArrayList<>();
        }

        if (map == null) {
            return;
        }

        for (Map.Entry<String, byte[]> entry : map.entrySet()) {
            String key = entry.getKey();
            String value = new String(entry.getValue(), StandardCharsets.UTF_8);
            // Only autotag-prefixed keys are kept, stored under their full key with the decoded
            // value.
            if (key.startsWith(TAG_AUTO_DETECT)) {
                AttributeModel attribute = new AttributeModel(key, value);
                addAttribute(attribute);
            }
        }
    }

    /**
     * A linear scan with a case-insensitive key match keeps the first value. For example, adding
     * "Color" and then "color" leaves only the "Color" entry.
     */
    private void addAttribute(AttributeModel attribute) {
        if (this.attributes == null) {
            this.attributes = new ArrayList<>();
        }

        for (AttributeModel existing : this.attributes) {
            if (existing.getKey().equalsIgnoreCase(attribute.getKey())) {
                return;
            }
        }
        this.attributes.add(attribute);
    }

    public void addCustomAttributes(Map<String, byte[]> attributes) {
        if (attributes == null) {
            return;
        }

        // Later entries that resolve to the same JSON key overwrite earlier ones in the map.
        for (Map.Entry<String, byte[]> entry : attributes.entrySet()) {
            String key = entry.getKey();
            String value = new String(entry.getValue(), StandardCharsets.UTF_8);
            if (key.startsWith(TAG_CUSTOM)) {
                try {
                    Gson gson = new Gson();
                    CustomAttribute customAttribute = gson.fromJson(value, CustomAttribute.class);
                    String newKey = customAttribute.getKey();

                    // The key stored is the one inside the JSON, and it only needs to occur
                    // somewhere in the map key. For example, map key "dam_custom_rating" with JSON
                    // key "rating" is accepted, while JSON key "size" is logged and skipped.
                    if (key.contains(newKey)) {
                        customAttributes.put(newKey, customAttribute.getValue());
                        LOGGER.debug("addCustomAttributes: " + customAttribute);
                    } else {
                        LOGGER.error("Keys don't match. Custom attribute not indexed: " + key);
                    }
                } catch (Exception e) {
                    LOGGER.error("Incorrect format. Custom attribute not indexed: " + key);
                }
            }
        }
    }

    /**
     * Gson target for a custom attribute value. The name field is transient, so Gson neither reads
     * nor writes it; only key and value come from the JSON. Value is typed Object, so any JSON
     * value type is accepted.
     */
    private static class CustomAttribute {
        transient private String name;
        private String key;
        private Object value;

        public CustomAttribute() {}

        public String getName() {
            return this.name;
        }

        public String getKey() {
            return this.key;
        }

        public Object getValue() {
            return this.value;
        }

        @Override
        public String toString() {
            return this.key + ":" + this.value;
        }
    }
}
