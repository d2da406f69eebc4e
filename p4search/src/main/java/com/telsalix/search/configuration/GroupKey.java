package com.telsalix.search.configuration;

import com.telsalix.search.model.SearchProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A group of configuration properties (e.g. {@code com.telsalix.p4search.core}) with its translated description.
 * Groups are equal when their IDs are, and sort by ID.
 */
public class GroupKey implements Comparable<GroupKey> {

    /**
     * Must not be null: compareTo, equals and hashCode all rely on it.
     */
    private final String id;
    private final String description;
    private final List<SearchProperty> properties = new ArrayList<>();

    public GroupKey(String id, String description) {
        this.id = id;
        this.description = description;
    }

    /**
     * @param id the group ID
     * @return a key to look the group up with (e.g. {@code List.indexOf})
     */
    public static GroupKey getById(String id) {
        // Equality uses only the ID, so this key with a null description finds the stored group in
        // a list.
        return new GroupKey(id, null);
    }

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns the live list, so changes made through it show up in the group.
     */
    public List<SearchProperty> getProperties() {
        return properties;
    }

    public void addProperty(SearchProperty property) {
        properties.add(property);
    }

    @Override
    public int compareTo(GroupKey other) {
        return id.compareTo(other.id);
    }

    @Override
    public boolean equals(Object o) {
        // Uses the ID alone, to stay consistent with hashCode and compareTo.
        return o instanceof GroupKey other && id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
