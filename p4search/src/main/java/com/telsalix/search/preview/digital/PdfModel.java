/*
 * Renders the first page of a PDF with PDFBox and reports no textures, even though isRenderCapable
 * returns false.
 */
package com.telsalix.search.preview.digital;

import com.telsalix.p4java.core.file.IFileSpec;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PdfModel implements DigitalModel {

    private static final Logger LOGGER = LoggerFactory.getLogger(PdfModel.class);

    @Override
    public boolean isRenderCapable() {
        return false;
    }

    @Override
    public List<IFileSpec> getTextures() {
        return new ArrayList<>();
    }

    @Override
    public List<String> getBaseTextures() {
        return new ArrayList<>();
    }

    @Override
    public BufferedImage render(File tmp) throws Exception {
        // try-with-resources closes the loaded document even when rendering throws.
        try (PDDocument document = Loader.loadPDF(tmp)) {
            PDFRenderer renderer = new PDFRenderer(document);
            // Page index 0 is the first page; at 300 DPI an 8.5 by 11 inch page comes out as 2550
            // by 3300 pixels.
            return renderer.renderImageWithDPI(0, 300);
        }
    }
}
