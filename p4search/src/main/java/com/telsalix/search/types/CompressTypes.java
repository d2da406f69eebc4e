/*
 * Lists compressed archive kinds as extension and MIME pairs; isCompress checks a MIME type on its
 * own against them through EnumTypes.find.
 */
package com.telsalix.search.types;

import java.util.List;

/**
 * Compressed archives.
 */
public enum CompressTypes implements EnumTypes {
    _ZIP("zip", "application/zip"),
    _GZ("gz", "application/gzip"),
    /**
     * gz and tgz share application/gzip, so a MIME lookup alone cannot tell them apart.
     */
    _TGZ("tgz", "application/gzip"),
    _7Z("7z", "application/x-7z-compressed"),
    _TAR("tar", "application/x-tar"),
    _RAR("rar", "application/x-rar-compressed"),
    _BZ2("bz2", "application/x-bzip2"),
    _XZ("xz", "application/x-xz"),
    _ZST("zst", "application/zstd"),
    _LZ4("lz4", "application/x-lz4"),
    _OTHER(null, null);

    private final String ext;
    private final Mime mime;

    CompressTypes(String ext, String mime) {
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

    public static boolean isCompress(Mime mime) {
        // The extension is passed as null, so only the MIME type is offered for matching.
        return EnumTypes.find(List.of(values()), mime, null) != null;
    }
}
