package com.telsalix.search.uploader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Work handed to a remote service in the background (see {@link UploaderPool}).
 */
public abstract class UploadTask implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(UploadTask.class);

    protected abstract void upload() throws Exception;

    @Override
    public void run() {
        // Exceptions are logged here because UploaderPool discards the Future that would hold
        // them. Errors are not caught.
        try {
            upload();
        } catch (Exception e) {
            LOGGER.error("Upload failed: " + e.getLocalizedMessage(), e);
        }
    }
}
