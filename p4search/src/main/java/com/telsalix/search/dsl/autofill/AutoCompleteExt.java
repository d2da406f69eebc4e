/*
 * Autocompletes file extensions from the ext.keyword field.
 */
package com.telsalix.search.dsl.autofill;

import com.telsalix.search.exception.HSIndexException;

import org.apache.commons.io.FilenameUtils;

public class AutoCompleteExt extends DefaultAutoFill implements AutoFill {
    public AutoCompleteExt() {
        super();
    }

    @Override
    public String getKeyword() {
        return "ext.keyword";
    }

    /**
     * Keeps only the extension, e.g. "a/logo.png" adds "png"; a name without one yields an empty
     * string, which the base ignores.
     */
    @Override
    public void addItem(String depotFile, long count) throws HSIndexException {
        final String ext = FilenameUtils.getExtension(depotFile);
        super.addItem(ext, count);
    }
}
