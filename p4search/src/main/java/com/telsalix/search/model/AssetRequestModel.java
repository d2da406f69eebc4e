package com.telsalix.search.model;

import io.javalin.openapi.OpenApiExample;

/**
 * Request body sent by the server extension after 'p4 attribute' or 'p4 delete':
 * the command's file arguments (comma separated, URL encoded), the client and its current directory.
 */
public class AssetRequestModel extends DefaultModel {

    /**
     * Still URL encoded and comma separated as received, so callers must split and decode it
     * before using the paths.
     */
    private String argsQuoted;
    private String client;
    private String clientcwd;

    @OpenApiExample("E.g. %2F%2Fdepot%2Fassets%2Fimage.png")
    public String getArgsQuoted() {
        return argsQuoted;
    }

    @OpenApiExample("E.g. bruno_ws")
    public String getClient() {
        return client;
    }

    @OpenApiExample("E.g. /home/bruno/ws/assets")
    public String getClientcwd() {
        return clientcwd;
    }
}
