package com.telsalix.search.dsl;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sizes of the DSL, a number with an optional binary unit: {@code 512}, {@code 100b}, {@code 10k}, {@code 1.5MB},
 * {@code 2GiB}, {@code 1t}.
 */
public class UnitsSize {

    /**
     * A unit letter may be followed by b or ib, so k, kb and kib all mean 1024. A lone b means
     * bytes, and spaces may separate the number from the unit.
     */
    private static final Pattern SIZE = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*([kmgtp](?:i?b)?|b)?",
            Pattern.CASE_INSENSITIVE);

    private static final String UNITS = "BKMGTP";

    /**
     * Converts a size to bytes (1k = 1024 bytes).
     * @param size the size text
     * @return the size in bytes
     */
    public static long parse(String size) {
        final Matcher matcher = SIZE.matcher(size.trim());
        if (!matcher.matches()) {
            throw new NumberFormatException("Invalid size: " + size);
        }
        final double value = Double.parseDouble(matcher.group(1));
        final String unit = matcher.group(2);
        // The index in UNITS is the power of 1024, for example "1.5MB" gives 1.5 * 1024^2 =
        // 1572864.
        final int power = unit == null ? 0 : UNITS.indexOf(Character.toUpperCase(unit.charAt(0)));
        // The cast drops any fraction of a byte and caps values beyond the long range at
        // Long.MAX_VALUE.
        return (long) (value * Math.pow(1024, power));
    }
}
