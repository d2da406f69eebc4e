package com.ontotext.trree.plugin.externalsync.util;

/**
 * Entity helpers.
 */
public class EntitiesUtil {

    private EntitiesUtil() {
    }

    /**
     * Turns an entity value into the id of its document: an IRI {@code <http://example.com/a>} becomes
     * {@code http://example.com/a}; other values (blank nodes {@code _:b1}) are kept as they are.
     * @param value the entity value in N-Triples form
     * @return the document id
     */
    public static String valueToString(String value) {
        // Both angle brackets must be present: "<a" stays as it is, and "<>" becomes an empty
        // string. A null value throws NullPointerException.
        if (value.startsWith("<") && value.endsWith(">")) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }
}
