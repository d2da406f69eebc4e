/*
 * Contract for rendering a local file into a preview image, with one implementation per format.
 */
package com.telsalix.search.preview.digital;

import java.awt.image.BufferedImage;
import java.io.File;

public interface DigitalModel {

  BufferedImage render(File tmp) throws Exception;

}
