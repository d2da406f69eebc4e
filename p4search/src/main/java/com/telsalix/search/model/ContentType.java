/*
 * Sorts a file into a Category from its MIME type and extension, and uses that category to build a
 * preview object. The category is worked out once, in the constructor, by parse. Both constructors
 * assign mime and ext before calling parse, because parse reads them. getInstance finds the
 * category's preview class by reflection and calls its (File, IFileSpec, ContentType) constructor,
 * passing this instance so the preview sees the same mime, extension and category.
 */
package com.telsalix.search.model;

import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.search.preview.DefaultPreview;
import com.telsalix.search.preview.Preview;
import com.telsalix.search.types.AudioTypes;
import com.telsalix.search.types.Category;
import com.telsalix.search.types.CompressTypes;
import com.telsalix.search.types.DigitalTypes;
import com.telsalix.search.types.ExecutableTypes;
import com.telsalix.search.types.HeicTypes;
import com.telsalix.search.types.ImageTypes;
import com.telsalix.search.types.Mime;
import com.telsalix.search.types.PackageTypes;
import com.telsalix.search.types.SourceTypes;
import com.telsalix.search.types.VectorTypes;
import com.telsalix.search.types.VideoTypes;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

public class ContentType {
    private final Mime mime;
    private final String ext;
    private final Category category;

    public ContentType(Mime mime, String ext) {
        this.mime = mime;
        this.ext = ext;

        category = parse();
    }

    /**
     * Takes the mime and extension from a vector-type constant. parse still runs, so the category
     * comes from the same ordered checks as the other constructor rather than being set directly.
     */
    public ContentType(VectorTypes vector) {
        mime = vector.getMime();
        ext = vector.getExt();
        category = parse();
    }

    public String getExt() {
        return ext;
    }

    public Mime getMime() {
        return mime;
    }

    public Category getCategory() {
        return category;
    }

    /**
     * Only these extensions keep an image/x-portable-* MIME type from being reported as UNKNOWN by
     * the first check in parse.
     */
    private static final String[] NETPBM = new String[]{
            "pbm", "pgm", "ppm"
    };

    /**
     * Throws NoSuchFieldException when the category has no preview class. The preview class must
     * declare a constructor taking exactly (File, IFileSpec, ContentType), or
     * getDeclaredConstructor throws NoSuchMethodException.
     */
    public Preview getInstance(File tmp, IFileSpec file) throws NoSuchMethodException, InvocationTargetException, InstantiationException, IllegalAccessException, NoSuchFieldException {
        if (category.getPreviewClass() == null) {
            throw new NoSuchFieldException("Unknown enum class");
        }

        Constructor<? extends DefaultPreview> constructor =
                category
                        .getPreviewClass()
                        .getDeclaredConstructor(File.class, IFileSpec.class, ContentType.class);
        return constructor.newInstance(tmp, file, this);
    }

    /**
     * Checks run in a fixed order and the first match wins, so a file that fits several families
     * gets the earliest one. For example, image/x-portable-pixmap with extension png returns
     * UNKNOWN at once. A HEIF extension returns HEIC before the vector, video or image checks are
     * reached. When no check matches, the closing switch looks only at the top-level MIME type:
     * text becomes UNKNOWN_TEXT, audio and image map to their families, and anything else becomes
     * UNKNOWN.
     */
    private Category parse() {
        // Check portable network bitmap extensions
        if (mime.toString().startsWith("image/x-portable-") && !Arrays.asList(NETPBM).contains(ext)) {
            return Category.UNKNOWN;
        }

        // Check HEIC container file extensions
        if (HeicTypes.isHeif(ext)) {
            return Category.HEIC;
        }

        // Check vector types
        if (VectorTypes.isVector(mime, ext)) {
            return Category.VECTOR;
        }

        // Check DigitalTypes
        if (DigitalTypes.isDigital(mime, ext)) {
            return Category.DIGITAL;
        }

        // Additionally, try to get the media type family
        // 1. Check video types
        if (VideoTypes.isVideo(mime, ext)) {
            return Category.VIDEO;
        }

        // 2. Check audio types
        if (AudioTypes.isAudio(mime, ext)) {
            return Category.AUDIO;
        }

        // 3. Check image types
        if (ImageTypes.isImage(mime, ext)) {
            return Category.IMAGE;
        }

        // MIME analysis and pick the thumbnail picture / icon
        // 1. Executable
        if (ExecutableTypes.isExecutable(mime)) {
            return Category.EXECUTABLE;
        }

        // 2. Package
        if (PackageTypes.isPackage(mime)) {
            return Category.PACKAGE;
        }

        // 3. Compress archive
        if (CompressTypes.isCompress(mime)) {
            return Category.COMPRESS;
        }

        // 4. Source code
        if (SourceTypes.isSource(mime, ext)) {
            return Category.SOURCE;
        }

        // 5. Unknown media type family
        return switch (mime.getType()) {
            // Unknown text types
            case "text" -> Category.UNKNOWN_TEXT;

            // Audio formats
            case "audio" -> Category.AUDIO;

            // Image formats
            case "image" -> Category.IMAGE;

            // Report a generic unknown file as baseline
            default -> Category.UNKNOWN;
        };
    }

    @Override
    public String toString() {
        // Joins the three values with colons, in category, mime, ext order.
        return category + ":" + mime + ":" + ext;
    }
}
