package com.telsalix.search.dsl.autofill;

import com.telsalix.search.exception.HSElasticException;
import com.telsalix.search.exception.HSIndexException;
import com.telsalix.search.exception.HSRequestException;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enumeration for all valid terms to support autocomplete in the DSL.
 * <p>
 * Strings in the ENUM are paired with an autofill class to provide data
 */
public enum AutoCompleteTerms {
    /**
     * Each completer is built once with its constant, so every caller of getCompleter shares the
     * same instance and its cache.
     */
    EXT("ext", new AutoCompleteExt()),
    USER("user", new AutoCompleteUser()),
    DETECTED("detected", new AutoCompleteDetected()),
    TAG("tag", new AutoCompleteTag()),
    DEPOT_PATH("depotPath", new AutoCompleteDepotPath());

    /**
     * LOGGER instance
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(AutoCompleteTerms.class);

    /**
     * A string key matching a DSL term whose values may be autofilled
     */
    private final String id;

    /**
     * The cache instance class responsible for maintaining values for this term
     */
    private final AutoCompleter autoFill;

    /**
     * Construct a DSL autofill token pairing
     * @param id Printable ID; term in the DSL language
     * @param autoFill The autofill instance
     */
    AutoCompleteTerms(String id, AutoCompleter autoFill) {
        this.id = id;
        this.autoFill = autoFill;
    }

    /**
     * Fetch the term
     * @return The DSL language term (key)
     */
    public String getId() {
        return id;
    }

    /**
     * Fetch the associated Value instance for this term
     * @return An instance of an order-preserved, autofill object
     */
    public AutoCompleter getCompleter() {
        return autoFill;
    }

    /**
     * Parse a string to see if it is a valid term
     * @param type A valid term in the DSL
     * @return An enum that represents that term
     * @throws HSRequestException If no such term exists
     */
    public static AutoCompleteTerms parse(String type) throws HSRequestException {
        for(AutoCompleteTerms v : values()) {
            // Matching ignores case, so "DepotPath" and "depotpath" both give DEPOT_PATH; a null
            // type matches nothing and ends in the exception.
            if (v.id.equalsIgnoreCase(type)) {
                return v;
            }
        }
        throw new HSRequestException("Unknown AutoFill DSL term: " + type);
    }

    /**
     * Populate all DSL autocomplete terms; the extension terms are filled through the depot path completer
     */
    public static void populateAll() throws HSElasticException, HSIndexException, IOException {
        // EXT has no populate call of its own. An exception from any completer ends the pass, so
        // the completers after it are not refreshed.
        USER.getCompleter().populate();
        DETECTED.getCompleter().populate();
        TAG.getCompleter().populate();
        DEPOT_PATH.getCompleter().populate();
    }
}
