package com.telsalix.search.model;

import com.telsalix.p4java.core.IDepot;
import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.p4java.impl.generic.core.MapEntry;
import com.telsalix.p4java.option.server.GetDepotsOptions;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.ConnectionSession;

import java.util.ArrayList;
import java.util.List;

/**
 * Ordered filter view. Each entry's order number is its position in the list.
 */
public class IndexFilterModel extends DefaultModel  {
    private final List<MapEntry> filters = new ArrayList<>();

    /**
     * Add filter to the list of filters
     * @param mapStr Perforce map entry string, e.g.
     *   "-//depot/..."
     */
    public void addFilter(String mapStr) {
        if (contains(mapStr)) {
            return;
        }
        // Duplicates are skipped before adding, so order numbers run 0, 1, 2… without gaps.
        filters.add(new MapEntry(filters.size(), mapStr));
    }

    /**
     * @return List of filters
     */
    public List<MapEntry> getFilters() {
        return filters;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (MapEntry entry : filters) {
            sb.append("\n");
            sb.append(entry.toString());
        }
        return sb.toString();
    }

    /**
     * The function indexes only LOCAL and STREAM depot
     * The function excludes all other depots
     * @throws P4JavaException if the depots cannot be read
     */
    public void excludeDepots() throws P4JavaException {
        List<IDepot> depots;
        // The connection is closed once the depot list is read, before the filters are built.
        try (CloseableConnection p4 = ConnectionSession.getIndexConnection()) {
            GetDepotsOptions depotsOptions = new GetDepotsOptions();
            depots = p4.getDepots(depotsOptions);
        }

        for (IDepot depot : depots) {
            switch (depot.getDepotType()) {
                case LOCAL, STREAM -> {
                    // do nothing
                }
                default -> {
                    // exclude remaining depots
                    String mapStr = "-//" + depot.getName() + "/...";
                    this.addFilter(mapStr);
                }
            }
        }
    }

    /**
     * Check if the set already contains the view map entry
     * @param mapStr string format of Perforce map entry
     * @return true if collection contains the map entry
     */
    private boolean contains(String mapStr) {
        // The order 0 is not compared. Entries count as duplicates when type and left path match;
        // the right side is ignored.
        MapEntry entry = new MapEntry(0, mapStr);
        for (MapEntry e : filters) {
            if (e == entry) {
                return true; // instances are the same
            }
            if (e.getType().equals(entry.getType())
                    && e.getLeft().equals(entry.getLeft())) {
                return true; // map string is the same
            }
        }
        return false; // no entry in the list
    }

}
