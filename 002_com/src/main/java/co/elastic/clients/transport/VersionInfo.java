package co.elastic.clients.transport;

/**
 * Replaces the version information of the elasticsearch-java client.
 */
class VersionInfo {

    static final String VERSION = "8.16.4";
    static final String FLAVOR = "stack";
}
