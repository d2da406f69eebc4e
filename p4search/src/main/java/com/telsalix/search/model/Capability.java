package com.telsalix.search.model;

/**
 * A supported file type: its extension, MIME type and, for vector types, whether it is rendered and textured.
 */
@SuppressWarnings("unused")
public class Capability {

    private final String ext;
    private final String mime;
    private final boolean render;
    private final boolean texture;

    /**
     * For non-vector types, render and texture default to false, so docFull prints "no" in both
     * columns.
     */
    public Capability(final String ext, final String mime) {
        this(ext, mime, false, false);
    }

    public Capability(final String ext, final String mime, final boolean render, final boolean texture) {
        this.ext = ext;
        this.mime = mime;
        this.render = render;
        this.texture = texture;
    }

    /**
     * @return markdown table row: | Extension | MIME type |
     */
    public String docBasic() {
        return "| " + ext + " | " + mime + " |";
    }

    /**
     * @return markdown table row: | Extension | MIME type | Render | Texture |
     */
    public String docFull() {
        // The booleans are written as yes or no to fill the Render and Texture columns.
        return "| " + ext + " | " + mime + " | " + (render ? "yes" : "no") + " | " + (texture ? "yes" : "no") + " |";
    }
}
