package com.telsalix.search.types;

import com.telsalix.search.model.Capability;

import java.util.List;

/**
 * A file kind of a {@link Category}: implemented by the {@code *Types} enums. The last constant of each,
 * {@code _OTHER} (no extension or MIME type), stands for the kinds of the category that are not listed.
 */
public interface EnumTypes {

    String name();

    String getExt();

    Mime getMime();

    /**
     * Defaults to the constant name, such as "_PNG".
     */
    default String getID() {
        return name();
    }

    /**
     * @return the type whose extension matches (ignoring case), else whose MIME type matches; null if none
     */
    static <T extends EnumTypes> T find(List<T> types, Mime mime, String ext) {
        // The extension pass runs over every type before any MIME type is compared. With ext "JPG"
        // and MIME image/png, ImageTypes gives _JPG. A null ext or mime matches nothing.
        for (T t : types) {
            if (t.getExt() != null && t.getExt().equalsIgnoreCase(ext)) {
                return t;
            }
        }
        for (T t : types) {
            if (t.getMime() != null && t.getMime().equals(mime)) {
                return t;
            }
        }
        return null;
    }

    /**
     * @return the capability rows of the listed types (the catch-all {@code _OTHER} left out)
     */
    static List<Capability> capabilities(EnumTypes[] types) {
        // Every type that has an extension needs a MIME type, since toString is called on it.
        return List.of(types).stream().filter(t -> t.getExt() != null)
                .map(t -> new Capability(t.getExt(), t.getMime().toString())).toList();
    }

    /**
     * @return the matching type, else the catch-all {@code _OTHER} (the last type)
     */
    static <T extends EnumTypes> T parse(List<T> types, Mime mime, String ext) {
        // types must not be empty; get throws on an empty list.
        T type = find(types, mime, ext);
        return type != null ? type : types.get(types.size() - 1);
    }
}
