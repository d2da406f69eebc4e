/*
 * Recognises installable and deployable packages by their detected MIME type only. isPackage
 * passes a null extension, so a file named ".jar" whose content is detected under another MIME
 * type is not reported as a package.
 */
package com.telsalix.search.types;

import java.util.List;

/**
 * Installable or deployable packages.
 */
public enum PackageTypes implements EnumTypes {
    _JAR("jar", "application/java-archive"),
    _WAR("war", "application/x-tika-java-web-archive"),
    _EAR("ear", "application/x-tika-java-enterprise-archive"),
    _APK("apk", "application/vnd.android.package-archive"),
    _DEB("deb", "application/x-debian-package"),
    _RPM("rpm", "application/x-rpm"),
    _MSI("msi", "application/x-ms-installer"),
    _DMG("dmg", "application/x-apple-diskimage"),
    _OTHER(null, null);

    private final String ext;
    private final Mime mime;

    PackageTypes(String ext, String mime) {
        this.ext = ext;
        this.mime = mime == null ? null : Mime.build(mime);
    }

    @Override
    public String getExt() {
        return ext;
    }

    @Override
    public Mime getMime() {
        return mime;
    }

    /**
     * _OTHER has no MIME type, so it never matches here.
     */
    public static boolean isPackage(Mime mime) {
        return EnumTypes.find(List.of(values()), mime, null) != null;
    }
}
