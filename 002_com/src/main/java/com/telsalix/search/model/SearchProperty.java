/*
 * Represents one search configuration entry. It checks that the key starts with the product prefix
 * and splits the remainder into a group id and a short property id. Title and help are set
 * afterwards by the caller.
 */
package com.telsalix.search.model;

import com.telsalix.search.exception.HSModelException;

import org.apache.commons.lang3.StringUtils;

public class SearchProperty {

    public enum TYPE { BOOLEAN, LIST, NUMBER, TEXT, URL }

    private String id;
    private String group;
    private Object value;
    private TYPE type;
    private String regex;
    private String title;
    private String help;
    private String groupDesc;
    private String hint;


    public SearchProperty(String id, Object value, TYPE type) throws HSModelException {
        this.value = value;
        this.type = type;

        if (!id.startsWith("com.telsalix.p4search")) {
            throw new HSModelException("Invalid property key: " + id);
        }
        // The first difference falls at the prefix length, and the +1 skips the dot. For example,
        // "com.telsalix.p4search.index.port" gives path "index.port", group
        // "com.telsalix.p4search.index" and id "port".
        String path = id.substring(StringUtils.indexOfDifference(id,"com.telsalix.p4search")+1);
        // A path with no further dot gives -1, so the substring call throws.
        int index = path.indexOf(".");
        this.group = "com.telsalix.p4search." + path.substring(0, index);
        this.id = path.substring(index+1);
    }

    public String getId() {
        return this.id;
    }

    public String getGroup() {
        return group;
    }

    public Object getValue() {
        return this.value;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public TYPE getType() {
        return type;
    }

    public String getHelp() {
        return help;
    }

    public void setHelp(String help) {
        this.help = help;
    }

}
