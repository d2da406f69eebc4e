package com.telsalix.search.types;

import com.telsalix.search.model.ContentType;
import com.telsalix.search.preview.DefaultPreview;
import com.telsalix.search.preview.audio.AudioGraphPreview;
import com.telsalix.search.preview.digital.DigitalPreview;
import com.telsalix.search.preview.image.HeicPreview;
import com.telsalix.search.preview.image.ImagePreview;
import com.telsalix.search.preview.vector.VectorPreview;
import com.telsalix.search.preview.video.VideoPreview;

import java.util.List;

/**
 * The family of a file: its preview class (null when it has none) and the file kinds it covers.
 */
public enum Category {
    /**
     * Each category lists the values() of its types enum, so the last entry of each list is that
     * enum's _OTHER catch-all.
     */
    IMAGE(ImagePreview.class, ImageTypes.values()),
    VIDEO(VideoPreview.class, VideoTypes.values()),
    AUDIO(AudioGraphPreview.class, AudioTypes.values()),
    VECTOR(VectorPreview.class, VectorTypes.values()),
    DIGITAL(DigitalPreview.class, DigitalTypes.values()),
    HEIC(HeicPreview.class, HeicTypes.values()),
    SOURCE(null, SourceTypes.values()),
    EXECUTABLE(null, ExecutableTypes.values()),
    PACKAGE(null, PackageTypes.values()),
    COMPRESS(null, CompressTypes.values()),
    /**
     * These two hold only their catch-all kind, which has no extension or MIME type, so parse
     * always returns that kind.
     */
    UNKNOWN_TEXT(null, Unknown._TEXT),
    UNKNOWN(null, Unknown._OTHER);

    /**
     * The single catch-all kind of the two unknown categories.
     */
    private enum Unknown implements EnumTypes {
        /**
         * name() comes from Enum, which satisfies EnumTypes.name().
         */
        _TEXT, _OTHER;

        @Override
        public String getExt() {
            return null;
        }

        @Override
        public Mime getMime() {
            return null;
        }
    }

    private final Class<? extends DefaultPreview> previewClass;
    private final List<EnumTypes> types;

    Category(Class<? extends DefaultPreview> previewClass, EnumTypes... types) {
        this.previewClass = previewClass;
        this.types = List.of(types);
    }

    public Class<? extends DefaultPreview> getPreviewClass() {
        return previewClass;
    }

    public boolean supportsPreview() {
        return previewClass != null;
    }

    public List<EnumTypes> getTypes() {
        return types;
    }

    /**
     * @param type the content type of a file of this category
     * @return its kind, or the category's catch-all when it is not listed
     */
    public EnumTypes parse(ContentType type) {
        // Relies on the last listed type being the catch-all. Extensions are matched before MIME
        // types.
        return EnumTypes.parse(types, type.getMime(), type.getExt());
    }
}
