package com.telsalix.search.model;

/**
 * Request body sent by the server extension after 'p4 obliterate':
 * the command's file arguments (comma separated, URL encoded), the client and its current directory.
 */
public class PurgeRequestModel extends AssetRequestModel {
}
