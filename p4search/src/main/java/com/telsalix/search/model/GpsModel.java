package com.telsalix.search.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * GPS position of an asset, read from its Tika metadata; {@code location} is indexed as the geo_point
 * {@code gps.location}.
 */
@SuppressWarnings("unused")
public class GpsModel {

    /**
     * Matches signed integers and decimals. For example, 51° 30' 26.46" yields 51, 30 and 26.46.
     */
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(?:\\.\\d+)?");

    private final Location location;
    /**
     * Null when no altitude was found; Gson then leaves it out.
     */
    private final Double altitude;

    private GpsModel(final Location location, final Double altitude) {
        this.location = location;
        this.altitude = altitude;
    }

    /**
     * Build the model from Tika metadata: the decimal {@code geo:lat}/{@code geo:long} (and {@code geo:alt}),
     * otherwise the EXIF {@code GPS Latitude}/{@code GPS Longitude} (degrees, minutes, seconds with their
     * {@code Ref}) and {@code GPS Altitude}.
     *
     * @param metadata Tika metadata names and values
     * @return the model, or null if the metadata holds no valid position
     */
    public static GpsModel build(final Map<String, String> metadata) {
        if (metadata == null) {
            return null;
        }
        Double lat = decimal(metadata.get("geo:lat"));
        Double lon = decimal(metadata.get("geo:long"));
        // The EXIF form is used if either decimal value is missing or unparsable, and then it
        // replaces both.
        if (lat == null || lon == null) {
            lat = degrees(metadata.get("GPS Latitude"), metadata.get("GPS Latitude Ref"), "S");
            lon = degrees(metadata.get("GPS Longitude"), metadata.get("GPS Longitude Ref"), "W");
        }
        // Values beyond ±90 latitude or ±180 longitude give no model, so no invalid geo_point is
        // built.
        if (lat == null || lon == null || Math.abs(lat) > 90 || Math.abs(lon) > 180) {
            return null;
        }

        Double alt = decimal(metadata.get("geo:alt"));
        if (alt == null) {
            final List<Double> values = numbers(metadata.get("GPS Altitude"));
            final String ref = metadata.get("GPS Altitude Ref");
            if (!values.isEmpty()) {
                // A ref of 1 or text containing "below" means below sea level. Only the first
                // number is used.
                final boolean below = ref != null && (ref.toLowerCase().contains("below") || "1".equals(ref.trim()));
                alt = below ? -values.get(0) : values.get(0);
            }
        }
        return new GpsModel(new Location(lat, lon), alt);
    }

    private static Double decimal(final String value) {
        if (value == null) {
            return null;
        }
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Parse degrees, minutes and seconds (e.g. {@code 51° 30' 26.46"}); a negative reference (S or W) negates it.
     */
    private static Double degrees(final String value, final String ref, final String negativeRef) {
        final List<Double> values = numbers(value);
        if (values.isEmpty()) {
            return null;
        }
        final double deg = values.get(0);
        // The sign comes only from the degrees; minutes and seconds add to its absolute value. For
        // example, 51° 30' 26.46" S gives -(51 + 0.5 + 0.00735) = -51.50735.
        double result = Math.abs(deg);
        if (values.size() > 1) {
            result += values.get(1) / 60;
        }
        if (values.size() > 2) {
            result += values.get(2) / 3600;
        }
        // A negative degree value or a ref starting with the negative letter makes the result
        // negative; having both does not cancel out.
        final boolean negative = deg < 0 || (ref != null && ref.trim().toUpperCase().startsWith(negativeRef));
        return negative ? -result : result;
    }

    private static List<Double> numbers(final String value) {
        final List<Double> list = new ArrayList<>();
        if (value == null) {
            return list;
        }
        final Matcher matcher = NUMBER.matcher(value);
        while (matcher.find()) {
            list.add(Double.parseDouble(matcher.group()));
        }
        return list;
    }

    /**
     * A geo_point: latitude and longitude in decimal degrees.
     */
    public static class Location {
        /**
         * Gson writes these as "lat" and "lon".
         */
        private final double lat;
        private final double lon;

        public Location(final double lat, final double lon) {
            this.lat = lat;
            this.lon = lon;
        }
    }
}
