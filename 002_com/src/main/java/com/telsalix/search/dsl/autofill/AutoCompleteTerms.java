/*
 * Connects each autocomplete term name used in search requests to a completer object, and keeps
 * those completers filled. parse resolves a request's term name to its constant. populateAll loads
 * four of the completers in bulk. updateCache adds one asset's values to the matching completers,
 * with a count of 1 for each value. Each constant holds one completer, so every caller shares that
 * completer's state.
 */
package com.telsalix.search.dsl.autofill;

import com.telsalix.search.exception.HSElasticException;
import com.telsalix.search.exception.HSIndexException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.model.AssetModel;
import com.telsalix.search.model.AttributeModel;
import com.telsalix.search.model.service.TagModel;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each completer is built once, when the enum is first loaded, and lives as long as the enum does.
 */
public enum AutoCompleteTerms {
    EXT("ext", new AutoCompleteExt()),
    USER("user", new AutoCompleteUser()),
    DETECTED("detected", new AutoCompleteDetected()),
    TAG("tag", new AutoCompleteTag()),
    DEPOT_PATH("depotPath", new AutoCompleteDepotPath());

    private static final Logger LOGGER = LoggerFactory.getLogger(AutoCompleteTerms.class);
    private String id;
    private AutoFill autoFill;

    AutoCompleteTerms(String id, AutoFill autoFill) {
        this.id = id;
        this.autoFill = autoFill;
    }

    public String getId() {
        return id;
    }

    public AutoFill getCompleter() {
        return autoFill;
    }

    /**
     * Compares ids without regard to case, so "DEPOTPATH" resolves to DEPOT_PATH. A null type
     * matches no id, so it reaches the exception.
     */
    public static AutoCompleteTerms parse(final String type) throws HSRequestException {
        for(AutoCompleteTerms v : AutoCompleteTerms.values()) {
            if(v.id.equalsIgnoreCase(type)) {
                return v;
            }
        }
        throw new HSRequestException("Unknown AutoFill DSL term: " + type);
    }

	/**
	 * EXT is not populated here. If one completer throws, the completers after it in this sequence
	 * are not populated.
	 */
	public static void populateAll() throws HSElasticException, HSIndexException, IOException {
        USER.getCompleter().populate();
        DETECTED.getCompleter().populate();
        TAG.getCompleter().populate();
        DEPOT_PATH.getCompleter().populate();
    }

    public static void updateCache(AssetModel model) {
        if(model == null)
            return;

        // Only HSIndexException is caught, and it is logged. If it is thrown partway through,
        // items already added stay in their completers and the rest of this asset's items are
        // skipped.
        try {
            final String depotFile = model.getDepotFile();
            DEPOT_PATH.getCompleter().addItem(depotFile, 1L);

            final List<TagModel> detected = model.getDetected();
            if (detected != null) {
                for (TagModel tag : detected) {
                    DETECTED.getCompleter().addItem(tag.getTag(), 1L);
                }
            }
            final List<AttributeModel> attributes = model.getAttributes();
            if (attributes != null) {
                for (AttributeModel attr : attributes) {
                    // Attribute keys, not attribute values, feed the TAG completer.
                    TAG.getCompleter().addItem(attr.getKey(), 1L);
                }
            }
            final String user = model.getUser();
            USER.getCompleter().addItem(user, 1L);
        } catch (HSIndexException e) {
            LOGGER.error("unable to update DSL cache: " + e.getLocalizedMessage(), e);
        }
    }
}
