/*
 * Copies a server extension summary into a model whose id is the extension UUID. It marks the
 * extension out of date when ValidateParams.checkFullBuildVersion rejects the extension's version
 * string.
 */
package com.telsalix.search.model;

import com.telsalix.p4java.impl.generic.core.ExtensionSummary;

import io.javalin.openapi.OpenApiExample;

public class ExtensionModel extends DefaultModel implements IDataModel  {

    private final String namespace;
    private final String extension;
    private final String rev;
    private final String uuid;
    private final String version;
    private final boolean outOfDate;

    public ExtensionModel(ExtensionSummary extensionSummary) {
        this.namespace = extensionSummary.getNameSpace();
        this.extension = extensionSummary.getExtName();
        this.rev = extensionSummary.getExtRev();
        this.uuid = extensionSummary.getExtUUID();
        this.version = extensionSummary.getExtVersion();
        // Worked out once, at construction, as the negation of the version check, so a version
        // that passes gives false.
        this.outOfDate = !ValidateParams.checkFullBuildVersion(this.version);
    }

    /**
     * The OpenApiExample values only feed the generated API documentation; they are never returned
     * at runtime.
     */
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
