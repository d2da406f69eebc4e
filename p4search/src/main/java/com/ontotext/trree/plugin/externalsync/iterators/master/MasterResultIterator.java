package com.ontotext.trree.plugin.externalsync.iterators.master;

import com.ontotext.trree.plugin.externalsync.SearchOptions;

import java.util.Map;

/**
 * The master query being run: its text (a query string or a native JSON request), its options, and the entity
 * to restrict the results to.
 */
public class MasterResultIterator {
    /**
     * Text starting with '{' is treated as a native JSON request, anything else as a query string.
     */
    private final String queryString;
    private final SearchOptions searchOptions;
    private final boolean snippets;
    private final boolean trackTotalHits;
    /**
     * A value of 0 means no entity restriction.
     */
    private final long entitySubjectFilter;
    /**
     * Entity values are in N-Triples form, keyed by entity id.
     */
    private final Map<Long, String> entities;

    /**
     * @param queryString the query string, or a native request starting with '{'
     * @param searchOptions the search options
     * @param snippets true to highlight snippets
     * @param trackTotalHits true to count all hits
     * @param entitySubjectFilter id of the entity whose document is the only result, 0 for none
     * @param entities entity values (N-Triples form, e.g. {@code <http://example.com/a>}) by entity id
     */
    public MasterResultIterator(String queryString, SearchOptions searchOptions, boolean snippets,
                                boolean trackTotalHits, long entitySubjectFilter, Map<Long, String> entities) {
        this.queryString = queryString;
        // The options are kept by reference, so changes made to them later are visible to whoever
        // passed them in.
        this.searchOptions = searchOptions;
        this.snippets = snippets;
        this.trackTotalHits = trackTotalHits;
        this.entitySubjectFilter = entitySubjectFilter;
        this.entities = entities;
    }

    public String getQueryString() {
        return queryString;
    }

    public SearchOptions getSearchOptions() {
        return searchOptions;
    }

    public boolean isSnippets() {
        return snippets;
    }

    public boolean isTrackTotalHits() {
        return trackTotalHits;
    }

    public long getEntitySubjectFilter() {
        return entitySubjectFilter;
    }

    public Map<Long, String> getEntities() {
        return entities;
    }
}
