/*
 * Maps each DSL term name to a supplier of its query builder. parse resolves a name typed in a
 * query, and getBuilder hands back a fresh builder bound to that term's parse context.
 */
package com.telsalix.search.dsl;

import com.telsalix.search.dsl.builder.ChangeQueryBuilder;
import com.telsalix.search.dsl.builder.ContentQueryBuilder;
import com.telsalix.search.dsl.builder.DateQueryBuilder;
import com.telsalix.search.dsl.builder.DepotPathQueryBuilder;
import com.telsalix.search.dsl.builder.DescriptionQueryBuilder;
import com.telsalix.search.dsl.builder.DetectedQueryBuilder;
import com.telsalix.search.dsl.builder.ExtQueryBuilder;
import com.telsalix.search.dsl.builder.FileNameQueryBuilder;
import com.telsalix.search.dsl.builder.ModelQueryBuilder;
import com.telsalix.search.dsl.builder.RevisionQueryBuilder;
import com.telsalix.search.dsl.builder.SizeQueryBuilder;
import com.telsalix.search.dsl.builder.TagQueryBuilder;
import com.telsalix.search.dsl.builder.TextQueryBuilder;
import com.telsalix.search.dsl.builder.UserQueryBuilder;
import com.telsalix.search.exception.HSRequestException;

import java.util.function.Supplier;

public enum Terms {
    TEXT("text", TextQueryBuilder::new),
    MODEL("model", ModelQueryBuilder::new),
    DETECTED("detected", DetectedQueryBuilder::new),
    TAG("tag", TagQueryBuilder::new),
    EXT("ext", ExtQueryBuilder::new),
    DESCRIPTION("description", DescriptionQueryBuilder::new),
    DEPOT_PATH("depotPath", DepotPathQueryBuilder::new),
    DEPOT_FILE("depotFile", DepotPathQueryBuilder::new), // same implementation
    FILE_NAME("fileName", FileNameQueryBuilder::new),
    DATE("date", DateQueryBuilder::new),
    SIZE("size", SizeQueryBuilder::new),
    USER("user", UserQueryBuilder::new),
    REVISION("revision", RevisionQueryBuilder::new),
    /**
     * rev is a short alias of revision and uses the same builder.
     */
    REV("rev", RevisionQueryBuilder::new),
    CHANGE("change", ChangeQueryBuilder::new),
    CONTENT("content", ContentQueryBuilder::new);

    private String id;
    private Supplier<TermQuery> termQuery;

    Terms(String id, Supplier<TermQuery> termQuery) {
        this.id = id;
        this.termQuery = termQuery;
    }

    public String getId() {
        return id;
    }

    /**
     * A new builder is made on each call, so state set for one query does not leak into another.
     */
    public TermQuery getBuilder(final QueryParser.TermsContext terms) {
        final TermQuery builder = termQuery.get();
        builder.setTermsContext(terms);
        return builder;
    }

    /**
     * Matches ignoring case, in declaration order, e.g. "DepotFile" gives DEPOT_FILE; an unknown
     * name, null included, throws HSRequestException.
     */
    public static Terms parse(final String term) throws HSRequestException {
        for(Terms t : Terms.values()) {
            if(t.id.equalsIgnoreCase(term)) {
                return t;
            }
        }
        throw new HSRequestException("Unknown DSL term: " + term);
    }
}
