package com.telsalix.search.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The server's licence, read from the tagged output of 'p4 license -u'.
 */
public class LicenseModel {

    private boolean licensed;
    private long userCount;
    private long fileCount;
    private final List<Map<String, Map<String, String>>> capability = new ArrayList<>();

    /**
     * Build the model from the result maps of 'p4 license -u'.
     * Counts: {@code unlimited} is Long.MAX_VALUE, {@code >N} (over the limit) is -1, and {@code -} or a missing
     * value is {@code missing}.
     *
     * @param maps    result maps of the command
     * @param missing the count used where the server gives none
     * @return the licence model
     */
    public static LicenseModel build(final Map<String, Object>[] maps, final long missing) {
        // All result maps are merged into one, and a key in a later map overwrites the same key in
        // an earlier one. A null array or null maps are skipped, which gives an unlicensed model
        // with both counts equal to missing.
        final Map<String, Object> map = new HashMap<>();
        if (maps != null) {
            for (final Map<String, Object> m : maps) {
                if (m != null) {
                    map.putAll(m);
                }
            }
        }

        final LicenseModel model = new LicenseModel();
        model.licensed = "yes".equalsIgnoreCase(value(map, "isLicensed"));
        model.userCount = count(value(map, "userCount"), missing);
        model.fileCount = count(value(map, "fileCount"), missing);

        // capabilityI with its attributes capabilityAttrKeyI,J = capabilityAttrValueI,J
        for (int i = 0; map.containsKey("capability" + i); i++) {
            final Map<String, String> attrs = new HashMap<>();
            // Indexes must run from 0 without gaps. The first missing key ends the scan and later
            // keys are ignored, and the same holds for capability indexes.
            for (int j = 0; map.containsKey("capabilityAttrKey" + i + "," + j); j++) {
                attrs.put(value(map, "capabilityAttrKey" + i + "," + j), value(map, "capabilityAttrValue" + i + "," + j));
            }
            // Each capability gets its own single-entry map, so two capabilities with the same
            // name stay separate entries.
            final Map<String, Map<String, String>> entry = new HashMap<>();
            entry.put(value(map, "capability" + i), attrs);
            model.capability.add(entry);
        }
        return model;
    }

    private static String value(final Map<String, Object> map, final String key) {
        final Object value = map.get(key);
        // Values are trimmed, so ' unlimited ' and 'unlimited' read alike.
        return value == null ? null : value.toString().trim();
    }

    private static long count(final String value, final long missing) {
        if (value == null || value.isEmpty() || "-".equals(value)) {
            return missing;
        }
        if ("unlimited".equalsIgnoreCase(value)) {
            return Long.MAX_VALUE;
        }
        // Any value starting with '>' gives -1, whatever the number after it.
        if (value.startsWith(">")) {
            return -1;
        }
        // Anything else must be a plain number, or Long.parseLong throws NumberFormatException.
        return Long.parseLong(value);
    }

    public boolean isLicensed() {
        return licensed;
    }

    public long getUserCount() {
        return userCount;
    }

    public long getFileCount() {
        return fileCount;
    }

    /**
     * @return one map per licensed capability: its name to its attributes (e.g. {@code licenseExpires})
     */
    public List<Map<String, Map<String, String>>> getCapability() {
        return capability;
    }
}
