/*
 * Loads an image and draws OCR tag boxes onto it. The constructor reads the image and its size.
 * addTags supplies the tags, and it must be called before render, because render iterates that
 * list. render draws straight onto the cached image, so a second call draws every tag again on top
 * of the first.
 */
package com.telsalix.search.preview.render;

import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.search.model.ContentType;
import com.telsalix.search.model.PixelModel;
import com.telsalix.search.model.service.TagModel;
import com.telsalix.search.preview.DefaultPreview;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

public class OcrPreview extends DefaultPreview {
	private final BufferedImage image;
	private final int width;
	private final int height;

	/**
	 * Set only by addTags and not copied, so later changes to the caller's list show up in render.
	 */
	private List<TagModel> tags;

	public OcrPreview(File tmp, IFileSpec fileSpec, ContentType contentType) throws IOException {
		super(tmp, fileSpec, contentType);

		image = ImageIO.read(tmp);
		width = image.getWidth();
		height = image.getHeight();
	}

	public void addTags(List<TagModel> tags) {
		this.tags = tags;
	}

	@Override
	public PixelModel getPixelData() {
		return new PixelModel(width, height);
	}

	@Override
	public BufferedImage render() {
		Graphics2D g2d = image.createGraphics(); // Create a Java2D version of the image canvas
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		for (TagModel tag : tags) {
			// Tags without positions are skipped, so only positioned tags get a box and label.
			if (tag.getPositions() == null) {	// no box to draw (the mocked model's tags)
				continue;
			}
			Polygon polygon = new Polygon();
			for (Point2D.Float pos : tag.getPositions()) {
				// Positions are fractions of the image size. For example, (0.25, 0.5) on an
				// 800x600 image becomes (200, 300), and the int cast truncates.
				int x = (int) (width * pos.x);
				int y = (int) (height * pos.y);
				polygon.addPoint(x, y);
			}

			g2d.setColor(new Color(0));			// black
			g2d.drawPolygon(polygon);			// outline rectangle

			// The outline is drawn before the translucent fill, which is painted over it at alpha
			// 64 of 255.
			g2d.setColor(new Color(204,204,204, 64)); // transparent gray
			g2d.fillPolygon(polygon);	// draws filled rectangle

			g2d.setColor(new Color(0x202020)); // dark grey
			g2d.setFont(new Font("Default", Font.PLAIN, 20));
			// The text baseline sits on the top-left corner of the polygon's bounding box, so the
			// label appears just above the box.
			g2d.drawString(tag.getTag(), polygon.getBounds().x, polygon.getBounds().y);
		}

		g2d.dispose(); // Release resources
		g2d.drawImage(image, 1, 1, image.getWidth(), image.getHeight(), null);

		return image;
	}
}
