package com.telsalix.search.uploader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs upload tasks one after the other on a single background thread.
 */
public class UploaderPool {

    private static final UploaderPool INSTANCE = new UploaderPool();

    /**
     * One thread, so tasks run in submission order and a slow upload delays every later one.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static UploaderPool getInstance() {
        return INSTANCE;
    }

    public void submit(UploadTask task) {
        executor.submit(task);
    }
}
