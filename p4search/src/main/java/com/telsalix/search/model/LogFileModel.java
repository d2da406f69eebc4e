package com.telsalix.search.model;

import java.io.File;

/**
 * A file in the log directory: its name, size in bytes and last modified time (epoch ms).
 */
@SuppressWarnings("unused")
public class LogFileModel {

    private final String name;
    private final long size;
    private final long modified;

    /**
     * File.length and lastModified both give 0 when the file does not exist, so a vanished file is
     * listed with size 0 and time 0.
     */
    public LogFileModel(final File file) {
        this.name = file.getName();
        this.size = file.length();
        this.modified = file.lastModified();
    }
}
