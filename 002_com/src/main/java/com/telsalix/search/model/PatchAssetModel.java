/*
 * Holds the id, blur fields, detected tags, attributes and custom attributes of a
 * PartialAssetModel as an asset-typed ElasticModel. The constructor stores the references returned
 * by the source's getters, so the list and map objects are shared with the source rather than
 * copied. Later changes to the source's collections therefore show here, and null fields stay
 * null.
 */
package com.telsalix.search.model;

import com.telsalix.search.model.service.TagModel;

import java.util.List;
import java.util.Map;

public class PatchAssetModel extends ElasticModel implements IDataModel {

    private final String id;
    private final String blur;
    private final String blurSize;
    private final List<TagModel> detected;
    private final List<AttributeModel> attributes;
    private final Map<String, Object> customAttributes;

    public PatchAssetModel(PartialAssetModel assetModel) {
        super(ModelType.ASSET);

        this.id = assetModel.getId();
        this.blur = assetModel.getBlur();
        this.blurSize = assetModel.getBlurSize();
        this.customAttributes = assetModel.getCustomAttributes();
        this.attributes = assetModel.getAttributes();
        this.detected = assetModel.getDetected();
    }

    @Override
    public String getId() {
        return this.id;
    }

    public String getBlur() {
        return this.blur;
    }

    public String getBlurSize() {
        return this.blurSize;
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
}
