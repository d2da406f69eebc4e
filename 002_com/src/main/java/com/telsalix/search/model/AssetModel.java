/*
 * Builds the indexable record of one depot file revision: change, date and user come from the
 * journal changelist, and size, digest and type come from the file spec, along with the file's
 * stored attributes. Unless the action is a delete, move-delete or purge, or the file is empty or
 * not below the configured maximum size, the constructor reads the content from the server,
 * detects its MIME type and checks the type filter. It then fills the content from OCR, speech
 * detection or a time-limited Tika parse. Along the way it generates or reuses a thumbnail, blur
 * and detected tags, and writes new thumbnail attributes back through the connection.
 */
package com.telsalix.search.model;

import com.telsalix.p4java.core.file.IExtendedFileSpec;
import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.p4java.impl.generic.core.TempFileInputStream;
import com.telsalix.p4java.option.server.GetFileContentsOptions;
import com.telsalix.search.configuration.LicenseStatus;
import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.configuration.ServiceStatus;
import com.telsalix.search.controller.IndexFilterController;
import com.telsalix.search.exception.HSIndexException;
import com.telsalix.search.exception.HSModelException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.indexer.journal.JnlChangelist;
import com.telsalix.search.model.service.OcrFactory;
import com.telsalix.search.model.service.SpeechFactory;
import com.telsalix.search.model.service.TagModel;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.P4JavaHelper;
import com.telsalix.search.preview.video.FFmpegUtils;
import com.telsalix.search.service.Service;
import com.telsalix.search.types.Category;
import com.telsalix.search.types.DigitalTypes;
import com.telsalix.search.types.Mime;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.tika.exception.ZeroByteFileException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.ocr.TesseractOCRConfig;
import org.apache.tika.sax.BodyContentHandler;
import org.apache.tika.sax.TaggedSAXException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.ContentHandler;

/**
 * A Perforce asset model.
 */
public class AssetModel extends PartialAssetModel implements IDataModel {

    private static final Logger LOGGER = LoggerFactory.getLogger(AssetModel.class);
    private long change;
    private long date;
    private String user;
    private long fileSize;
    private String digest;
    private String fileType;
    private String contentType;
    private Map<String, String> metadata;
    private GpsModel gps;

    /**
     * Marked transient so they stay out of the serialized model; they are working state for the
     * constructor's content pass.
     */
    private transient CloseableConnection p4;
    private transient IExtendedFileSpec file;
    private transient Map<String, byte[]> attributes;
    private transient String content;
    private transient boolean force;

    /**
     * Leaves every field at its default, with no connection, file or attributes, so none of the
     * content or thumbnail steps can run on such an instance.
     */
    public AssetModel() {
    }

    public AssetModel(CloseableConnection p4,
                      JnlChangelist changelist,
                      IExtendedFileSpec file,
                      boolean force
    ) throws HSIndexException, HSRequestException, P4JavaException {

        super(file);
        this.force = force;

        change = changelist.getId();
        date = changelist.getTime();
        user = changelist.getUsername();

        fileSize = file.getFileSize();
        digest = file.getDigest();
        fileType = file.getFileType();

        this.p4 = p4;
        this.file = file;

        // Fetched before any parsing, because generateThumb decides between reusing and
        // regenerating from the blur, thumb and preview keys in this map.
        attributes = P4JavaHelper.fetchAllAttributes(p4, file);

        // Starts as an empty list so isTextImage has a list to scan even when no thumbnail step
        // sets tags.
        setDetected(new ArrayList<>());

        // Deletes, move-deletes and purges have no content to read, so only the changelist and
        // file-spec fields are kept for them.
        switch (_getActionType()) {
            case DELETE:
            case MOVE_DELETE:
            case PURGE:
                break;
            default:
                // stop early if empty.
                if (fileSize == 0) {
                    break;
                }

                // do not process content greater than configured max.
                final long maxSize = ServiceConfiguration.getMaxFileSize();
                // The comparison is strict: with a maximum of 100 and a size of 100 the file is
                // not parsed, and only the warning is logged.
                if (maxSize > fileSize) {
                    parseContentAndType();
                } else {
                    LOGGER.warn("File exceeds MaxFileSize(" + maxSize + ">" + fileSize + "): " + getId());
                }
                break;
        }
    }

    public long getChange() {
        return change;
    }

    public long getDate() {
        return date;
    }

    public String getFileType() {
        return fileType;
    }

    public String getUser() {
        return user;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getDigest() {
        return digest;
    }

    public String getContentType() {
        return contentType;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    public GpsModel getGps() {
        return gps;
    }

    protected IExtendedFileSpec _getFile() {
        return file;
    }

    public String _getContent() {
        return content;
    }

    /**
     * Fetches the revision's bytes through Service.retry and insists on a TempFileInputStream,
     * because the thumbnail, OCR and speech steps need the temp file behind it, not just a stream.
     */
    private TempFileInputStream readContentStream() throws Exception {
        final GetFileContentsOptions opts = new GetFileContentsOptions();

        // first line has all the metadata
        opts.setNoHeaderLine(true);

        // With the header line suppressed, detection and parsing see only the file's own bytes.
        final InputStream stream = Service.retry(() -> p4.getFileContents(Collections.singletonList(file), opts));
        if (stream instanceof TempFileInputStream) {
            return (TempFileInputStream) stream;
        }

        throw new Exception("Stream not a TempFileInputStream.");
    }

    /**
     * Detection runs in two passes. The first uses the file name alone (null stream), and a strong
     * type from it returns at once without reading any content. Otherwise the content is sniffed:
     * a strong content subtype wins, then a strong name-based subtype, and if neither is strong,
     * Mime.pickOne chooses between the two.
     */
    public static Mime detectType(BufferedInputStream bufIn, String fileName) throws IOException {
        final AutoDetectParser parser = new AutoDetectParser();
        final Metadata metadata = new Metadata();
        metadata.set("resourceName", fileName);
        MediaType mediaType = parser.getDetector().detect(null, metadata);
        final String mimeStr = mediaType.getBaseType().toString();
        final Mime extMime = Mime.build(mimeStr);
        if (extMime.isStrongType()) {
            return extMime;
        }

        mediaType = parser.getDetector().detect(bufIn, metadata);

        final String contentMimeStr = mediaType.getBaseType().toString();
        final Mime contentMime = Mime.build(contentMimeStr);
        if (contentMime.isStrongSubtype()) {
            return contentMime;
        } else if (extMime.isStrongSubtype()) {
            return extMime;
        }
        return Mime.pickOne(contentMime, extMime);
    }

    /**
     * The order of steps matters, and each early return ends content work. The steps are
     * detection, the type filter, the thumbnail, the vector stop, OCR for text-like images, speech
     * for audio and video, and finally Tika with a PDF OCR fallback. Every failure is logged and
     * leaves content as it was, which is null if nothing set it.
     */
    private void parseContentAndType() {

        final AutoDetectParser parser = new AutoDetectParser();
        final Metadata metadata = new Metadata();
        metadata.set("resourceName", getFileName());

        try (final TempFileInputStream stream = readContentStream()) {
            final BufferedInputStream bufIn = new BufferedInputStream(stream);

            final Mime mime = detectType(bufIn, getFileName());
            final String ext = FilenameUtils.getExtension(getDepotFile());
            final ContentType type = new ContentType(mime, ext);
            // Set before the filter check, so even filtered-out files record their MIME type, and
            // generateThumb's debug lines can print it.
            contentType = mime.toString();

            FilterTypesModel types = IndexFilterController.getFilterTypes();
            try {
                if (!types.isEnabled(type)) {
                    LOGGER.info("Type filter does not include: " + getId());
                    return;
                }
            } catch (HSModelException e) {
                LOGGER.warn(e.getLocalizedMessage() + " file: " + getId());
                return;
            }
            // Runs before the OCR check because, for the listed categories, it replaces the
            // detected tags that isTextImage reads.
            generateThumb(stream.getTmpFile(), type);

            if (Category.VECTOR == type.getCategory()) {
                return;
            }

            // Only a non-empty OCR result ends the method; an empty or null result lets an image
            // fall through to the Tika parse.
            if (isTextImage(type.getCategory())) {
                LOGGER.info("OCR scanning image...");
                content = scanWithOCR(stream.getTmpFile());
                if (!StringUtils.isEmpty(content)) {
                    return;
                }
            }

            // For audio and video, the speech result is final even when it is null, and Tika never
            // runs.
            if (Category.VIDEO == type.getCategory() || Category.AUDIO == type.getCategory()) {
                content = scanForSpeech(stream.getTmpFile());
                return;
            }

            // The three catches only choose the log message, so any parse failure still reaches
            // the PDF fallback below.
            try {
                parseWithTimeout(parser, bufIn, metadata);
            } catch (ZeroByteFileException e) {
                LOGGER.warn("Tika: (empty file): " + getId());
            } catch (TaggedSAXException e) {
                LOGGER.warn("Tika TaggedSAXException: (Tika size limit reached): " + getId());
            } catch (Exception e) {
                // Matches the text of the exception Tika raises when the body handler's write
                // limit is passed.
                if (e.getMessage() != null &&
                        e.getMessage().contains("Your document contained more than")) {
                    LOGGER.warn("Tika Exception: (Tika size limit reached): " + getId());
                } else {
                    LOGGER.warn("Tika error - Unable to index content: " + getId(), e);
                }
            }

            // A PDF for which Tika produced no text, such as scanned pages, gets a second attempt
            // through OCR on the temp file.
            if (Category.DIGITAL == type.getCategory() && StringUtils.isEmpty(content)
                    && DigitalTypes._PDF == DigitalTypes.parse(type)) {
                // OCR for PDFs
                content = scanWithOCR(stream.getTmpFile());
            }

        } catch (Exception e) {
            LOGGER.error("Unable to get content: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Returns true only for IMAGE files whose detected tags include one for which
     * TagModel.contains reports a match against text, Handwriting or Document at 0.8.
     */
    private boolean isTextImage(Category category) {
        final List<TagModel> textOcr = new ArrayList<>();
        textOcr.add(new TagModel("text", 0.8f));
        textOcr.add(new TagModel("Handwriting", 0.8f));
        textOcr.add(new TagModel("Document", 0.8f));

        if (category != Category.IMAGE) {
            return false;
        }
        if (getDetected() == null) {
            return false;
        }
        for (TagModel t : getDetected()) {
            for (TagModel match : textOcr) {
                if (t.contains(match)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Without a successful license state it returns an empty string, on failure it returns null,
     * and otherwise it joins the OCR tag texts with spaces, so the tags "Invoice" and "Total" give
     * "Invoice Total".
     */
    private String scanWithOCR(File tempFile) {
        if (ServiceStatus.STATUS.SUCCESS != LicenseStatus.getState()) {
            // Do not call OCR when license fails
            return "";
        }

        LOGGER.info("OCR scanning PDF...");
        try (final InputStream image = FileUtils.openInputStream(tempFile)) {
            final OcrFactory ocr = new OcrFactory();
            LOGGER.info("OCR detection service on file: " + getDepotFile());
            final List<TagModel> tags = ocr.fetch(image);
            LOGGER.info("... found " + tags.size() + "tag(s) on file: " + getDepotFile());
            return tags.stream().map(TagModel::getTag).collect(Collectors.joining(" "));
        } catch (Exception e) {
            LOGGER.warn("Unable to scan OCR: " + e.getMessage());
        }
        return null;
    }

    /**
     * Samples the audio through FFmpeg. If the sample counts as long, the file's depot path and
     * revision are handed to speech.upload as a PartialContentModel and null is returned, so no
     * content is set in this pass. Shorter audio is sent to speech.fetch and the tag texts are
     * joined with spaces.
     */
    private String scanForSpeech(File tempFile) {
        if (ServiceStatus.STATUS.SUCCESS != LicenseStatus.getState()) {
            // Do not call speech detection when license fails
            return "";
        }

        LOGGER.info("Scanning for speech...");
        try (final AudioInputStream audio = FFmpegUtils.sampleAudio(tempFile)) {
            final SpeechFactory speech = new SpeechFactory();
            LOGGER.info("Speech detection service on file: " + getDepotFile());
            if (FFmpegUtils.longAudioLength(audio)) {
                LOGGER.info("Audio file longer than limit.");
                final PartialContentModel partialContentModel = new PartialContentModel(getDepotFile(), getRev());
                speech.upload(partialContentModel);
                return null;
            }

            final List<TagModel> tags = speech.fetch(audio);
            LOGGER.info("... found " + tags.size() + "tag(s) on file: " + getDepotFile());
            return tags.stream().map(TagModel::getTag).collect(Collectors.joining(" "));
        } catch (Exception e) {
            LOGGER.warn("Unable to scan for Speech: " + e.getLocalizedMessage(), e);
        }
        return null;
    }

    /**
     * The parse runs on a single-thread executor so that future.get can bound its wall time to the
     * configured number of milliseconds. On timeout the task is interrupted and content and
     * metadata stay unchanged. Other parse errors surface as ExecutionException to the caller's
     * catches, and shutdownNow in the finally block always releases the thread.
     */
    private void parseWithTimeout(
            AutoDetectParser parser,
            BufferedInputStream bufIn,
            Metadata tikaMeta
    ) throws Exception {
        final long timeout = ServiceConfiguration.getParseTimeout();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<String> future = executor.submit(() -> {
            TesseractOCRConfig config = new TesseractOCRConfig();
            boolean tess = ServiceConfiguration.getTesseract();
            // Tika's built-in Tesseract OCR is skipped unless the Tesseract option is enabled.
            config.setSkipOcr(!tess);
            ParseContext context = new ParseContext();
            context.set(TesseractOCRConfig.class, config);

            LOGGER.debug("Started Tika parser: " + getId());
            ContentHandler handler = new BodyContentHandler(tikaWriteLimit());
            parser.parse(bufIn, handler, tikaMeta, context);
            LOGGER.debug("Finished Tika parser: " + getId());
            return handler.toString();
        });

        try {
            content = future.get(timeout, TimeUnit.MILLISECONDS);
            // Replaced only after a successful parse. Any value longer than 1024 characters is
            // logged and left out, so a 2000-character field never reaches the index.
            metadata = new HashMap<>();
            for (final String key : tikaMeta.names()) {
                final String value = tikaMeta.get(key);
                if (value.length() > 1024) {
                    LOGGER.warn("Tika metadata field exceeds 1024 bytes: " + key);
                } else {
                    metadata.put(key, value);
                }
            }
            gps = GpsModel.build(metadata);
        } catch (TimeoutException e) {
            LOGGER.warn("Tika Timeout Exception - exceeded " + timeout + "ms.");
            future.cancel(true);
        } finally {
            executor.shutdownNow();
        }
    }

    /**
     * BodyContentHandler takes -1 as no limit. A maximum of 3,000,000,000 becomes -1, while
     * 10,000,000 passes through unchanged as the character limit.
     */
    private int tikaWriteLimit() {
        long maxFileSize = ServiceConfiguration.getMaxFileSize();
        if (maxFileSize > Integer.MAX_VALUE) {
            maxFileSize = -1; // no limit.
        }
        return (int) maxFileSize;
    }

    /**
     * Returns without doing anything unless the license succeeded, thumbnails are enabled and the
     * category is known and supports previews. If blur, thumb and preview attributes all exist and
     * force is off, the stored values are reused. Otherwise a ThumbModel is built from the stored
     * preview bytes or from the temp file, and a queued or unsupported thumb ends the method
     * before blur, tags or attributes change.
     */
    private void generateThumb(File tempFile, ContentType type) {
        if (ServiceStatus.STATUS.SUCCESS != LicenseStatus.getState()) {
            return;
        }

        if (!ServiceConfiguration.getImageThumbnail()) {
            return;
        }
        if (Category.UNKNOWN_TEXT.equals(type.getCategory())) {
            LOGGER.debug("Unknown TEXT type: " + contentType);
            return;
        }
        if (Category.UNKNOWN.equals(type.getCategory())) {
            LOGGER.debug("Unknown MIME type: " + contentType);
            return;
        }
        if (!type.getCategory().supportsPreview()) {
            LOGGER.debug("Type not supported: " + type);
            return;
        }

        try {
            // Wrapped in a try because reuseAttributes decodes the stored thumb image, which can
            // throw IOException.
            if (attributes.containsKey("blur")
                    && attributes.containsKey("thumb")
                    && attributes.containsKey("preview")
                    && !force) {
                LOGGER.info("Skipping thumb generation, already exits for: " + file);
                reuseAttributes();
                return;
            }
        } catch (IOException e) {
            LOGGER.warn("Unable to use attributes for thumb: " + file, e);
            return;
        }

        final ThumbModel thumb;
        try {
            // A stored preview alone is enough to skip re-rendering from the raw file, unless
            // force is set.
            if (attributes.containsKey("preview") && !force) {
                thumb = new ThumbModel(attributes.get("preview"), file);
            } else {
                thumb = new ThumbModel(tempFile, file, type);
            }
            if (thumb.isQueued()) {
                LOGGER.info("Thumbnail sent for rendering: " + file);
                return;
            }
            if (!thumb.isSupported()) {
                LOGGER.info("Thumbnail not supported for: " + file);
                return;
            }
        } catch (Exception e) {
            LOGGER.warn("Unable to create thumb for: " + file, e);
            return;
        }

        addBlur(thumb);
        addAttributes(attributes);

        // Only these categories take tags from the thumbnail and add user-defined attributes; any
        // other category keeps the current detected list.
        switch (type.getCategory()) {
            case IMAGE:
            case VIDEO:
            case VECTOR:
            case DIGITAL:
            case HEIC:
                // tags detected for the thumbnail
                setDetected(thumb.getTags());
                addDetectedToAttributes(thumb.getTags());
                // user defined tags.
                addCustomAttributes(attributes);
                break;
            default:
                // NOP
        }
        // A save failure is only logged, so the in-memory model still carries the new blur and
        // tags.
        try {
            P4JavaHelper.saveAttributes(p4, file, thumb);
        } catch (Exception e) {
            LOGGER.warn(e.getLocalizedMessage());
        }
    }

    /**
     * Restores blur, blur size, attributes and auto tags from the stored attributes. When
     * blur_size is missing, it is derived from the stored thumb image, so a thumb 320 wide and 180
     * high gives "320x180".
     */
    private void reuseAttributes() throws IOException {
        setBlur(readBlur(attributes));

        if (attributes.containsKey("blur_size")) {
            setBlurSize(readBlurSize(attributes));
        } else {
            LOGGER.info("...calculation blurSize using 'thumb' attribute.");
            byte[] bytes = attributes.get("thumb");
            InputStream stream = new ByteArrayInputStream(bytes);
            BufferedImage imgThumb = ImageIO.read(stream);
            int w = imgThumb.getWidth();
            int h = imgThumb.getHeight();
            setBlurSize(w + "x" + h);
            LOGGER.info("...blurSize: " + getBlurSize());
        }

        addAttributes(attributes);
        addCustomAttributes(attributes);

        setDetected(readAutoTags(attributes));
        addExistingDetected(attributes);
    }

    private String readBlur(Map<String, byte[]> attributes) {
        // Decodes with the platform default charset, as new String(byte[]) does.
        return new String(attributes.get("blur"));
    }

    private String readBlurSize(Map<String, byte[]> attributes) {
        return new String(attributes.get("blur_size"));
    }

    /**
     * Every key starting with dam_autotag_ becomes one tag at confidence 1.0; the value bytes give
     * the tag text, and the rest of the key is ignored.
     */
    private List<TagModel> readAutoTags(Map<String, byte[]> attributes) {
        final List<TagModel> list = new ArrayList<>();
        for (Map.Entry<String, byte[]> entry : attributes.entrySet()) {
            String key = entry.getKey();
            if (key.startsWith("dam_autotag_")) {
                String value = new String(entry.getValue());
                list.add(new TagModel(value, 1.0f));
                LOGGER.debug("readAutoTags: " + value);
            }
        }
        return list;
    }
}
