/*
 * Maps document and application files to the preview model that draws them. Each constant pairs a
 * lower-case extension and a MIME type with one model instance, and every caller of getModel gets
 * that same instance. Lookups go through EnumTypes: an extension match, ignoring case, wins over a
 * MIME match. For example, a file named "x.MA" but detected as application/pdf resolves to _MA.
 * Files that match nothing fall back to _OTHER.
 */
package com.telsalix.search.types;

import com.telsalix.search.model.Capability;
import com.telsalix.search.model.ContentType;
import com.telsalix.search.preview.digital.BasicDigitalModel;
import com.telsalix.search.preview.digital.BlenderModel;
import com.telsalix.search.preview.digital.DigitalModel;
import com.telsalix.search.preview.digital.PdfModel;
import com.telsalix.search.preview.digital.UassetModel;
import com.telsalix.search.preview.vector.MayaModel;

import java.util.List;

/**
 * Documents and application files, previewed by {@link com.telsalix.search.preview.digital.DigitalPreview}
 * with the {@link DigitalModel} of the kind.
 */
public enum DigitalTypes implements EnumTypes {
    _PDF("pdf", "application/pdf", new PdfModel()),
    _BLEND("blend", "application/x-blender", new BlenderModel()),
    _UASSET("uasset", "application/x-uasset", new UassetModel()),
    _UMAP("umap", "application/x-umap", new UassetModel()),
    _MA("ma", "application/x-maya-ascii", new MayaModel()),
    _MB("mb", "application/x-maya-binary", new MayaModel()),
    _AI("ai", "application/illustrator", new BasicDigitalModel()),
    /**
     * _OTHER must stay the last constant, because parse falls back to the last value.
     */
    _OTHER(null, null, new BasicDigitalModel());

    private final String ext;
    private final Mime mime;
    private final DigitalModel model;

    DigitalTypes(String ext, String mime, DigitalModel model) {
        this.ext = ext;
        // A null MIME type is kept as null because Mime.build would fail on it. Any constant that
        // has an extension needs a MIME type too, or getCapabilities fails on its toString.
        this.mime = mime == null ? null : Mime.build(mime);
        this.model = model;
    }

    @Override
    public String getExt() {
        return ext;
    }

    @Override
    public Mime getMime() {
        return mime;
    }

    public DigitalModel getModel() {
        return model;
    }

    public static boolean isDigital(Mime mime, String ext) {
        return EnumTypes.find(List.of(values()), mime, ext) != null;
    }

    /**
     * If neither the extension nor the MIME type matches, the result is _OTHER with
     * BasicDigitalModel, never null.
     */
    public static DigitalTypes parse(ContentType type) {
        return EnumTypes.parse(List.of(values()), type.getMime(), type.getExt());
    }

    /**
     * The rows come only from the constants that have an extension, so _OTHER is left out.
     */
    public static List<Capability> getCapabilities() {
        return EnumTypes.capabilities(values());
    }
}
