/*
 * Lists the image kinds, each with an extension and a MIME type, for isImage and for the
 * capability rows. Some constants share a MIME type: jpg and jpeg share image/jpeg, and tif and
 * tiff share image/tiff.
 */
package com.telsalix.search.types;

import com.telsalix.search.model.Capability;

import java.util.List;

/**
 * Image files, previewed by {@link com.telsalix.search.preview.image.ImagePreview}.
 */
public enum ImageTypes implements EnumTypes {
    /**
     * Where two constants share a MIME type, find returns the earlier one, so a MIME-only match of
     * image/jpeg resolves to _JPG.
     */
    _PNG("png", "image/png"),
    _JPG("jpg", "image/jpeg"),
    _JPEG("jpeg", "image/jpeg"),
    _GIF("gif", "image/gif"),
    _BMP("bmp", "image/bmp"),
    _TIF("tif", "image/tiff"),
    _TIFF("tiff", "image/tiff"),
    _WEBP("webp", "image/webp"),
    _TGA("tga", "image/x-tga"),
    _PSD("psd", "image/vnd.adobe.photoshop"),
    _ICO("ico", "image/vnd.microsoft.icon"),
    _PBM("pbm", "image/x-portable-bitmap"),
    _PGM("pgm", "image/x-portable-graymap"),
    _PPM("ppm", "image/x-portable-pixmap"),
    _OTHER(null, null);

    private final String ext;
    private final Mime mime;

    ImageTypes(String ext, String mime) {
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
     * The result is true when either the extension or the MIME type is listed. _OTHER can never
     * match, because both of its values are null.
     */
    public static boolean isImage(Mime mime, String ext) {
        return EnumTypes.find(List.of(values()), mime, ext) != null;
    }

    /**
     * Both jpg and jpeg get a row, each with image/jpeg.
     */
    public static List<Capability> getCapabilities() {
        return EnumTypes.capabilities(values());
    }
}
