/*
 * Decodes the temp file with ImageIO once in the constructor and caches the image and its
 * dimensions. getPixelData and render then return these cached values without reading the file
 * again.
 */
package com.telsalix.search.preview.image;

import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.search.model.ContentType;
import com.telsalix.search.model.PixelModel;
import com.telsalix.search.preview.DefaultPreview;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class ImagePreview extends DefaultPreview {
	private final BufferedImage image;
	private final int width;
	private final int height;

	public ImagePreview(File tmp, IFileSpec fileSpec, ContentType contentType) throws Exception {
		super(tmp, fileSpec, contentType);

		// Reads the file returned by DefaultPreview's getTmp, not the constructor argument
		// directly.
		image = ImageIO.read(getTmp());
		width = image.getWidth();
		height = image.getHeight();
	}

	@Override
	public PixelModel getPixelData() {
		return new PixelModel(width, height);
	}

	@Override
	public BufferedImage render() throws Exception {
		return image;
	}
}
