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

/**
 * A ThumbModel is created when the Image/Vid/3d plugin is called, which is used for preview images in searches
 */
public class ThumbModel extends DefaultModel {

    private static final Logger LOGGER = LoggerFactory.getLogger(ThumbModel.class);

    /**
     * Thumbnails are scaled to fit within 240x240 pixels.
     */
    public static final int THUMB_SIZE = 240;

    private String depotFile;
    private Mime mime;
    private String ext;
    private int rev;
    private boolean supported;
    private boolean queued;
    private byte[] thumb;
    private byte[] preview;
    private byte[] ribbon;
    private RibbonModel ribbonModel;
    private String blur;
    private String blurSize;
    private List<TagModel> tags;
    private PixelModel pixelModel;

    /**
     * This constructor leaves every field at its default: not supported, not queued, and no image
     * data.
     */
    public ThumbModel() {
    }

    /**
     * Create the thumb model, which is used to get existing preview and render a thumbnail
     *
     * @param preview  png data
     * @param expanded size of the image
     * @param file     file spec
     * @throws Exception passed up to to the controller
     */
    public ThumbModel(final byte[] preview, final PixelModel expanded, final IFileSpec file) throws Exception {
        LOGGER.info("Creating thumb from preview: " + file);
        this.pixelModel = expanded;
        this.depotFile = file.getDepotPathString();
        this.ext = FilenameUtils.getExtension(this.depotFile);
        this.rev = file.getEndRevision();
        // The model is marked supported before decoding. If decoding fails, the exception still
        // reaches the caller.
        this.supported = true;

        final InputStream stream = new ByteArrayInputStream(preview);
        final BufferedImage image = ImageIO.read(stream);
        // ImageIO.read returns null when no reader accepts the bytes.
        if (image == null) {
            throw new HSException("ImageIO could not read 'preview'");
        }

        processImage(image);
    }


    /**
     * Create the thumb model
     *
     * @param tmpFile the file spec
     * @param file    the file spec
     * @param type    contentType
     * @throws Exception passed up to to the controller
     */
    public ThumbModel(final File tmpFile, final IFileSpec file, final ContentType type) throws Exception {

        LOGGER.info("Creating thumb from content: " + file);
        this.depotFile = file.getDepotPathString();
        this.mime = type.getMime();
        this.ext = type.getExt();
        this.rev = file.getEndRevision();
        final Preview preview = type.getInstance(tmpFile, file);
        this.pixelModel = preview.getPixelData();

        // The ribbon is encoded in the configured preview format before rendering. It is kept even
        // when rendering yields nothing.
        if (preview.getRibbon() != null) {
            final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            final PreviewTypes format = ServiceConfiguration.getPreviewFormat();
            ImageIO.write(preview.getRibbon(), format.getExt(), byteStream);
            this.ribbon = byteStream.toByteArray();
            this.ribbonModel = preview.getRibbonModel();
        }

        final BufferedImage image = preview.render();

        // A null render means the item is queued. In that case supported stays false and thumb,
        // preview, blur and tags stay null.
        if (image == null) {
            this.queued = true;
            return;
        }

        LOGGER.info("Generating thumbnail for: " + file);
        processImage(image);
        // This constructor marks the model supported only after processImage has succeeded.
        this.supported = true;
        LOGGER.info("Thumbnail generated for: " + file);
    }

    private void processImage(BufferedImage image) throws IOException, HSException {
        if (image == null) {
            throw new HSException("BufferedImage is null.");
        }

        // For example, a 1920x1080 source gives a 240x135 thumb and blurSize "240x135".
        final BufferedImage imgThumb = scaleImage(image, THUMB_SIZE);
        this.blur = BlurHash.encode(imgThumb);
        final int w = imgThumb.getWidth();
        final int h = imgThumb.getHeight();
        this.blurSize = w + "x" + h;

        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        // The thumb is always PNG, whatever the preview format, and detection receives these PNG
        // bytes.
        ImageIO.write(imgThumb, "png", byteStream);
        this.thumb = byteStream.toByteArray();

        // When the size check fails, tags stays null rather than an empty list.
        if (DetectFactory.checkSize(imgThumb)) {
            this.tags = detect(this.thumb);
        }

        final int previewSize = ServiceConfiguration.getPreviewSize();
        // The preview is scaled from the source image, not from the thumb.
        final BufferedImage imgPreview = scaleImage(image, previewSize);
        byteStream = new ByteArrayOutputStream();
        final PreviewTypes format = ServiceConfiguration.getPreviewFormat();
        ImageIO.write(imgPreview, format.getExt(), byteStream);
        this.preview = byteStream.toByteArray();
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

    public byte[] getThumb() {
        return thumb;
    }

    public byte[] getPreview() {
        return preview;
    }

    public byte[] getRibbon() {
        return ribbon;
    }

    public RibbonModel getRibbonModel() {
        return ribbonModel;
    }

    public String getBlur() {
        return blur;
    }

    public String getBlurSize() {
        return blurSize;
    }

    public List<TagModel> getTags() {
        return tags;
    }

    public PixelModel getPixelModel() {
        return pixelModel;
    }

    /**
     * Scale image to fit inside the max size specified, using the configured preview format's image mode
     *
     * @param image   to scale
     * @param maxSize to scale to
     * @return the scaled image
     */
    public static BufferedImage scaleImage(final BufferedImage image, final int maxSize) {
        final PixelModel imageDimension = new PixelModel(image.getWidth(), image.getHeight());
        // The scaling also enlarges small images: 100x50 with maxSize 240 gives 240x120.
        final PixelModel scaledDimension = imageDimension.scale(maxSize, maxSize);

        // Scale the image to the required size
        final Image scaledImage = image.getScaledInstance(scaledDimension.getWidth(), scaledDimension.getHeight(), Image.SCALE_SMOOTH);

        final PreviewTypes format = ServiceConfiguration.getPreviewFormat();
        // The target image uses the preview format's mode, so the thumb's pixel layout follows
        // that configuration too.
        final BufferedImage img = new BufferedImage(scaledDimension.getWidth(), scaledDimension.getHeight(), format.getMode());
        img.createGraphics().drawImage(scaledImage, 0, 0, null);
        return img;
    }

    /**
     * This method calls the detect API looking for specific tags on the Image file
     *
     * @param image file to check
     * @return the detected tags, empty if none or detection is unavailable
     */
    private List<TagModel> detect(byte[] image) {
        // In the preview-bytes constructor mime is null, so this check relies on ext.
        if (AudioTypes.isAudio(this.mime, this.ext)) {
            LOGGER.info("skipping Image detection on audio file: " + this.depotFile);
            return new ArrayList<>();
        }
        try {
            final DetectFactory detectFactory = new DetectFactory();
            LOGGER.info("Image detection service on file: " + this.depotFile);
            final List<TagModel> tags = detectFactory.fetch(new ByteArrayInputStream(image));
            LOGGER.info("... found " + tags.size() + "tag(s) on file: " + this.depotFile);
            LOGGER.info("... " + tags.stream().map(TagModel::getTag).collect(Collectors.joining(", ")));
            return tags;
        } catch (final Exception e) {
            LOGGER.warn("Image detection service unavailable.", e);
            return new ArrayList<>();
        }
    }

}
