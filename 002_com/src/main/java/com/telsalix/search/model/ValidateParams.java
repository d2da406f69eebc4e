/*
 * Reads and checks request input for Javalin handlers. Each static method pulls one path
 * parameter, query parameter, header or JSON body from a Context and runs it through Javalin's
 * validator chain, which throws a validation error with the given message when a check fails.
 * Optional query parameters fall back to defaults, while required ones fail when absent. Body
 * models are bound by class and then checked field by field. The class keeps no state, so its
 * methods can be called in any order.
 */
package com.telsalix.search.model;

import com.telsalix.p4java.core.IMapEntry;
import com.telsalix.p4java.impl.generic.core.MapEntry;
import com.telsalix.search.controller.RawSearchFilter;
import com.telsalix.search.dsl.QueryParser;
import com.telsalix.search.indexer.changes.IndexRequestModel;

import io.javalin.http.Context;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class ValidateParams {

    public static String getVersion(Context ctx) {

        return ctx.pathParamAsClass("ver", String.class)
                .check(ValidateParams::isVersion,
                        "Version not supported").get();
    }

    private static boolean isVersion(String version) {

        // Only these five exact strings pass, and matching is case-sensitive, so "V1" or "v1.0" is
        // rejected.
        switch (version) {
            case "v1":
            case "v1.1":
            case "v1.2":
            case "v1.3":
            case "v1.4":
                return true;
            default:
                return false;
        }
    }

    public static String getAlias(Context ctx) {
        return ctx.pathParamAsClass("alias", String.class).get();
    }

    public static String getTerm(Context ctx) {

        // The term must equal one of the parser's rule names exactly, and the list is rebuilt on
        // each call.
        return ctx.pathParamAsClass("term", String.class)
                .check(c -> Arrays.asList(QueryParser.ruleNames)
                        .contains(c), "Unknown DSL term").get();
    }

    public static String getPrefix(Context ctx) {

        // Checks run only on a present value: a missing prefix yields "", and a prefix of 1024
        // characters or more is rejected.
        return ctx.queryParamAsClass("prefix", String.class)
                .check(c -> c.length() < 1024, "Prefix too long")
                .getOrDefault("");
    }

    public static String getSort(Context ctx) {

        // The comparison ignores case, but the value is returned as sent, so "POPULAR" comes back
        // unchanged rather than lowercased.
        return ctx.queryParamAsClass("sort", String.class)
                .check(c -> "popular".equalsIgnoreCase(c) ||
                        "alpha".equalsIgnoreCase(c), "Unknown sort (popular|alpha)")
                .getOrDefault("alpha");
    }

    public static String getSearch(Context ctx) {
        return ctx.queryParamAsClass("search", String.class).get();
    }

    public static Integer getFrom(Context ctx) {
        // No range check is made, so negative values pass through; a non-integer value fails
        // conversion instead of falling back to 0.
        return ctx.queryParamAsClass("from", Integer.class)
                .getOrDefault(0);
    }

    public static Integer getSize(Context ctx) {
        return ctx.queryParamAsClass("size", Integer.class)
                .getOrDefault(10);
    }

    public static Integer getChange(Context ctx) {

        // Zero and negative change numbers are rejected, and a non-integer segment fails
        // conversion.
        return ctx.pathParamAsClass("change", Integer.class)
                .check(c -> c > 0, "Min value exceeded for path parameter 'change'")
                .get();
    }

    public static String getFile(Context ctx) {

        // A present but empty fileName is rejected, and get() also fails when the parameter is
        // missing.
        return ctx.queryParamAsClass("fileName", String.class)
                .check(f -> !f.isEmpty(), "Requires 'fileName'").get();
    }

    public static AssetRequestModel getAssetRequestModel(Context ctx) {

        return ctx.bodyValidator(AssetRequestModel.class)
                .get();
    }

    public static RevisionRequestModel getRevisionRequestModel(Context ctx) {

        // The revision must be positive and the depot file non-empty; the failure messages are
        // keys rather than display text.
        return ctx.bodyValidator(RevisionRequestModel.class)
                .check(m -> m.getRev() > 0, "hs.badRev")
                .check(m -> !StringUtils.isEmpty(m.getDepotFile()), "hs.badPath").get();
    }

    public static LoginRequestModel getLoginRequestModel(Context ctx) {

        // The user must be non-empty and under 1024 characters. The IP and password are optional:
        // an empty value skips their check, and a password of exactly 1024 characters still
        // passes.
        return ctx.bodyValidator(LoginRequestModel.class)
                .check(m -> !StringUtils.isEmpty(m.getUser()), "hs.noUser")
                .check(m -> m.getUser().length() < 1024, "hs.maxUser")
                .check(m -> StringUtils.isEmpty(m.getIp()) || okIP(m.getIp()), "hs.badIP")
                .check(m -> StringUtils.isEmpty(m.getPasswd()) || m.getPasswd().length() <= 1024, "hs.maxPass")
                .get();
    }

    public static RawSearchFilter getRawSearchFilter(Context ctx) {

        // The raw body string goes straight to the RawSearchFilter constructor, with no checks
        // made here.
        return new RawSearchFilter(ctx.body());
    }

    public static PurgeRequestModel getPurgeRequestModel(Context ctx) {

        return ctx.bodyValidator(PurgeRequestModel.class)
                .get();
    }

    public static StatsModel getStatsModel(Context ctx) {

        return ctx.bodyValidator(StatsModel.class)
                .get();
    }

    public static StatsModel[] getStatsModelArray(Context ctx) {

        return ctx.bodyValidator(StatsModel[].class)
                .get();
    }

    public static ViewRequestModel getViewRequestModel(Context ctx) {

        return ctx.bodyValidator(ViewRequestModel.class)
                .get();
    }

    public static IndexRequestModel getIndexRequestModel(Context ctx) {

        return ctx.bodyValidator(IndexRequestModel.class)
                .check(m -> {
                    // An empty depot file is allowed, but a non-empty one must start with "//", so
                    // "//depot/a.c" passes and "depot/a.c" fails.
                    if (!StringUtils.isEmpty(m.getDepotFile())) {
                        return m.getDepotFile().startsWith("//");
                    }
                    return true;
                }, "Not a valid depotPath")
                .get();
    }

    public static IndexFilterModel getIndexFilterModel(Context ctx) {

        return ctx.bodyValidator(IndexFilterModel.class)
                .check(m -> {

                    // Any entry whose type is neither INCLUDE nor EXCLUDE fails the whole body,
                    // while an empty filter list passes.
                    for (MapEntry f : m.getFilters()) {
                        if (!IMapEntry.EntryType.INCLUDE.equals(f.getType()) && !IMapEntry.EntryType.EXCLUDE.equals(f.getType())) {
                            return false;
                        }
                    }
                    return true;

                }, "Invalid map type (only INCLUDE and EXCLUDE permitted)")
                .get();
    }

    public static FilterTypesModel getFilterTypesModel(Context ctx) {

        return ctx.bodyValidator(FilterTypesModel.class)
                .check(m -> {

                    // UNDEFINED at either the group level or the type level rejects the body, and
                    // an empty category list passes.
                    for (FilterTypesModel.Group g : m.getCategories()) {

                        if (FilterTypesModel.State.UNDEFINED.equals(g.getState())) {
                            return false;
                        }

                        for (FilterTypesModel.Type t : g.getTypes()) {
                            if (FilterTypesModel.State.UNDEFINED.equals(t.getState())) {
                                return false;
                            }
                        }
                    }
                    return true;

                }, "UNDEFINED state not permitted")
                .get();
    }

    private static boolean okIP(String host) {
        try {
            // A literal address is only parsed, but a hostname is resolved, so any resolvable name
            // also counts as valid.
            InetAddress.getByName(host);
            return true;
        } catch (UnknownHostException e) {
            return false;
        }
    }

    public static Locale locale(final Context ctx) {

        String lang = ctx.header("Accept-Language");

        // A missing or empty header falls back to English.
        if (StringUtils.isEmpty(lang)) {
            return Locale.ENGLISH;
        }

        // The first language listed, without its weight: de-DE of "de-DE,de;q=0.9,en;q=0.8"
        lang = StringUtils.substringBefore(StringUtils.substringBefore(lang, ","), ";").trim();

        // The pattern matches exactly five characters with a hyphen in the middle, so "de-DE"
        // becomes language de with country DE. Other tags such as "en" or "zh-Hant-TW" are passed
        // whole as the language.
        Pattern pattern = Pattern.compile("..-..");
        Matcher matcher = pattern.matcher(lang);

        if (matcher.matches()) {

            String[] parts = lang.split("-");
            return new Locale(parts[0], parts[1]);

        } else {
            return new Locale(lang);
        }
    }
}
