/*
 * Records one stats event. At construction each instance gets a random UUID and the current time
 * in epoch milliseconds, and getId prefixes the UUID with stats-.
 */
package com.telsalix.search.model;

import io.javalin.openapi.OpenApiExample;
import io.javalin.openapi.OpenApiIgnore;

import java.util.Date;
import java.util.UUID;

@SuppressWarnings("unused")
public class StatsModel extends DefaultModel implements IDataModel {

    /**
     * Fixed type name for these records; getId builds its prefix separately and does not use this
     * constant.
     */
    public static final String TYPE = "stats";

    private String uuid = UUID.randomUUID().toString();
    private String depotFile;
    private Long date = new Date().getTime();
    private String user;
    private String repoName;
    private String repoType;
    private String repoSite;
    private EventType event;
    private String License;
    private int Vulnerability;

    /**
     * Getters marked OpenApiIgnore are left out of the generated API schema, while getRepoType
     * supplies an example value for it.
     */
    @Override
    @OpenApiIgnore
    public String getId() {
        return "stats-" + uuid;
    }

    @OpenApiIgnore
    public String getUuid() {
        return uuid;
    }

    public String getDepotFile() {
        return depotFile;
    }

    @OpenApiIgnore
    public Long getDate() {
        return date;
    }

    @OpenApiIgnore
    public String getUser() {
        return user;
    }

    public String getRepoName() {
        return repoName;
    }

    @OpenApiExample("MAVEN, NUGET, PYPI, etc")
    public String getRepoType() {
        return repoType;
    }

    @OpenApiIgnore
    public String getRepoSite() {
        return repoSite;
    }

    public EventType getEvent() {
        return event;
    }

    @OpenApiIgnore
    public String getLicense() {
        return License;
    }

    @OpenApiIgnore
    public int getVulnerability() {
        return Vulnerability;
    }

}
