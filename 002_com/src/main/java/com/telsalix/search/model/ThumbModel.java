/*
 * Builds the thumbnail record for one depot file revision: a PNG thumb fitted to a 240 by 240 box,
 * a BlurHash of that thumb with its size, optional detection tags, and a preview in the configured
 * format and size. One constructor decodes ready preview bytes; the other asks a content-type
 * renderer for an image and marks the model queued when it gets none. Both hand the image to
 * processImage, which scales it twice through scaleImage and the nested Dimension helper, then
 * sends the thumb bytes to detect.
 */
package com.telsalix.search.model;

import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.model.service.DetectFactory;
import com.telsalix.search.model.service.TagModel;
import com.telsalix.search.preview.Preview;
import com.telsalix.search.preview.PreviewTypes;
import com.telsalix.search.types.AudioTypes;
import com.telsalix.search.types.Mime;

import io.trbl.blurhash.BlurHash;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThumbModel extends DefaultModel {

	private static final Logger LOGGER =
			LoggerFactory.getLogger(ThumbModel.class);

	private String depotFile;
	private Mime mime;
	private String ext;
	private int rev;
	private boolean supported;
	private boolean queued;
	private byte[] thumb;
	private byte[] preview;
	private String blur;
	private String blurSize;
	private List<TagModel> tags;

	public ThumbModel() {
    }

    /**
     * The mime field is left null on this path, so detect's audio check receives a null mime
     * together with the extension taken from the depot path.
     */
    public ThumbModel(byte[] preview, IFileSpec file) throws Exception {

		LOGGER.info("Creating thumb from preview: " + file);

		this.depotFile = file.getDepotPathString();
		this.ext = FilenameUtils.getExtension(depotFile);
		this.rev = file.getEndRevision();
		this.supported = true;

		InputStream stream = new ByteArrayInputStream(preview);
    	BufferedImage image = ImageIO.read(stream);
    	// ImageIO.read returns null when no registered reader recognises the bytes; throwing here
    	// stops processImage from being reached with nothing to scale.
    	if (image == null) {
    		throw new HSException("ImageIO could not read 'preview'");
    	}
    	processImage(image);
	}

	public ThumbModel(File tmpFile,
					  IFileSpec file,
					  ContentType type) throws Exception {

		LOGGER.info("Creating thumb from content: " + file);

		this.depotFile = file.getDepotPathString();
		this.mime = type.getMime();
		this.ext  = type.getExt();
		this.rev  = file.getEndRevision();

		Preview preview = type.getInstance(tmpFile, file);
		BufferedImage image = preview.render();

		// not available at this time, mark as queued
		if (image == null) {
			// A queued model keeps supported false and thumb, preview, blur and tags null.
			queued = true; return;
		}

		LOGGER.info("Generating thumbnail for: " + file);

		processImage(image);

		// Set only after processImage returns; if scaling, encoding or writing throws, the
		// constructor fails instead.
		supported = true;

		LOGGER.info("Thumbnail generated for: " + file);
	}

	private void processImage(BufferedImage image)
			throws IOException, HSException {

		if (image == null) {
			throw new HSException("BufferedImage is null.");
		}

		// image thumb for BlurHash
		BufferedImage imgThumb = scaleImage(image, 240);

		// The hash is taken from the small thumb, not the source; blurSize records the thumb's
		// size, so a 1920x1080 source gives "240x135".
		blur = BlurHash.encode(imgThumb);
		int w = imgThumb.getWidth();
		int h = imgThumb.getHeight();
		blurSize = w + "x" + h;

		ByteArrayOutputStream byteStream =
				new ByteArrayOutputStream();

		// thumb is always png
		ImageIO.write(imgThumb, "png", byteStream);

		// thumb
		thumb = byteStream.toByteArray();

		// run detection only if the thumb size is acceptable
		if (DetectFactory.checkSize(imgThumb)) {
			// When checkSize rejects the thumb, tags stays null rather than empty.
			tags = detect(thumb);
		}

		int previewSize = ServiceConfiguration.getPreviewSize();
		// The preview is scaled from the original image, not from the 240-pixel thumb, so it keeps
		// the source detail up to previewSize.
		BufferedImage imgPreview = scaleImage(image, previewSize);

		// preview
		byteStream = new ByteArrayOutputStream();
		PreviewTypes format = ServiceConfiguration.getPreviewFormat();
		ImageIO.write(imgPreview, format.getExt(), byteStream);

		preview = byteStream.toByteArray();
	}

    public String getDepotFile() {
    	return depotFile;
    }

	public String getExt() {
    	return ext;
    }

	public int getRev() {
    	return rev;
    }

	public boolean isSupported() {
    	return supported;
    }

	public boolean isQueued() {
    	return queued;
    }

	public byte[] getThumb() { return thumb; }

	public byte[] getPreview() { return preview; }

	public String getBlur() { return blur; }

	public String getBlurSize() { return blurSize; }

	public List<TagModel> getTags() { return tags; }

	private BufferedImage scaleImage(BufferedImage image,
										 int size) {

		// dim original
		Dimension imageDimension = new Dimension(image.getWidth(), image.getHeight());

		// dim scaled
		Dimension scaledDimension = imageDimension.scale(size, size);

		// A very thin source can round one side to 0, and these scaling calls then throw
		// IllegalArgumentException.
		Image scaledImage = image.getScaledInstance(scaledDimension.getWidth(), scaledDimension.getHeight(),
				Image.SCALE_SMOOTH);

		// choose image type from the preview format
		PreviewTypes format = ServiceConfiguration.getPreviewFormat();

		// The pixel type comes from the preview format for both calls, so the PNG thumb shares the
		// preview's colour mode.
		BufferedImage img = new BufferedImage(scaledDimension.getWidth(), scaledDimension.getHeight(),
				format.getMode());

		img.createGraphics().drawImage(scaledImage, 0, 0, null);

		return img;
	}

	/**
	 * Returns an empty list for audio files or when the service throws, so detection failures
	 * never abort thumbnail creation.
	 */
	private List<TagModel> detect(byte[] image) {

		if (AudioTypes.isAudio(mime, ext)) {
			LOGGER.info("skipping Image detection on audio file: "+ depotFile);
			return new ArrayList<>();
		}

		try {

			DetectFactory detectFactory = new DetectFactory();

			LOGGER.info("Image detection service on file: "+ depotFile);

			List<TagModel> tags = detectFactory
					.fetch(new ByteArrayInputStream(image));

			LOGGER.info("... found "+ tags.size() +"tag(s) on file: "
					+ depotFile);

			LOGGER.info("... " + tags.stream()
					.map(TagModel::getTag)
					.collect(Collectors.joining(", ")));

			return tags;

		} catch (Exception e) {
			LOGGER.warn("Image detection service unavailable.", e);
		}

		return new ArrayList<>();
	}

	/**
	 * Keeps the aspect-fit arithmetic apart from the image code; ratio holds the factor applied by
	 * scale, 1.0 for an unscaled size.
	 */
	private static class Dimension {
		private final int width;
		private final int height;
		private final double ratio;

		public Dimension(int width, int height) {
			this.width = width;
			this.height = height;
			this.ratio = 1.0;
		}

		public Dimension(int width, int height, double ratio) {
			this.width = width;
			this.height = height;
			this.ratio = ratio;
		}

		/**
		 * Fits the size inside the given box while keeping its aspect ratio, enlarging small
		 * inputs too: 800x600 into 240x240 gives ratios 0.3 and 0.4, takes 0.3, and returns
		 * 240x180.
		 */
		public Dimension scale(int width, int height) {

			float widthRatio  = (float) width  / this.width;
			float heightRatio = (float) height / this.height;

			float ratio = Math.min(heightRatio, widthRatio);

			int widthScaled  = Math.round(this.width  * ratio);
			int heightScaled = Math.round(this.height * ratio);

			return new Dimension(widthScaled, heightScaled, ratio);
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}

		public double getRatio() {
			return ratio;
		}
	}
}
