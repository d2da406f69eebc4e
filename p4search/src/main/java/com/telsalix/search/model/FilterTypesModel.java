/*
 * Holds per-category include or exclude settings for content types and answers whether a given
 * type is enabled. generate builds the defaults: one Group per listed category, with a Type entry
 * for each of that category's types, all sharing the group's state. merge overlays saved states
 * onto a fresh set of those defaults. isEnabled finds the type's Group by category and then the
 * Type by ID, so both must be present in the list or it throws.
 */
package com.telsalix.search.model;

import com.telsalix.search.exception.HSModelException;
import com.telsalix.search.types.Category;
import com.telsalix.search.types.EnumTypes;

import java.util.ArrayList;
import java.util.List;

public class FilterTypesModel extends DefaultModel {

    /**
     * Only INCLUDE counts as enabled in isEnabled; EXCLUDE, PARTIAL, UNDEFINED and a null state
     * all read as disabled.
     */
    public enum State {INCLUDE, EXCLUDE, PARTIAL, UNDEFINED};

    /**
     * Groups kept in insertion order; getGroup scans it and returns the first group whose category
     * matches.
     */
    private final List<Group> categories = new ArrayList<>();

    /**
     * Throws HSModelException when the category has no group or the group has no Type whose ID
     * equals the parsed type's ID; the group's own state is never consulted, only the matching
     * Type's.
     */
    public boolean isEnabled(ContentType type) throws HSModelException {

        Category category = type.getCategory();
        EnumTypes enumType = category.parse(type);

        Group group = getGroup(type);

        for (Type t : group.types) {
            if (t.id.equals(enumType.getID())) {
                return (State.INCLUDE == t.state);
            }
        }
        throw new HSModelException("No filter match for type: " + type);
    }

    private Group getGroup(ContentType type) throws HSModelException {
        Category category = type.getCategory();
        for (Group group : categories) {
            if (group.getCategory().equals(category)) {
                return group;
            }
        }
        throw new HSModelException("Unknown Category: " + category);
    }

    /**
     * Seven categories start as INCLUDE and five as EXCLUDE, and each Type inherits its group's
     * state.
     */
    public static FilterTypesModel generate() {
        FilterTypesModel ft = new FilterTypesModel();

        ft.addGroup(Group.generate(State.INCLUDE, Category.SOURCE));
        ft.addGroup(Group.generate(State.INCLUDE, Category.AUDIO));
        ft.addGroup(Group.generate(State.INCLUDE, Category.VIDEO));
        ft.addGroup(Group.generate(State.INCLUDE, Category.IMAGE));
        ft.addGroup(Group.generate(State.INCLUDE, Category.HEIC));
        ft.addGroup(Group.generate(State.INCLUDE, Category.VECTOR));
        ft.addGroup(Group.generate(State.INCLUDE, Category.DIGITAL));

        ft.addGroup(Group.generate(State.EXCLUDE, Category.EXECUTABLE));
        ft.addGroup(Group.generate(State.EXCLUDE, Category.PACKAGE));
        ft.addGroup(Group.generate(State.EXCLUDE, Category.COMPRESS));
        ft.addGroup(Group.generate(State.EXCLUDE, Category.UNKNOWN_TEXT));
        ft.addGroup(Group.generate(State.EXCLUDE, Category.UNKNOWN));

        return ft;
    }

    /**
     * Merge saved type filters into the defaults: types known to both keep their saved state,
     * types new to the defaults keep their default state.
     *
     * @param existing the saved filters, or null
     * @return the default filters with the saved states applied
     */
    public static FilterTypesModel merge(FilterTypesModel existing) {
        FilterTypesModel merged = generate();
        if (existing == null) {
            return merged;
        }
        // Groups pair by id, the category name, so a saved group whose category is absent from the
        // defaults is dropped, as are saved types the defaults no longer list.
        for (Group group : merged.categories) {
            for (Group old : existing.categories) {
                if (!group.id.equals(old.id)) {
                    continue;
                }
                // Null saved states are skipped so the default stays, e.g. a saved AUDIO Type with
                // an id but no state keeps INCLUDE.
                if (old.state != null) {
                    group.state = old.state;
                }
                for (Type type : group.types) {
                    for (Type oldType : old.types) {
                        if (type.id.equals(oldType.id) && oldType.state != null) {
                            type.state = oldType.state;
                        }
                    }
                }
            }
        }
        return merged;
    }

    /**
     * Returns the live list, so changes made through it alter this model.
     */
    public List<Group> getCategories() {
        return categories;
    }

    public void addGroup(Group group) {
        categories.add(group);
    }

    static public class Group {
        State state;
        Category category;
        String id;
        List<Type> types = new ArrayList<>();

        public static Group generate(State state, Category category) {
            Group g = new Group();
            g.state = state;
            g.category = category;
            // The enum constant name becomes the id that merge matches groups on.
            g.id = category.name();

            for (EnumTypes t : category.getTypes()) {
                g.types.add(new Type(state, t));
            }
            return g;
        }

        public State getState() {
            return state;
        }

        public List<Type> getTypes() {
            return types;
        }

        public Category getCategory() {
            return category;
        }

        public String getId() {
            return id;
        }
    }

    static public class Type {

        /**
         * Leaves every field null.
         */
        public Type() {
        }

        public Type(State state, EnumTypes type) {
            this.state = state;
            this.id = type.getID();
            // A missing extension becomes an empty string and a missing MIME type the text
            // undefined, so neither field is null when built from an enum type.
            this.ext = (type.getExt() == null) ? "" : type.getExt();
            this.mime = (type.getMime() == null) ? "undefined" : type.getMime().toString();
        }

        State state;
        String id;
        String ext;
        String mime;

        public State getState() {
            return state;
        }

        public String getId() {
            return id;
        }

        public String getExt() {
            return ext;
        }

        public String getMime() {
            return mime;
        }
    }
}
