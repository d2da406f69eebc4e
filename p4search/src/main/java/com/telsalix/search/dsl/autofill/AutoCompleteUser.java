/*
 * Autocompletes user names from the user.keyword field using the default prefix maps.
 */
package com.telsalix.search.dsl.autofill;

public class AutoCompleteUser extends DefaultAutoFill implements AutoFill {
    public AutoCompleteUser() {
        super();
    }

    @Override
    public String getKeyword() {
        return "user.keyword";
    }
}
