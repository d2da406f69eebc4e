// Stands in for the client library com.telsalix.p4java (written from its callers in P4Search).
package com.telsalix.p4java.option.server;

/**
 * Options of {@code depots}; the program sets none.
 */
public class GetDepotsOptions {
}
