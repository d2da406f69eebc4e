package com.telsalix.search.configuration;

/**
 * The status of one service P4Search depends on, as listed by the status endpoint.
 * Subclasses check their service in the constructor and set {@link #status} and {@link #description}.
 */
public class ServiceStatus {

    public enum STATUS {
        SUCCESS, WARNING, FAIL
    }

    private final String name;
    private final String title;
    /**
     * Starts as FAIL, so a subclass whose check throws or never assigns a status is reported as
     * failed. The description stays null until it is set.
     */
    protected STATUS status = STATUS.FAIL;
    protected String description;

    public ServiceStatus(String name, String title) {
        this.name = name;
        this.title = title;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public STATUS getStatus() {
        return status;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
