/*
 * Turns a MapTable into a list of permission lines, each the entry's map flag prefix followed by
 * its left-hand path, and renders that list as JSON. Both output methods copy and reverse the
 * list, so the stored order stays as read from the table.
 */
package com.telsalix.search.model;

import com.google.gson.Gson;
import com.telsalix.p4java.mapapi.MapFlag;
import com.telsalix.p4java.mapapi.MapItem;
import com.telsalix.p4java.mapapi.MapTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PermissionModel extends DefaultModel {

    private List<String> permissions = new ArrayList<>();

    public PermissionModel() {
        // Empty Constructor
    }

    public PermissionModel(MapTable mapTable) {
        for ( int i = 0; i < mapTable.count; i++) {
            MapItem item = mapTable.get(i);
            String path = item.lhs().get();
            String type = getMapFlag(item.flag());
            permissions.add(type + path);
        }
    }

    public List<String> getPermissions() {
        return permissions;
    }

    /**
     * Map gives no prefix, unmap a minus, remap a plus and and-map an ampersand.
     */
    private static String getMapFlag(MapFlag flag) {
        switch (flag){
            case MfMap:
                return "";
            case MfUnmap:
                return "-";
            case MfRemap:
                return "+";
            case MfAndmap:
                return "&";
            default:
                return null;
        }
    }

    /**
     * The permission lines in the order {@link #toJson()} writes them (lowest precedence first, as they
     * were inserted in the MapTable), each as flag prefix plus path.
     *
     * @return JSON array of strings
     */
    public String toStringList() {
        List<String> lines = new ArrayList<>(permissions);
        Collections.reverse(lines);
        return new Gson().toJson(lines);
    }

    /**
     * Joins the reversed lines into one quoted string with a comma after each entry, e.g. lines
     * //a/... then -//a/b/... give "-//a/b/...,//a/...,"; an empty list gives just two quote
     * characters.
     */
    @Override
    public String toJson() {
        StringBuffer sb = new StringBuffer();
        sb.append("\"");
        List<String> lines = new ArrayList<>(permissions);
        Collections.reverse(lines);
        for (String entry : lines) {
            sb.append(entry + ",");
        }
        sb.append("\"");
        return sb.toString();
    }
}
