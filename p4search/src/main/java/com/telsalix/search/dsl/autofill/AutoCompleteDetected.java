/*
 * Autocompletes detected tag values from the detected.tag.keyword field using the default prefix
 * maps.
 */
package com.telsalix.search.dsl.autofill;

public class AutoCompleteDetected extends DefaultAutoFill implements AutoFill {
    public AutoCompleteDetected() {
        super();
    }

    @Override
    public String getKeyword() {
        return "detected.tag.keyword";
    }
}
