package com.telsalix.search.perforce.connection;

import com.telsalix.p4java.admin.IProtectionEntry;
import com.telsalix.p4java.core.IMapEntry;
import com.telsalix.p4java.impl.generic.core.MapEntry;
import com.telsalix.p4java.mapapi.MapFlag;
import com.telsalix.p4java.mapapi.MapTable;
import com.telsalix.search.controller.IndexFilterController;
import com.telsalix.search.model.IndexFilterModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds MapTables that map each path onto itself, so they act as filters rather than
 * translations.
 */
public class MapTableBuilder {

    /**
     * Parse protects for a user into a MapTable using included, excluded and overlay maps.
     *
     * @param protects protect table for a user
     * @param level minimum permission an entry must grant to be included
     * @return a map table with each item's destination the same as source.
     */
    public static MapTable buildMapTable(List<IProtectionEntry> protects, Permission level) {
        MapTable mapTable = new MapTable();
        // Entries are inserted in the order given, and later map lines take precedence over
        // earlier ones.
        for (IProtectionEntry entry : filterProtects(protects, level)) {
            String lhs = entry.getLeft();
            MapFlag flag = parseMapFlag(entry.getType());
            mapTable.insert(lhs, lhs, flag);
        }
        return mapTable;
    }

    public static MapTable buildFilteredMapTable() {
        MapTable mapTable = new MapTable();

        IndexFilterModel model = IndexFilterController.getIndexFilter();
        // With no index filter configured, an empty table is returned.
        if (model == null) {
            return mapTable;
        }

        for (MapEntry entry : model.getFilters()) {
            String lhs = entry.getLeft();
            MapFlag flag = parseMapFlag(entry.getType());
            mapTable.insert(lhs, lhs, flag);
        }

        return mapTable;
    }

    private static MapFlag parseMapFlag(IMapEntry.EntryType type) {
        MapFlag flag;
        switch (type) {
            case INCLUDE:
                flag = MapFlag.MfMap;
                break;
            case EXCLUDE:
                flag = MapFlag.MfUnmap;
                break;
            case OVERLAY:
                flag = MapFlag.MfRemap;
                break;
            case DITTO:
                flag = MapFlag.MfAndmap;
                break;
            default:
                // Any entry type not listed above is rejected here.
                throw new IncompatibleClassChangeError();
        }
        return flag;
    }

    private static List<IProtectionEntry> filterProtects(List<IProtectionEntry> protects, Permission level) {
        List<IProtectionEntry> list = new ArrayList<>();
        if (protects == null) {
            return list;
        }

        for (IProtectionEntry entry : protects) {
            // always include excludes, later entries overwrite earlier ones
            if (IMapEntry.EntryType.EXCLUDE == entry.getType()) {
                // Without this, an exclude with a low mode would be dropped, and the path it
                // removes would stay visible.
                list.add(entry);
                continue;
            }

            // keep only entries at or above the requested level
            String mode = entry.getMode();
            if (hasLevel(mode, level)) {
                list.add(entry);
            }
        }
        return list;
    }

    private static boolean hasLevel(String mode, Permission level) {
        // non-hierarchical permissions
        // =XXXX grants only the XXXX permission, without implying any higher permission
        if (mode.startsWith("=")) {
            // The comparison ignores case. For example, "=branch" fails for level READ even though
            // BRANCH has a higher code.
            return mode.equalsIgnoreCase("=" + level.name());
        }

        // hierarchical levels
        Permission permission = Permission.parse(mode);
        // An unknown mode parses to NONE (0) and passes only for level NONE. For example, "write"
        // (16) passes for level READ (2).
        return permission.getCode() >= level.getCode();
    }

    /**
     * Codes ascend with privilege. hasLevel compares these codes, not ordinals.
     */
    public enum Permission {
        NONE(0),
        LIST(1),
        READ(2),
        BRANCH(4),
        OPEN(8),
        WRITE(16),
        REVIEW(32),
        ADMIN(64),
        SUPER(128),
        OWNER(256)
        ;

        private final int code;

        Permission(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public static Permission parse(String item) {
            for (Permission p : Permission.values()) {
                if (p.name().equalsIgnoreCase(item)) {
                    return p;
                }
            }
            return NONE;
        }
    }
}
