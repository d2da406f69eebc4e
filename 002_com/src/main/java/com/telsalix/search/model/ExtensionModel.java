/*
 * Copies the name, namespace, revision, UUID and version from an extension summary into this
 * model, and marks the extension out of date when its version sorts below the service's build
 * version. Getters return the copied values, with the UUID serving as the identifier.
 */
package com.telsalix.search.model;

import com.telsalix.p4java.impl.generic.core.ExtensionSummary;
import com.telsalix.search.configuration.ServiceConfiguration;

import io.javalin.openapi.OpenApiExample;

import org.apache.maven.artifact.versioning.ComparableVersion;

/**
 * An Extensions Summary
 */
public class ExtensionModel extends DefaultModel implements IDataModel {
    private String namespace;
    private String extension;
    private String rev;
    private String uuid;
    private String version;
    /**
     * Set once in the constructor, so later changes to the build version do not affect an existing
     * model.
     */
    private boolean outOfDate;

    public ExtensionModel(ExtensionSummary extensionSummary) {
        namespace = extensionSummary.getNameSpace();
        extension = extensionSummary.getExtName();
        rev = extensionSummary.getExtRev();
        uuid = extensionSummary.getExtUUID();
        version = extensionSummary.getExtVersion();
        final String build = ServiceConfiguration.getBuildVersion();
        // An "unspecified" build skips the comparison, so the extension is not flagged.
        if ("unspecified".equals(build)) {
            outOfDate = false;
        } else {
            ComparableVersion extVer = new ComparableVersion(version);
            ComparableVersion buildVer = new ComparableVersion(build);
            // Maven ordering compares segment by segment: version "2022.4.2398113" against build
            // "2023.1.1" gives 2022 < 2023, so outOfDate is true, while equal versions give false.
            outOfDate = extVer.compareTo(buildVer) < 0;
        }
    }

    @Override
    @OpenApiExample("<UUID of the extension>")
    public String getId() {
        return uuid;
    }

    @OpenApiExample("E.g. Perforce")
    public String getNamespace() {
        return namespace;
    }

    @OpenApiExample("E.g. helix-core-search-indexer")
    public String getExtension() {
        return extension;
    }

    @OpenApiExample("1")
    public String getRev() {
        return rev;
    }

    @OpenApiExample("E.g. 2022.4.2398113")
    public String getVersion() {
        return version;
    }

    @OpenApiExample("true if the extension is out of date with Helix Search, false otherwise")
    public boolean isOutOfDate() {
        return outOfDate;
    }
}
