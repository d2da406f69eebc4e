/*
 * Lists the video kinds with extension and MIME type, for isVideo and for the capability rows. mpg
 * and mpeg share video/mpeg, so a MIME-only match resolves to the earlier constant, _MPG. The
 * listed MIME types are video/ ones, except for MXF.
 */
package com.telsalix.search.types;

import com.telsalix.search.model.Capability;

import java.util.List;

/**
 * Video files, previewed by {@link com.telsalix.search.preview.video.VideoPreview}.
 */
public enum VideoTypes implements EnumTypes {
    _MP4("mp4", "video/mp4"),
    _MOV("mov", "video/quicktime"),
    _AVI("avi", "video/x-msvideo"),
    _MKV("mkv", "video/x-matroska"),
    _WEBM("webm", "video/webm"),
    _M4V("m4v", "video/x-m4v"),
    _MPG("mpg", "video/mpeg"),
    _MPEG("mpeg", "video/mpeg"),
    _WMV("wmv", "video/x-ms-wmv"),
    _FLV("flv", "video/x-flv"),
    _3GP("3gp", "video/3gpp"),
    _OGV("ogv", "video/ogg"),
    _MXF("mxf", "application/mxf"),
    _OTHER(null, null);

    private final String ext;
    private final Mime mime;

    VideoTypes(String ext, String mime) {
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
     * A lookup by either the extension or the MIME type is enough. _OTHER can never match.
     */
    public static boolean isVideo(Mime mime, String ext) {
        return EnumTypes.find(List.of(values()), mime, ext) != null;
    }

    /**
     * There is one row per constant with an extension, so _OTHER is left out and mpg and mpeg both
     * appear.
     */
    public static List<Capability> getCapabilities() {
        return EnumTypes.capabilities(values());
    }
}
