/*
 * Holds a fixed version string, visible only within its package.
 */
package co.elastic.clients.transport;

class VersionInfo {
    static final String VERSION = "8.19.9";
    
}
