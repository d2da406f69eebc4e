/*
 * Recognises the HEIF image family by file extension only. isHeif passes a null MIME type, and
 * Mime.equals(null) is false.
 */
package com.telsalix.search.types;

import java.util.List;

/**
 * HEIF container images, previewed by {@link com.telsalix.search.preview.image.HeicPreview}.
 */
public enum HeicTypes implements EnumTypes {
    _HEIC("heic", "image/heic"),
    _HEIF("heif", "image/heif"),
    _AVIF("avif", "image/avif"),
    _OTHER(null, null);

    private final String ext;
    private final Mime mime;

    HeicTypes(String ext, String mime) {
        this.ext = ext;
        this.mime = mime == null ? null : Mime.build(mime);
    }

    @Override
    public String getExt() {
        return ext;
    }

    @Override
    public Mime getMime() {
        return mime;
    }

    /**
     * A lookup of "HEIC" also matches, because the comparison ignores case. A null or unlisted
     * extension gives false.
     */
    public static boolean isHeif(String ext) {
        return EnumTypes.find(List.of(values()), null, ext) != null;
    }
}
