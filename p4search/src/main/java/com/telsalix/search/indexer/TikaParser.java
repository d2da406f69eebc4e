package com.telsalix.search.indexer;

import org.apache.tika.config.TikaConfig;
import org.apache.tika.parser.AutoDetectParser;

/**
 * The one Tika parser shared by all index tasks (it is thread safe and costly to build).
 */
public class TikaParser {

    private static volatile AutoDetectParser parser;

    public static AutoDetectParser getInstance() {
        // Double-checked locking. The volatile field makes the fully built parser visible to every
        // thread, and the lock builds it at most once.
        if (parser == null) {
            synchronized (TikaParser.class) {
                if (parser == null) {
                    parser = new AutoDetectParser(TikaConfig.getDefaultConfig());
                }
            }
        }
        return parser;
    }
}
