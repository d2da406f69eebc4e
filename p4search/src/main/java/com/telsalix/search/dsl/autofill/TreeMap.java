package com.telsalix.search.dsl.autofill;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A tree of paths, one level per path part (e.g. depot, folder, sub-folder). Not thread-safe: callers synchronize.
 * @param <T> the path part; parts are equal when they name the same part
 */
public class TreeMap<T> {

    /**
     * Insertion order is kept, so get lists completions in the order their parts were first added.
     */
    private final Map<T, TreeMap<T>> children = new LinkedHashMap<>();

    /**
     * Add a path; parts already in the tree are kept.
     * @param path the parts of the path, from the root
     */
    public void put(LinkedList<T> path) {
        TreeMap<T> node = this;
        for (T part : path) {
            node = node.children.computeIfAbsent(part, p -> new TreeMap<>());
        }
    }

    /**
     * Fetch the parts that can follow a path whose last part is still being typed.
     * @param path the parts of the path, from the root; the last part is ignored
     * @return the parts under the path without its last part, or an empty list if the path is unknown
     */
    public List<T> get(LinkedList<T> path) {
        TreeMap<T> node = this;
        final Iterator<T> parts = path.iterator();
        // Walks every part but the last. For [depot, folder, fo] it returns the children of
        // folder. An empty path skips the loop and returns the root's children.
        for (int i = 0; i < path.size() - 1; i++) {
            node = node.children.get(parts.next());
            if (node == null) {
                return new ArrayList<>();
            }
        }
        // Returns a copy, so callers cannot change the tree through the result.
        return new ArrayList<>(node.children.keySet());
    }

    /**
     * Add all paths of another tree.
     * @param tree the tree to copy
     */
    public void putAll(TreeMap<T> tree) {
        // Merges recursively: existing subtrees are extended, never replaced.
        tree.children.forEach((part, subtree) -> children.computeIfAbsent(part, p -> new TreeMap<>()).putAll(subtree));
    }

    /**
     * Remove all paths.
     */
    public void clear() {
        children.clear();
    }
}
