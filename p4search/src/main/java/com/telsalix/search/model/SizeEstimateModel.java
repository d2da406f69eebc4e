package com.telsalix.search.model;

import com.telsalix.p4java.core.file.IFileSize;

import java.util.List;

/**
 * Estimate of the work to index: file count, total size (bytes), server latency (ms) and estimated time (s).
 * Each file and each 2 KiB block of content costs one round trip to the server.
 */
@SuppressWarnings("unused")
public class SizeEstimateModel {

    private static final float BLOCK_SIZE = 2048f;

    private long fileCount;
    private long totalSize;
    private final float latency;
    private final float estimate;

    public SizeEstimateModel(final List<IFileSize> sizes, final float latency) {
        for (final IFileSize size : sizes) {
            fileCount += size.getFileCount();
            totalSize += size.getFileSize();
        }
        this.latency = latency;
        // Float division counts partial blocks fractionally. E.g. 10 files of 20480 bytes in total
        // at 50 ms latency give (10 + 20480 / 2048) * 50 / 1000 = 1 second.
        this.estimate = (fileCount + totalSize / BLOCK_SIZE) * latency / 1000f;
    }
}
