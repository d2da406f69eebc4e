/*
 * Lists source code and other text formats, such as HTML, JSON, CSV and plain text, for isSource.
 * There is no parse or capability list, so the enum answers only whether a file is one of these
 * kinds. Some MIME types are shared: cpp and cc use text/x-c++src, and yaml and yml use
 * text/x-yaml. Since isSource returns only a boolean, which constant matches does not matter.
 */
package com.telsalix.search.types;

import java.util.List;

/**
 * Source code and other text files.
 */
public enum SourceTypes implements EnumTypes {
    _JAVA("java", "text/x-java-source"),
    _C("c", "text/x-csrc"),
    _CPP("cpp", "text/x-c++src"),
    _CC("cc", "text/x-c++src"),
    _H("h", "text/x-chdr"),
    _HPP("hpp", "text/x-c++hdr"),
    _CS("cs", "text/x-csharp"),
    _PY("py", "text/x-python"),
    _JS("js", "text/javascript"),
    _TS("ts", "text/x-typescript"),
    _GO("go", "text/x-go"),
    _RS("rs", "text/x-rust"),
    _RB("rb", "text/x-ruby"),
    _PHP("php", "text/x-php"),
    _PL("pl", "text/x-perl"),
    _LUA("lua", "text/x-lua"),
    _KT("kt", "text/x-kotlin"),
    _SCALA("scala", "text/x-scala"),
    _GROOVY("groovy", "text/x-groovy"),
    _SWIFT("swift", "text/x-swift"),
    _SQL("sql", "text/x-sql"),
    _SH("sh", "application/x-sh"),
    _BAT("bat", "application/x-bat"),
    _HTML("html", "text/html"),
    _CSS("css", "text/css"),
    _XML("xml", "application/xml"),
    _JSON("json", "application/json"),
    _YAML("yaml", "text/x-yaml"),
    _YML("yml", "text/x-yaml"),
    _MD("md", "text/x-web-markdown"),
    _INI("ini", "text/x-ini"),
    _CSV("csv", "text/csv"),
    /**
     * With text/plain listed, any file whose detected MIME type is text/plain counts as source
     * through the MIME loop, whatever its extension.
     */
    _TXT("txt", "text/plain"),
    _OTHER(null, null);

    private final String ext;
    private final Mime mime;

    SourceTypes(String ext, String mime) {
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
     * The extension is checked first across all constants, then the MIME type. _OTHER never
     * matches.
     */
    public static boolean isSource(Mime mime, String ext) {
        return EnumTypes.find(List.of(values()), mime, ext) != null;
    }
}
