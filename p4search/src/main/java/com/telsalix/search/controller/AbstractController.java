/*
 * Builds the Elasticsearch permission filter that controllers apply to search queries, based on
 * the calling user's Perforce protection entries. Subclasses call getPermissions once per request,
 * before they build the query.
 */
package com.telsalix.search.controller;

import com.telsalix.p4java.admin.IProtectionEntry;
import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.p4java.option.server.GetProtectionEntriesOptions;
import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.elastic.ElasticPermissionFilter;
import com.telsalix.search.exception.HSUnauthorized;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.ConnectionSession;

import io.javalin.http.Context;

import java.util.List;

public abstract class AbstractController {


    /**
     * Get user permissions.
     *
     * @param ctx   /api context
     *
     * @return      ElasticPermissionFilter
     *
     * @throws P4JavaException                                      P4 Java insufficient permissions
     * @throws HSUnauthorized                                       Search unauthorized
     */
    public static ElasticPermissionFilter getPermissions(Context ctx) throws P4JavaException, HSUnauthorized {
        // When the service does not require permissions, the filter is built from null and no
        // Perforce connection is opened.
        if(!ServiceConfiguration.getPermissionRequired()) {
            return new ElasticPermissionFilter(null);
        }
        // The connection comes from the request's session, and try-with-resources closes it after
        // the lookup, even when the lookup throws.
        try (final CloseableConnection p4 = ConnectionSession.getConnection(ctx)) {
            final GetProtectionEntriesOptions opts = new GetProtectionEntriesOptions();
            // The caller's IP is passed as the host, so protection lines limited to a host are
            // evaluated against the client's address.
            opts.setHostName(ctx.ip());
            final List<IProtectionEntry> permissions = p4.getProtectionEntries(null, opts);
            return new ElasticPermissionFilter(permissions);
        }
    }
}
