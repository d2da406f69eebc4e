/*
 * Renders the first page (index 0) of a PDF at 300 DPI with PDFBox, closing the document once the
 * image is made.
 */
package com.telsalix.search.preview.digital;

import java.awt.image.BufferedImage;
import java.io.File;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PdfModel implements DigitalModel {

  private static final Logger LOGGER = LoggerFactory.getLogger(PdfModel.class);

  @Override
  public BufferedImage render(File tmp) throws Exception {
    // The page is fully rasterized before close, so the returned image stays usable after the
    // document is released.
    try (PDDocument pd = PDDocument.load(tmp)) {
      PDFRenderer pr = new PDFRenderer(pd);
      return pr.renderImageWithDPI(0, 300);
    }
  }

}
