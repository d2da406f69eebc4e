/*
 * Reads and checks the path parameters, query parameters, headers and JSON bodies of Javalin
 * requests, and parses build version strings. Each getter wraps one request value in a Javalin
 * validator, adds `check` rules, and either returns the value or lets the validator reject the
 * request. `getOrDefault` supplies a fallback only when the parameter is absent. The version
 * helpers split dotted strings into a three-part full version or a two-part major.minor version.
 * They compare the result with `ServiceConfiguration.getBuildVersion()`, and treat "unspecified"
 * as a development build.
 */
package com.telsalix.search.model;

import com.telsalix.p4java.core.IMapEntry;
import com.telsalix.p4java.impl.generic.core.MapEntry;
import com.telsalix.search.configuration.ServiceConfiguration;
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
import org.apache.maven.artifact.versioning.ComparableVersion;

public class ValidateParams {
  public static String getVersion(Context ctx) {
    return ctx
      .pathParamAsClass("ver", String.class)
      .check(ValidateParams::isVersion, "Version not supported")
      .get();
  }

  /**
   * Only the five listed API versions are accepted, "v1" through "v1.4", and the match is exact
   * and case-sensitive.
   */
  @SuppressWarnings("java:S1479")
  private static boolean isVersion(String version) {
    return switch (version) {
      case "v1.4", "v1.3", "v1.2", "v1.1", "v1" -> true;
      default -> false;
    };
  }

  /**
   * No rule is applied to the alias, so any path value is returned as given.
   */
  public static String getAlias(Context ctx) {
    return ctx
      .pathParamAsClass("alias", String.class)
      .get();
  }

  /**
   * The term must exactly equal one of the parser's rule names, so a term that differs only in
   * case is rejected.
   */
  public static String getTerm(Context ctx) {
    return ctx
      .pathParamAsClass("term", String.class)
      .check(c -> Arrays.asList(QueryParser.ruleNames).contains(c), "Unknown DSL term")
      .get();
  }

  /**
   * An absent prefix becomes the empty string, and a given prefix must be at most 1023 characters.
   */
  public static String getPrefix(Context ctx) {
    return ctx
      .queryParamAsClass("prefix", String.class)
      .check(c -> c.length() < 1024, "Prefix too long")
      .getOrDefault("");
  }

  /**
   * The check ignores case but the value is returned as sent, so "POPULAR" comes back unchanged;
   * callers comparing it must also ignore case.
   */
  public static String getSort(Context ctx) {
    return ctx
      .queryParamAsClass("sort", String.class)
      .check(c -> "popular".equalsIgnoreCase(c) || "alpha".equalsIgnoreCase(c), "Unknown sort (popular|alpha)")
      .getOrDefault("alpha");
  }

  public static String getSearch(Context ctx) {
    return ctx
      .queryParamAsClass("search", String.class)
      .get();
  }

  public static Integer getFrom(Context ctx) {
    return ctx
      .queryParamAsClass("from", Integer.class)
      .getOrDefault(0);
  }

  public static Integer getSize(Context ctx) {
    return ctx
      .queryParamAsClass("size", Integer.class)
      .getOrDefault(10);
  }

  /**
   * Change numbers must be positive, so 0 and negative values are rejected.
   */
  public static Integer getChange(Context ctx) {
    return ctx
      .pathParamAsClass("change", Integer.class)
      .check(c -> c > 0, "Min value exceeded for path parameter 'change'")
      .get();
  }

  public static String getFile(Context ctx) {
    return ctx
      .queryParamAsClass("fileName", String.class)
      .check(f -> !f.isEmpty(), "Requires 'fileName'")
      .get();
  }

  /**
   * Both rules must pass, so "alias-" alone is accepted but "index-1" is not.
   */
  public static String getEsAlias(Context ctx) {
    return ctx
      .pathParamAsClass("esAlias", String.class)
      .check(i -> !i.isEmpty(), "Requires 'esAlias'")
      .check(i -> i.startsWith("alias-"), "Must start with 'alias-'")
      .get();
  }

  public static AssetRequestModel getAssetRequestModel(Context ctx) {
    return ctx
      .bodyValidator(AssetRequestModel.class)
      .get();
  }

  /**
   * The body is rejected when the revision is 0 or less or when the depot file is null or empty,
   * and each failure carries its own message key.
   */
  public static RevisionRequestModel getRevisionRequestModel(Context ctx) {
    return ctx
      .bodyValidator(RevisionRequestModel.class)
      .check(m -> m.getRev() > 0, "hs.badRev")
      .check(m -> !StringUtils.isEmpty(m.getDepotFile()), "hs.badPath")
      .get();
  }

  /**
   * The user is required and must be under 1024 characters. The IP and the password may be empty,
   * but a given IP must pass `okIP` and a given password must be at most 1024 characters.
   */
  public static LoginRequestModel getLoginRequestModel(Context ctx) {
    return ctx
      .bodyValidator(LoginRequestModel.class)
      .check(m -> !StringUtils.isEmpty(m.getUser()), "hs.noUser")
      .check(m -> StringUtils.length(m.getUser()) < 1024, "hs.maxUser")
      .check(m -> StringUtils.isEmpty(m.getIp()) || okIP(m.getIp()), "hs.badIP")
      .check(m -> StringUtils.isEmpty(m.getPasswd()) || m.getPasswd().length() <= 1024, "hs.maxPass")
      .get();
  }

  /**
   * The raw body text is handed straight to `RawSearchFilter` without any validator.
   */
  public static RawSearchFilter getRawSearchFilter(Context ctx) {
    return new RawSearchFilter(ctx.body());
  }

  public static PurgeRequestModel getPurgeRequestModel(Context ctx) {
    return ctx
      .bodyValidator(PurgeRequestModel.class)
      .get();
  }

  public static StatsModel getStatsModel(Context ctx) {
    return ctx
      .bodyValidator(StatsModel.class)
      .get();
  }

  public static StatsModel[] getStatsModelArray(Context ctx) {
    return ctx
      .bodyValidator(StatsModel[].class)
      .get();
  }

  public static ViewRequestModel getViewRequestModel(Context ctx) {
    return ctx
      .bodyValidator(ViewRequestModel.class)
      .get();
  }

  /**
   * An empty or missing depot file passes, and only a non-empty path is required to start with
   * "//".
   */
  public static IndexRequestModel getIndexRequestModel(Context ctx) {
    return ctx
      .bodyValidator(IndexRequestModel.class)
      .check(m -> !StringUtils.isEmpty(m.getDepotFile()) ? m.getDepotFile().startsWith("//") : true, "Not a valid depotPath")
      .get();
  }

  public static IndexFilterModel getIndexFilterModel(Context ctx) {
    return ctx
      .bodyValidator(IndexFilterModel.class)
      .check(m -> {
        // Each filter entry must be of type INCLUDE or EXCLUDE, so an empty filter list passes.
        for (MapEntry f: m.getFilters()) {
          if (!IMapEntry.EntryType.INCLUDE.equals(f.getType()) && !IMapEntry.EntryType.EXCLUDE.equals(f.getType())) {
            return false;
          }
        }
        return true;
      }, "Invalid map type (only INCLUDE and EXCLUDE permitted)")
      .get();
  }

  public static FilterTypesModel getFilterTypesModel(Context ctx) {
    return ctx
      .bodyValidator(FilterTypesModel.class)
      .check(m -> {
        // A body is rejected as soon as any group, or any type within a group, is in the UNDEFINED
        // state.
        for (FilterTypesModel.Group g: m.getCategories()) {
          if (FilterTypesModel.State.UNDEFINED.equals(g.getState())) {
            return false;
          }
          for (FilterTypesModel.Type t: g.getTypes()) {
            if (FilterTypesModel.State.UNDEFINED.equals(t.getState())) {
              return false;
            }
          }
        }
        return true;
      }, "UNDEFINED state not permitted")
      .get();
  }

  /**
   * The header must be present and non-empty, otherwise the validator rejects the request.
   */
  public static String getRenderVersion(Context ctx) {
    return ctx
      .headerAsClass("Version", String.class)
      .check(v -> !v.isEmpty(), "Header missing P4Render version")
      .get();
  }

  public static int getWaitFor(Context ctx) {
    return ctx
      .queryParamAsClass("waitFor", Integer.class)
      .getOrDefault(0);
  }

  /**
   * `InetAddress.getByName` accepts a literal address and also any host name that resolves, so a
   * name given here may trigger a lookup. Only `UnknownHostException` makes the result false.
   */
  private static boolean okIP(String host) {
    try {
      InetAddress.getByName(host);
    } catch (UnknownHostException e) {
      return false;
    }
    return true;
  }

  /**
   * With no Accept-Language header the result is English.
   */
  public static Locale locale(Context ctx) {
    String lang = ctx.header("Accept-Language");
    if (StringUtils.isEmpty(lang)) {
      return Locale.ENGLISH;
    }
    // The first language listed, without its weight: de-DE of "de-DE,de;q=0.9,en;q=0.8"
    lang = StringUtils.substringBefore(StringUtils.substringBefore(lang, ","), ";").trim();
    // Regex expects exactly two code for language and region e.g. de-DE
    Pattern pattern = Pattern.compile("..-..");
    // For "de-DE" the pattern matches and the split gives language "de" and region "DE". "de" does
    // not match and becomes a language-only locale.
    Matcher matcher = pattern.matcher(lang);
    if (matcher.matches()) {
      String[] parts = lang.split("-");
      return new Locale(parts[0], parts[1]);
    }
    return new Locale(lang);
  }

  /**
   * A version becomes comparable only if it has exactly three dot-separated parts, so "3.2.77" is
   * kept whole and "3.2" gives null.
   */
  private static ComparableVersion fullVersion(String version) {
    // DEV builds are no version
    if ("unspecified".equals(version)) {
      return null;
    }

    // xx.xx.buildnum
    String[] parts = version.split("\\.");
    if (parts.length != 3) {
      return null;
    }
    String verStr = parts[0] + "." + parts[1] + "." + parts[2];
    return new ComparableVersion(verStr);
  }

  private static ComparableVersion subVersion(String version) {
    // DEV builds are unspecified version
    if ("unspecified".equals(version)) {
      return null;
    }

    // xx.xx or xx.xx.buildnum
    String[] parts = version.split("\\.");
    if (parts.length > 3 || parts.length < 2) {
      return null;
    }
    String majorMinorStr = parts[0] + "." + parts[1];
    return new ComparableVersion(majorMinorStr);
  }

  /**
   * Returns the major.minor string, for example "3.2" for "3.2.77", or "DEV" for "unspecified" and
   * for any other unparsable version.
   */
  public static String getProductVersion(String version) {
    ComparableVersion ver = subVersion(version);
    if (ver == null) {
      return "DEV";
    }
    return ver.toString();
  }

  /**
   * Returns the third part as a number, for example 77 for "3.2.77", and 0 for "unspecified" or
   * when the part count is not three. A non-numeric third part makes `Long.parseLong` throw
   * `NumberFormatException`.
   */
  public static long getChangeVersion(String version) {
    if ("unspecified".equals(version)) {
      return 0;
    }
    String[] parts = version.split("\\.");
    if (parts.length != 3) {
      return 0;
    }
    return Long.parseLong(parts[2]);
  }

  // check that version is greater than or equal to current build version
  public static boolean checkSubVersion(String version) {
    return checkBuildVersion(version, false, false);
  }

  // check that version is greater than or equal to current build version
  public static boolean checkFullBuildVersion(String version) {
    return checkBuildVersion(version, false, true);
  }

  public static boolean matchBuildVersion(String version) {
    return checkBuildVersion(version, true, false);
  }

  /**
   * `exact` asks for equality and `full` picks the three-part form over major.minor. With build
   * "3.2.77" in sub mode, request "3.3" gives true because 3.2 <= 3.3, "3.1.900" gives false, and
   * "3" gives false because it cannot be parsed.
   */
  private static boolean checkBuildVersion(String version, boolean exact, boolean full) {
    String build = ServiceConfiguration.getBuildVersion();

    if ("unspecified".equals(build)) {
      // as build version is unspecified
      return true;
    }

    if (version == null) {
      // as request version is unspecified
      return false;
    }

    ComparableVersion ver = full ? ValidateParams.fullVersion(version) : ValidateParams.subVersion(version);
    ComparableVersion buildVer = full ? ValidateParams.fullVersion(build) : ValidateParams.subVersion(build);

    if (ver == null || buildVer == null) {
      // one or other isn't recognised
      return false;
    }

    if (exact) {
      return buildVer.compareTo(ver) == 0;
    }

    return buildVer.compareTo(ver) <= 0;
  }
}
