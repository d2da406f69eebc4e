package com.telsalix.search.types;

import java.util.List;

/**
 * A MIME type ({@code type/subtype}) as detected by Tika.
 */
public class Mime {

    private static final String OCTET_STREAM = "application/octet-stream";

    /**
     * Media families whose type, when named by the file extension, is trusted without reading the content.
     */
    private static final List<String> STRONG_TYPES = List.of("image", "video", "audio", "model");

    /**
     * Subtypes that are only a detector's fallback.
     */
    private static final List<String> WEAK_SUBTYPES = List.of("octet-stream", "plain", "x-unknown");

    private final String type;
    private final String subtype;

    private Mime(String type, String subtype) {
        this.type = type;
        this.subtype = subtype;
    }

    /**
     * @param mime {@code type/subtype}
     * @return the MIME type
     */
    public static Mime build(String mime) {
        // Splits at the first slash. "model/gltf+json" gives type "model" and subtype "gltf+json";
        // "text" gives subtype "" and prints as "text/".
        int slash = mime.indexOf('/');
        return slash < 0 ? new Mime(mime, "") : new Mime(mime.substring(0, slash), mime.substring(slash + 1));
    }

    /**
     * Of two weak candidates, the one that is not {@code application/octet-stream}.
     */
    public static Mime pickOne(Mime content, Mime ext) {
        // Compares the whole string, so only exactly application/octet-stream gives way to the
        // extension's type.
        return OCTET_STREAM.equals(content.toString()) ? ext : content;
    }

    public String getType() {
        return type;
    }

    public boolean isStrongType() {
        return STRONG_TYPES.contains(type);
    }

    public boolean isStrongSubtype() {
        // False for an empty subtype, so a MIME type built without a slash is never strong.
        return !subtype.isEmpty() && !WEAK_SUBTYPES.contains(subtype);
    }

    @Override
    public boolean equals(Object o) {
        // Equality is on the printed form and is case-sensitive.
        return o instanceof Mime other && toString().equals(other.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return type + "/" + subtype;
    }
}
