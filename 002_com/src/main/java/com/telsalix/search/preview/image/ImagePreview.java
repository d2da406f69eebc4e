/*
 * Decodes the temporary file held by the base preview into a BufferedImage using ImageIO.
 */
package com.telsalix.search.preview.image;

import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.search.model.ContentType;
import com.telsalix.search.preview.DefaultPreview;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class ImagePreview extends DefaultPreview {

    public ImagePreview(File tmp, IFileSpec fileSpec, ContentType contentType) {
        super(tmp, fileSpec, contentType);
    }

    @Override
    public BufferedImage render() throws Exception {
        // ImageIO.read returns null when no installed reader accepts the format.
        return ImageIO.read(getTmp());
    }
}
