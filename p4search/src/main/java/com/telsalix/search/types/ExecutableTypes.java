/*
 * Recognises executables and libraries by their detected MIME type alone. The extensions are
 * listed, but isExecutable passes a null extension, and equalsIgnoreCase(null) is false, so only
 * the MIME loop in EnumTypes.find can match.
 */
package com.telsalix.search.types;

import java.util.List;

/**
 * Executables and libraries (recognised by their MIME type).
 */
public enum ExecutableTypes implements EnumTypes {
    _EXE("exe", "application/x-dosexec"),
    _DLL("dll", "application/x-msdownload"),
    _SO("so", "application/x-sharedlib"),
    _ELF("elf", "application/x-executable"),
    _O("o", "application/x-object"),
    _DYLIB("dylib", "application/x-mach-o-dylib"),
    _CLASS("class", "application/java-vm"),
    _OTHER(null, null);

    private final String ext;
    private final Mime mime;

    ExecutableTypes(String ext, String mime) {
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
     * _OTHER has a null MIME type and is skipped, so an unlisted MIME type gives false rather than
     * a match.
     */
    public static boolean isExecutable(Mime mime) {
        return EnumTypes.find(List.of(values()), mime, null) != null;
    }
}
