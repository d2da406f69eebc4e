package com.telsalix.search.model;

import com.telsalix.search.model.service.TagModel;

import java.util.List;
import java.util.Map;

/**
 * A PatchAssetModel used for partial asset update
 */
@SuppressWarnings("unused")
public class PatchAssetModel extends ElasticModel implements IDataModel {

    /**
     * All fields are final and are set once in the constructor, so a patch cannot change after it
     * is built.
     */
    private final String id;
    private final String blur;
    private final String blurSize;
    private final List<TagModel> detected;
    private final List<AttributeModel> attributes;
    private final Map<String, Object> customAttributes;
    private final SceneStatsModel sceneStats;
    private final PixelModel dimension;

    /**
     * Create the model
     *
     * @param assetModel to patch
     */
    public PatchAssetModel(final PartialAssetModel assetModel) {
        // The patch carries the ASSET model type, the same as the asset documents it updates.
        super(ModelType.ASSET);
        // Only these eight fields are taken from the partial model. Any other field it holds is
        // left out of the patch. Null values are passed through unchanged.
        this.id = assetModel.getId();
        this.blur = assetModel.getBlur();
        this.blurSize = assetModel.getBlurSize();
        this.customAttributes = assetModel.getCustomAttributes();
        this.attributes = assetModel.getAttributes();
        this.detected = assetModel.getDetected();
        this.sceneStats = assetModel.getSceneStats();
        this.dimension = assetModel.getDimension();
    }

    /**
     * Get id
     *
     * @return id
     */
    @Override
    public String getId() {
        return id;
    }

    /**
     * Get the blur hash of the thumb
     *
     * @return blur
     */
    public String getBlur() {
        return blur;
    }

    /**
     * Get the blur size
     *
     * @return blurSize
     */
    public String getBlurSize() {
        return blurSize;
    }

    /**
     * Get the detected tags from the thumb
     *
     * @return detected
     */
    public List<TagModel> getDetected() {
        return detected;
    }

    /**
     * Get the attributes
     *
     * @return attributes
     */
    public List<AttributeModel> getAttributes() {
        return attributes;
    }

    /**
     * Get the custom attributes for the schema
     *
     * @return all custom attributes for the schema
     */
    public Map<String, Object> getCustomAttributes() {
        return customAttributes;
    }

    /**
     * Get the scene stats
     *
     * @return sceneStats
     */
    public SceneStatsModel getSceneStats() {
        return sceneStats;
    }

    /**
     * The width and height of this item
     *
     * @return dimension
     */
    public PixelModel getDimension() {
        return dimension;
    }

}
