/*
 * Builds the search document for one file revision. The constructor copies changelist and
 * file-spec values and loads the file's Perforce attributes. It then calls parseContentAndType,
 * but only for revisions that are not deletes, are non-empty and are under the sync size limit.
 * That method detects the MIME type from the content header and checks the type filter. It then
 * streams the revision into a temporary file, generates or reuses a thumbnail, and fills the
 * transient content by OCR, speech transcription or a time-bounded Tika parse. ContentModel later
 * reads that text through _getContent and the file spec through _getFile.
 */
package com.telsalix.search.model;

import com.telsalix.p4java.core.file.FileAction;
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
import com.telsalix.search.indexer.TikaParser;
import com.telsalix.search.indexer.journal.JnlChangelist;
import com.telsalix.search.model.service.OcrFactory;
import com.telsalix.search.model.service.SpeechFactory;
import com.telsalix.search.model.service.TagModel;
import com.telsalix.search.model.service.TranscriptModel;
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
import java.nio.ByteBuffer;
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

public class AssetModel extends PartialAssetModel implements IDataModel {

  private static final Logger LOGGER = LoggerFactory.getLogger(AssetModel.class);

  /**
   * Changelist number, time and user, copied from the JnlChangelist in the constructor.
   */
  private long change;
  private long date;
  private String user;

  private long fileSize;
  private String digest;
  private String fileType;
  /**
   * MIME string set by getHeaderType; it stays null when header detection never ran or threw.
   */
  private String contentType;

  /**
   * Tika metadata, assigned only after a parse finishes within the timeout; it stays null when
   * parsing is skipped, times out or fails.
   */
  private Map<String,String> metadata;
  private GpsModel gps;

  // Transient: not serialized, only needed during parsing.
  private transient CloseableConnection p4;
  private transient IExtendedFileSpec file;
  /**
   * All Perforce attributes of the file keyed by name; generateThumb and reuseAttributes read
   * stored thumb, blur, preview and tag data from here.
   */
  private transient Map<String, byte[]> attributes;
  /**
   * Extracted text; null until a scan or parse sets it, and it may still end up null or empty.
   */
  private transient String content;
  /**
   * When true, stored thumb and preview attributes are ignored and a thumbnail is rendered from
   * the file.
   */
  private transient boolean force;

  public AssetModel() {}

  public AssetModel(final CloseableConnection p4,
                    final JnlChangelist changelist,
                    final IExtendedFileSpec file,
                    final boolean force) throws HSIndexException, HSRequestException, P4JavaException {
    // Order matters here. Attributes are fetched before parseContentAndType because thumb
    // generation reads them. The detected list is set before the early returns, so every instance
    // built here has a non-null detected list.
    super(file);
    this.force = force;

    this.change = changelist.getId();
    this.date = changelist.getTime();
    this.user = changelist.getUsername();

    this.fileSize = file.getFileSize();
    this.digest = file.getDigest();
    this.fileType = file.getFileType();

    // Transient Data
    this.p4 = p4;
    this.file = file;

    // Fetch all attributes of the file.
    this.attributes = P4JavaHelper.fetchAllAttributes(p4, file);

    // Required to avoid null.
    setDetected(new ArrayList<>());

    // We can skip the parsing and thumb generation for deleted files, so avoid it.
    switch (_getActionType()) {
      case DELETE:
      case MOVE_DELETE:
      case PURGE:
        return;
      default:
        break;
    }

    // Empty files have nothing to parse.
    if (fileSize == 0) {
      return;
    }
    // Skip detecting type, parsing, previews, etc.,
    // if fileSize is larger than max allowed for syncing.
    long maxSyncSize = ServiceConfiguration.getSyncMaxFileSize();
    // The comparison is strict, so a file exactly at the limit is also skipped; with a limit of
    // 100 and a size of 100 the warning is logged.
    if (maxSyncSize > fileSize) {
      parseContentAndType();
    } else {
      LOGGER.warn("Skipping content; Sync max file size exceeded (" + fileSize + ">" + maxSyncSize + "): " + getId());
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

  public Map<String,String> getMetadata() {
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
   * Fetches the revision without a header line and retries the call through Service.retry. A
   * TempFileInputStream is required because parseContentAndType needs getTmpFile for thumbs, OCR
   * and speech. The caller owns the returned stream and closes it.
   */
  private TempFileInputStream readContentStream() throws Exception {
    final GetFileContentsOptions opts = new GetFileContentsOptions();
    opts.setNoHeaderLine(true);
    final InputStream stream = Service.retry(() -> p4.getFileContents(Collections.singletonList(file), opts));
    if (stream instanceof TempFileInputStream) {
      return (TempFileInputStream)stream;
    } else {
      throw new Exception("Stream not a TempFileInputStream.");
    }
  }

  /**
   * Detection by name comes first. A null stream means the detector uses only resourceName, and a
   * strong type returns at once without reading bufIn. Otherwise the stream is sniffed: a strong
   * subtype from content wins, then a strong subtype from the name, else Mime.pickOne chooses
   * between the two.
   */
  public static Mime detectType(final BufferedInputStream bufIn, final String fileName) throws IOException {
    AutoDetectParser parser = TikaParser.getInstance();
    Metadata metadata = new Metadata();
    metadata.set("resourceName", fileName);

    // First try to detect using the file name.
    MediaType mediaType = parser.getDetector().detect(null, metadata);
    String mimeStr = mediaType.getBaseType().toString();
    Mime extMime = Mime.build(mimeStr);

    // A strong type from the name is enough, no stream detection needed.
    if (extMime.isStrongType()) {
      return extMime;
    }

    // If detection from name failed use the stream.
    mediaType = parser.getDetector().detect(bufIn, metadata);
    mimeStr = mediaType.getBaseType().toString();
    Mime contentMime = Mime.build(mimeStr);

    if (contentMime.isStrongSubtype()) {
      return contentMime;
    } else if (extMime.isStrongSubtype()) {
      return extMime;
    } else {
      return Mime.pickOne(contentMime, extMime);
    }
  }

  /**
   * If header detection throws, the type falls back to application/octet-stream with the depot
   * extension. The type filter check is then skipped and processing continues to thumb and parse.
   * A filter rejection or HSModelException returns before any content is read.
   */
  private void parseContentAndType() {
    final AutoDetectParser parser = TikaParser.getInstance();

    final Metadata metadata = new Metadata();
    metadata.set("resourceName", getFileName());

    ContentType type = new ContentType(Mime.build("application/octet-stream"), FilenameUtils.getExtension(getDepotFile()));
    try {
      type = getHeaderType();

      final FilterTypesModel types = IndexFilterController.getFilterTypes();
      try {
        if (!types.isEnabled(type)) {
          LOGGER.info("Type filter does not include: " + getId());
          return;
        }
      } catch (final HSModelException e) {
        LOGGER.warn(e.getLocalizedMessage() + " file: " + getId());
        return;
      }
    } catch (final Exception e) {
      LOGGER.error("Unable to get header: " + e.getLocalizedMessage(), e);
    }

    // Make sure this is ALWAYS closed.
    try (final TempFileInputStream stream = readContentStream()) {
      // The thumb is generated before the content-indexing checks, so previews are produced even
      // when content indexing is off or the type is vector.
      generateThumb(stream.getTmpFile(), type);
      if (ServiceConfiguration.getIndexContent() == false) {
        return;
      } else if (Category.VECTOR == type.getCategory()) {
        return;
      } else if (isTextImage(type.getCategory())) {
        LOGGER.info("OCR scanning image...");
        content = scanWithOCR(stream.getTmpFile());
        if (!StringUtils.isEmpty(content)) {
          return;
        }
        // Otherwise fall through to basic Tika analysis
      } else if (Category.VIDEO == type.getCategory() || Category.AUDIO == type.getCategory()) {
        content = scanForSpeech(stream.getTmpFile());
        return;
      }

      // NOTE: Make sure everything is closed before attempting to delete the temp file.
      try {
        final BufferedInputStream bufIn = new BufferedInputStream(stream);
        parseWithTimeout(parser, bufIn, metadata); // Throws Exception
      } catch (ZeroByteFileException e) {
        // This one isn't worth logging to monitor, just a common case.
        LOGGER.warn("Tika: (empty file): " + getId());
      } catch(TaggedSAXException e) {
        LOGGER.warn("Tika TaggedSAXException: (Tika size limit reached): " + getId());
      } catch (Exception e) {
        // The write-limit case is recognised only by its message text; any other exception is
        // logged with its stack trace.
        if (e.getMessage() != null && e.getMessage().contains("Your document contained more than")) {
          // Tika's write limit error; log it like TaggedSAXException.
          LOGGER.warn("Tika Exception: (Tika size limit reached): " + getId());
        } else {
          LOGGER.warn("Tika error - Unable to index content: " + getId(), e);
        }
      }

      // PDFs without extracted text get an OCR scan.
      if (Category.DIGITAL == type.getCategory() && StringUtils.isEmpty(content)) {
        // This runs after Tika, so a PDF whose parse timed out, failed or gave empty text gets
        // OCR. Its content is then replaced by the OCR result, which may itself be null or empty.
        if (DigitalTypes._PDF == DigitalTypes.parse(type)) {
          content = scanWithOCR(stream.getTmpFile());
        }
      }
    } catch (final Exception e) {
      LOGGER.error("Unable to get content: " + e.getLocalizedMessage(), e);
    }
  }

  /**
   * Detects the type from the header bytes read by P4JavaHelper plus the file name. It records the
   * MIME string in contentType as a side effect, so contentType is set even when the type filter
   * later rejects the file.
   */
  private ContentType getHeaderType() throws Exception {
    final ByteBuffer header = P4JavaHelper.readContentHeaderStream(p4, file);
    final ByteArrayInputStream inputStream = new ByteArrayInputStream(header.array());
    final BufferedInputStream bufIn = new BufferedInputStream(inputStream);

    final Mime mime = AssetModel.detectType(bufIn, this.getFileName());
    final String ext = FilenameUtils.getExtension(getDepotFile());

    contentType = mime.toString();
    return new ContentType(mime, ext);
  }

  /**
   * True only for the IMAGE category when some detected tag contains the text, Handwriting or
   * Document tag at 0.8; the matching rule is TagModel.contains. Detected tags come from
   * generateThumb, which runs just before, or from reused attributes.
   */
  private boolean isTextImage(final Category category)  {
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

    for (final TagModel t : getDetected()) {
      for (final TagModel match : textOcr) {
        if (t.contains(match)) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Returns an empty string when the license state is not SUCCESS. On success it returns the tag
   * texts joined by single spaces, so tags A and B give A B. It returns null when opening the file
   * or the OCR call throws.
   */
  private String scanWithOCR(final File tempFile) {
    if (ServiceStatus.STATUS.SUCCESS != LicenseStatus.getState()) {
      return "";
    }

    LOGGER.info("OCR scanning PDF...");

    try (final InputStream image = FileUtils.openInputStream(tempFile)) {
      final OcrFactory ocr = new OcrFactory();
      LOGGER.info("OCR detection service on file: " + getDepotFile());
      List<TagModel> tags;
      tags = ocr.fetch(image);

      LOGGER.info("... found " + tags.size() + "tag(s) on file: " + getDepotFile());
      return tags.stream().map(TagModel::getTag).collect(Collectors.joining(" "));
    } catch (final Exception e) {
      LOGGER.warn("Unable to scan OCR: " + e.getMessage());
    }

    return null;
  }

  /**
   * Returns an empty string without a SUCCESS license and the transcript text when one is found.
   * It returns null when no speech is found, when the call throws, or when the audio is over the
   * length limit. In the over-limit case the depot path and revision are uploaded instead.
   */
  private String scanForSpeech(final File tempFile) {
    if (ServiceStatus.STATUS.SUCCESS != LicenseStatus.getState()) {
      return "";
    }

    LOGGER.info("Scanning for speech...");

    // Try-with-resources closes the sampled audio stream after either the upload or the transcript
    // fetch.
    try (AudioInputStream audio = FFmpegUtils.sampleAudio(tempFile)) {
      SpeechFactory speech = new SpeechFactory();
      LOGGER.info("Speech detection service on file: " + getDepotFile());

      // Long audio is uploaded for later processing instead of a direct transcript.
      if (FFmpegUtils.longAudioLength(audio)) {
        LOGGER.info("Audio file longer than limit.");
        PartialContentModel partialContentModel = new PartialContentModel(getDepotFile(), getRev());
        speech.upload(partialContentModel);
        return null;
      }

      TranscriptModel transcript = speech.fetchContent(audio);
      if (transcript == null) {
        LOGGER.info("... no speech found on file: " + getDepotFile());
      } else {
        LOGGER.info("... read transcript on file: " + getDepotFile());
        return transcript.getTranscript();
      }
    } catch (final Exception e) {
      LOGGER.warn("Unable to scan for Speech: " + e.getLocalizedMessage(), e);
    }

    return null;
  }

  /**
   * Runs the Tika parse on a fresh single-thread executor so the wait can be bounded by the
   * configured timeout in milliseconds. Files above the Tika size limit return before any thread
   * is created, leaving content, metadata and gps untouched.
   */
  private void parseWithTimeout(final AutoDetectParser parser, final BufferedInputStream bufIn, final Metadata tikaMeta) throws Exception {
    long maxFileSize = ServiceConfiguration.getTikaMaxFileSize();
    if (this.fileSize > maxFileSize) {
      LOGGER.warn("Skipping parse; Tika max file size exceeded (" + this.fileSize + ">" + maxFileSize + "): " + getId());
      return;
    }
    long timeout = ServiceConfiguration.getParseTimeout();
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    Future<String> future = executor.submit(() -> {
      // OCR inside Tika is skipped unless the Tesseract setting is on, and the handler caps the
      // extracted characters at tikaWriteLimit.
      TesseractOCRConfig config = new TesseractOCRConfig();
      boolean tess = ServiceConfiguration.getTesseract();
      config.setSkipOcr(!tess);
      final ParseContext context = new ParseContext();
      context.set(TesseractOCRConfig.class, config);

      LOGGER.debug("Started Tika parser: " + getId());
      ContentHandler handler = new BodyContentHandler(tikaWriteLimit());
      parser.parse(bufIn, handler, tikaMeta, context);
      LOGGER.debug("Finished Tika parser: " + getId());
      return handler.toString();
    });

    try {
      // Only set fields after content is successfully parsed with Tika.
      content = future.get(timeout, TimeUnit.MILLISECONDS);
      metadata = new HashMap<>();
      // Values longer than 1024 characters are dropped with a warning and the rest are copied. A
      // 2000-character field is therefore left out of metadata and also out of GPS building.
      for (final String key : tikaMeta.names()) {
        final String value = tikaMeta.get(key);
        if (value.length() > 1024) {
          LOGGER.warn("Tika metadata field exceeds 1024 bytes: " + key);
        } else {
          metadata.put(key, value);
        }
      }

      // Build the GPS model from the metadata.
      gps = GpsModel.build(metadata);
    } catch(TimeoutException e) {
      // On timeout the task is cancelled with an interrupt, and content, metadata and gps stay
      // unchanged. Other exceptions from get reach the catch blocks in parseContentAndType.
      LOGGER.warn("Tika Timeout Exception - exceeded " + timeout + "ms.");
      future.cancel(true);
    } finally {
      // shutdownNow in finally releases the worker thread on every path: success, timeout or
      // error.
      executor.shutdownNow();
    }
  }

  /**
   * Narrows the long size limit to an int for BodyContentHandler. Values above Integer.MAX_VALUE
   * are replaced before the cast, so they cannot wrap into an unrelated number.
   */
  private int tikaWriteLimit() {
    long maxFileSize = ServiceConfiguration.getTikaMaxFileSize();

    if (maxFileSize > Integer.MAX_VALUE) {
      // -1 disables the write limit.
      maxFileSize = -1;
    }
    return (int)maxFileSize;
  }

  /**
   * Returns without a thumbnail when the license is not SUCCESS, thumbnails are off, or the
   * category is unknown or has no preview support. Otherwise it reuses stored blur, thumb and
   * preview attributes unless forced, or builds a ThumbModel from a stored preview or the temp
   * file. On success it copies dimensions, blur and, for image-like categories, detected tags into
   * this model, then saves attributes back to Perforce.
   */
  private void generateThumb(final File tempFile, final ContentType type) {
    if (ServiceStatus.STATUS.SUCCESS != LicenseStatus.getState()) {
      return;
    }

    if (ServiceConfiguration.getImageThumbnail() == false) {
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

    if (type.getCategory().supportsPreview() == false) {
      LOGGER.debug("Type not supported: " + type);
      return;
    }

    // Reuse existing thumb attributes unless forced.
    try {
      if (attributes.containsKey("blur") && attributes.containsKey("thumb") && attributes.containsKey("preview") && !force) {
        LOGGER.info("Skipping thumb generation, already exits for: " + file);
        reuseAttributes();
        return;
      }
    } catch (final IOException e) {
      LOGGER.warn("Unable to use attributes for thumb: " + file, e);
      return;
    }

    final ThumbModel thumb;
    try {
      // A stored preview without blur or thumb still skips rendering: the ThumbModel is built from
      // the preview bytes and the current dimensions.
      if (attributes.containsKey("preview") && !force) {
        // Skip generating preview and use the provided file.
        addDimensionData(attributes);
        thumb = new ThumbModel(attributes.get("preview"), getDimension(), file);
      } else {
        thumb = new ThumbModel(tempFile, file, type);
      }
      // Queued or unsupported thumbs return before dimension, blur and tags are set, and nothing
      // is saved to Perforce.
      if (thumb.isQueued()) {
        LOGGER.info("Thumbnail sent for rendering: " + file);
        return;
      }
      if (!thumb.isSupported()) {
        LOGGER.info("Thumbnail not supported for: " + file);
        return;
      }
    } catch (final Exception e) {
      LOGGER.warn("Unable to create thumb for: " + file, e);
      return;
    }

    // Update with thumb data
    this.setDimension(thumb.getPixelModel());
    this.addBlur(thumb);
    this.addAttributes(attributes);

    switch (type.getCategory()) {
      case IMAGE:
      case VIDEO:
      case VECTOR:
      case DIGITAL:
      case HEIC:
        // Set our tags if we can detect them.
        setDetected(thumb.getTags());
        addDetectedToAttributes(thumb.getTags());
        addCustomAttributes(attributes);
        break;
      default:
        break;
    }

    // Rendering was successful, update attributes
    try {
      // Branched revisions keep their in-memory thumb data, but it is not written back as Perforce
      // attributes.
      if (FileAction.BRANCH.equals(_getActionType())) {
        LOGGER.info("Skipping adding attributes to Perforce for BRANCH action.");
        return;
      }
      P4JavaHelper.saveAttributes(p4, file, thumb);
    } catch (final Exception e) {
      LOGGER.warn(e.getLocalizedMessage());
    }
  }

  /**
   * Restores blur, blur size, attributes and detected tags from stored attributes instead of
   * rendering. When blur_size is absent, the size is measured from the stored thumb image, so a
   * 160 by 90 thumb gives 160x90. The detected list is replaced by the dam_autotag_ entries.
   */
  private void reuseAttributes() throws IOException {
    this.setBlur(readBlur(attributes));
    if (attributes.containsKey("blur_size")) {
      this.setBlurSize(readBlurSize(attributes));
    } else {
      // Fall back to calculation using "thumb" attribute.
      LOGGER.info("...calculation blurSize using 'thumb' attribute.");

      final byte[] bytes = attributes.get("thumb");
      final InputStream stream = new ByteArrayInputStream(bytes);
      final BufferedImage imgThumb = ImageIO.read(stream);

      final int w = imgThumb.getWidth();
      final int h = imgThumb.getHeight();
      this.setBlurSize(w + "x" + h);
      LOGGER.info("...blurSize: " + this.getBlurSize());
    }
    this.addAttributes(attributes);
    this.addCustomAttributes(attributes);
    this.setDetected(readAutoTags(attributes));
    this.addExistingDetected(attributes);
  }

  private String readBlur(final Map<String, byte[]> attributes) {
    // The bytes are decoded with the platform default charset, as in the other attribute readers
    // here.
    return new String(attributes.get("blur"));
  }

  private String readBlurSize(final Map<String, byte[]> attributes) {
    return new String(attributes.get("blur_size"));
  }

  /**
   * Each attribute whose name starts with dam_autotag_ becomes a tag with confidence 1, with its
   * value decoded as text; list order follows the map's iteration order.
   */
  private List<TagModel> readAutoTags(final Map<String, byte[]> attributes) {
    final List<TagModel> list = new ArrayList<>();
    for (final Map.Entry<String, byte[]> entry : attributes.entrySet()) {
      String key = entry.getKey();
      if (key.startsWith("dam_autotag_")) {
        final String value = new String(entry.getValue());
        list.add(new TagModel(value, 1f));
        LOGGER.debug("readAutoTags: " + value);
      }
    }
    return list;
  }
}
