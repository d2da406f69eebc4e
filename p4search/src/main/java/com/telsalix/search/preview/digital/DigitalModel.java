package com.telsalix.search.preview.digital;

import com.telsalix.search.preview.PreviewModel;

import java.awt.image.BufferedImage;
import java.io.File;

/**
 * A preview model that can turn a local file into an image.
 */
public interface DigitalModel extends PreviewModel {
    /**
     * Simple interface for rendering an image from a digital model file
     */
    BufferedImage render(File tmp) throws Exception;
}
