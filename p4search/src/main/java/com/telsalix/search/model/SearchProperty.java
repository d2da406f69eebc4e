/*
 * Holds one configuration entry for the settings screen. The constructor splits the full key into
 * a group and a short id, and the entry also carries the value, type, title and help.
 */
package com.telsalix.search.model;

import com.telsalix.search.exception.HSModelException;

import org.apache.commons.lang3.StringUtils;

/**
 * The search property model
 */
public class SearchProperty {

    private String id;
    private String group;
    private Object value;
    private TYPE type;
    private String regex;
    private String title;
    private String help;
    private String groupDesc;
    private String hint;

    /**
     * Create the model
     *
     * @param id    the id
     * @param value of property
     * @param type  of value
     */
    public SearchProperty(final String id, final Object value, final TYPE type) throws HSModelException {
        this.value = value;
        this.type = type;
        // Keys must start with com.telsalix.p4search. The next segment names the group and the
        // rest becomes the id, e.g. com.telsalix.p4search.index.threads gives group
        // com.telsalix.p4search.index and id threads. A remainder with no dot makes substring
        // throw StringIndexOutOfBoundsException.
        if (!id.startsWith("com.telsalix.p4search")) {
            throw new HSModelException("Invalid property key: " + id);
        }
        final String path = id.substring(StringUtils.indexOfDifference(id, "com.telsalix.p4search") + 1);
        final int index = path.indexOf(".");
        group = "com.telsalix.p4search." + path.substring(0, index);
        this.id = path.substring(index + 1);
    }

    /**
     * The property type
     */
    public enum TYPE {
        BOOLEAN,
        LIST,
        NUMBER,
        TEXT,
        URL,
        HIDDEN
    }

    @SuppressWarnings("unused")
    public String getId() {
        return this.id;
    }

    public String getGroup() {
        return group;
    }

    public Object getValue() {
        return value;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public TYPE getType() {
        return type;
    }

    @SuppressWarnings("unused")
    public String getHelp() {
        return this.help;
    }

    public void setHelp(final String help) {
        this.help = help;
    }
}
