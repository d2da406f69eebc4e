/*
 * Builds one small sample of each previewable kind in a temporary folder and submits them all to
 * the test depot once. It then builds each ThumbModel the way indexing does, detecting the type
 * from content and name, and checks sizes and sampled pixel colours. Tests that need external
 * tools (convert, tesseract, f3d, xvfb-run) are skipped when those are not in /usr/bin. Tests that
 * switch the OCR model or the render service put the old setting back in a finally block, because
 * settings are shared with later tests. Colour checks allow for compression through a summed
 * channel tolerance.
 */
package com.telsalix.search.it;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.*;
import com.telsalix.p4java.core.file.IExtendedFileSpec;
import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.p4java.impl.generic.core.file.FileSpec;
import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSModelException;
import com.telsalix.search.model.*;
import com.telsalix.search.model.service.*;
import com.telsalix.search.perforce.connection.*;
import com.telsalix.search.preview.digital.BlenderModel;
import com.telsalix.search.preview.render.OcrPreview;
import com.telsalix.search.preview.vector.ObjModel;
import com.telsalix.search.types.*;

import java.awt.*;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;
import javax.sound.sampled.*;

import org.apache.commons.io.FilenameUtils;
import org.apache.pdfbox.pdmodel.*;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.*;
import org.junit.jupiter.api.*;

/** Each kind's thumbnail, preview, ribbon and blur as AssetModel makes them while indexing (behind the licence
 * check, so called directly here): ThumbModel picks the preview class by the detected type of a submitted file. */
class PreviewsTest {
	private static final String PATH = Stack.DEPOT + "/previews";
	private static final Color RED = Color.RED, GREEN = Color.GREEN, BLUE = Color.BLUE, WHITE = Color.WHITE;
	/**
	 * MAGICK also needs xvfb-run, so the HEIC test runs only where all three tools exist.
	 */
	private static final boolean XVFB = tools("xvfb-run"), F3D = tools("f3d"), MAGICK = tools("convert", "tesseract") && XVFB;
	private static Path dir;

	@BeforeAll
	static void up() throws Exception {
		Stack.start();
		dir = Files.createTempDirectory("previews");
		// A 320x200 picture scales to the 240x150 thumbnail, a factor of 0.75.
		ImageIO.write(fill(320, 200, RED), "png", dir.resolve("pic.png").toFile());
		try (PDDocument pdf = new PDDocument()) {
			for (Color c : new Color[]{BLUE, GREEN}) {
				// Each page is 200x100, so a thumbnail 240 wide is 120 high. The first page is
				// blue and the second green, so a thumbnail of page two would fail.
				pdf.addPage(new PDPage(new PDRectangle(200, 100)));
				// The content stream draws on the page just added, which is the last one.
				try (PDPageContentStream s = new PDPageContentStream(pdf, pdf.getPage(pdf.getNumberOfPages() - 1))) {
					s.setNonStrokingColor(c);
					s.addRect(0, 0, 200, 100);
					s.fill();
				}
			}
			pdf.save(dir.resolve("doc.pdf").toFile());
		}
		// 8000 16-bit samples take 16000 bytes, one second at 8000 Hz. The first 4000 samples,
		// half a second, are silent and the rest is a sine of amplitude 20000.
		final ByteBuffer pcm = ByteBuffer.allocate(16000).order(ByteOrder.LITTLE_ENDIAN);	// 1 s: silence, then a tone
		for (int i = 0; i < 8000; i++) {
			pcm.putShort((short) (i < 4000 ? 0 : 20000 * Math.sin(i * 0.3)));
		}
		// The format is 8000 Hz, 16 bits, mono, signed, little-endian, matching how the buffer was
		// filled. The frame count of 8000 limits the stream to those samples.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm.array()), new AudioFormat(8000, 16, 1, true, false),
				8000), AudioFileFormat.Type.WAVE, dir.resolve("tone.wav").toFile());
		try (FFmpegFrameRecorder rec = new FFmpegFrameRecorder(dir.resolve("clip.mp4").toFile(), 160, 120);
				Java2DFrameConverter conv = new Java2DFrameConverter()) {
			rec.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
			// 40 frames at 10 fps last 4 s, the 4000 ms duration asserted later.
			rec.setFrameRate(10);
			rec.setMetadata("title", "zebra clip");
			rec.start();
			// The middle of the clip, at 2 s, is frame 20, which is already green.
			for (int i = 0; i < 40; i++) {	// 16 red frames, then 24 green ones
				rec.record(conv.convert(fill(160, 120, i < 16 ? RED : GREEN)));
			}
			rec.stop();
		}
		if (MAGICK) {
			assertEquals(0, new ProcessBuilder("/usr/bin/convert", dir.resolve("pic.png").toString(),
					dir.resolve("photo.heic").toString()).inheritIO().start().waitFor());
		}
		Files.write(dir.resolve("scene.blend"), blend("280", 8, 4));
		// The second Blender file holds the same thumbnail gzip-compressed, so reading it needs
		// decompression first.
		try (GZIPOutputStream out = new GZIPOutputStream(Files.newOutputStream(dir.resolve("packed.blend")))) {
			out.write(blend("293", 8, 4));
		}
		Files.write(dir.resolve("png.uasset"), wrap(fill(32, 16, BLUE), "png"));
		Files.write(dir.resolve("jpg.uasset"), wrap(fill(48, 24, GREEN), "jpg"));
		// This file has the same leading bytes as wrap writes but holds no embedded image.
		Files.write(dir.resolve("none.uasset"), "\u00c1\u0083*\u009e no thumbnail here".getBytes(StandardCharsets.UTF_8));
		Files.createDirectories(dir.resolve("mesh/tex"));
		Files.writeString(dir.resolve("mesh/quad.obj"), "mtllib quad.mtl\nv -1 -1 0\nv 1 -1 0\nv 1 1 0\nv -1 1 0\n"
				+ "vt 0 0\nvt 1 0\nvt 1 1\nvt 0 1\nvn 0 0 1\nusemtl skin\nf 1/1/1 2/2/1 3/3/1 4/4/1\n");
		// red.png is not next to the .mtl but in mesh/tex, so the texture must be found elsewhere
		// in the depot.
		Files.writeString(dir.resolve("mesh/quad.mtl"), "newmtl skin\nKd 1 1 1\nmap_Kd red.png\n");
		ImageIO.write(fill(16, 16, RED), "png", dir.resolve("mesh/tex/red.png").toFile());
		Files.writeString(dir.resolve("mesh/mats.obj"), "mtllib mats.mtl\n");
		// One texture line is tab-indented and one uses a backslash path. Both must resolve to
		// mesh/tex/red.png.
		Files.writeString(dir.resolve("mesh/mats.mtl"), "newmtl skin\n\tmap_Kd red.png\nmap_Ks tex\\red.png\n");
		// This is only a 12-byte binary header with no chunks, enough for type detection but not
		// for a local render.
		Files.write(dir.resolve("model.glb"), new byte[]{'g', 'l', 'T', 'F', 2, 0, 0, 0, 12, 0, 0, 0});
		// Everything in the folder is submitted in one change under PATH, so each file is at
		// revision 1.
		Stack.p4d("-u", "admin", "-P", "adminpw", "submit", "--user", "bruno", "--description", "preview kinds",
				"--folder", dir.toString(), "--depot-path", PATH);
	}

	@Test
	void imageGetsThumbPreviewAndBlur() throws Exception {
		final ThumbModel t = thumb("pic.png");
		assertEquals(320, t.getPixelModel().getWidth());
		assertPixel(RED, t.getThumb(), 120, 75, 240, 150);
		// The preview is 1440x900, the same 16:10 shape scaled 4.5 times.
		assertPixel(RED, t.getPreview(), 720, 450, 1440, 900);	// scaled to preview-size
		assertTrue(t.isSupported() && "240x150".equals(t.getBlurSize()) && t.getBlur().length() > 20, t.getBlur());
	}

	@Test
	void videoGetsMiddleFrameAndRibbon() throws Exception {
		final ThumbModel t = thumb("clip.mp4");
		// 40 frames at 10 fps give 4000 ms.
		assertEquals(40L, t.getPixelModel().getTotalFrames());
		assertEquals(4000L, t.getPixelModel().getDuration());
		// The 160x120 frame is scaled 1.5 times to 240x180. Green shows the frame is taken from
		// the middle, not the start.
		assertPixel(GREEN, t.getThumb(), 120, 90, 240, 180);
		final JsonObject ribbon = Stack.json(t.getRibbonModel().toJson());
		assertEquals("zebra clip", ribbon.get("title").getAsString());
		// The ribbon image is the 32 sprites side by side, 32 * 240 = 7680 pixels wide.
		assertEquals(32, ribbon.getAsJsonArray("sprites").size());	// ribbon-sprites of the 40 frames
		assertPixel(RED, t.getRibbon(), 120, 90, 32 * 240, 180);
		// Sprite 31, the last one, starts at x 7440. It is green, while the first sprite is red.
		assertPixel(GREEN, t.getRibbon(), 31 * 240 + 120, 90, 32 * 240, 180);
	}

	@Test
	void audioGetsAGraphOfItsLoudness() throws Exception {
		// Bar n starts at x = 10n, so x 303 and x 1006 fall inside bars 30 and 100.
		final byte[] graph = thumb("tone.wav").getPreview();	// 144 bars, 10 px apart, 5 px wide
		// Bar 30 of 144 lies in the first, silent half of the second, so its column stays white at
		// mid-height.
		assertPixel(WHITE, graph, 303, 122, 1440, 245);	// bar 30, silent half: no height
		assertPixel(new Color(0x8952FF), graph, 1006, 122, 1440, 245);	// bar 100, loud half
	}

	@Test
	void heicIsConvertedByImageMagick() throws Exception {
		Assumptions.assumeTrue(MAGICK, "ImageMagick, xvfb-run or tesseract not installed");
		assertPixel(RED, thumb("photo.heic").getThumb(), 120, 75, 240, 150);
	}

	@Test
	void digitalKindsPdfBlenderAndUnrealAsset() throws Exception {
		assertPixel(BLUE, thumb("doc.pdf").getThumb(), 120, 60, 240, 120);	// the first page
		for (String name : new String[]{"scene.blend", "packed.blend"}) {
			assertPixel(GREEN, thumb(name).getThumb(), 120, 10, 240, 120);	// rows are stored bottom up
			assertPixel(RED, thumb(name).getThumb(), 120, 110, 240, 120);
		}
		// The version digits in the header are "249", which render rejects with HSModelException.
		assertThrows(HSModelException.class, () -> new BlenderModel().render(blend("249", 8, 4)));	// before 2.5
		// Both embedded images, 32x16 and 48x24, are 2:1, so each thumbnail is 240x120.
		assertPixel(BLUE, thumb("png.uasset").getThumb(), 120, 60, 240, 120);
		assertPixel(GREEN, thumb("jpg.uasset").getThumb(), 120, 60, 240, 120);	// cut after its end marker
		// With no embedded image there is no thumbnail, and the result is null rather than an
		// exception.
		assertNull(thumb("none.uasset").getThumb());
	}

	@Test
	void ocrPreviewBoxesTheMockedText() throws Exception {
		final String key = "com.telsalix.p4search.auto-ocr.model", was = ServiceConfiguration.getOcrModel();
		// The mocked model is chosen through the property key. The previous value is restored in
		// finally so later tests keep the real model.
		ServiceConfiguration.setProperty(key, "MockedOcrModel");
		try (FileInputStream in = new FileInputStream(dir.resolve("pic.png").toFile())) {
			final List<TagModel> tags = new OcrFactory().fetch(in);
			final TagModel boxed = new TagModel("zebra", 1f);
			// The corners are fractions of the image. On 320x200 they give a box from (80, 50) to
			// (240, 150).
			boxed.setPositions(List.of(new Point2D.Float(0.25f, 0.25f), new Point2D.Float(0.75f, 0.25f),
					new Point2D.Float(0.75f, 0.75f), new Point2D.Float(0.25f, 0.75f)));
			final OcrPreview preview = new OcrPreview(dir.resolve("pic.png").toFile(), new FileSpec(PATH + "/pic.png#1"), null);
			preview.addTags(List.of(tags.get(0), boxed));	// the mocked "test text" has no box
			// The point (240, 120) lies on the box's right edge, so it is black. The render keeps
			// the source's 320x200 size.
			assertPixel(Color.BLACK, preview.render(), 240, 120, 320, 200);	// the box outline
			// The point (20, 180) is outside the box, so the red picture shows through.
			assertPixel(RED, preview.render(), 20, 180, 320, 200);
		} finally {
			ServiceConfiguration.setProperty(key, was);
		}
	}

	@Test
	void vectorRenderedByF3dOrQueuedForRenderWorkers() throws Exception {
		Assumptions.assumeTrue(F3D && XVFB, "f3d or xvfb-run not installed");
		// The quad must show the red texture found under mesh/tex. A white result means the
		// texture was not fetched.
		assertPixel(RED, thumb("mesh/quad.obj").getThumb(), 120, 67, 240, 135);	// the depot's texture, not white
		final String was = ServiceConfiguration.getRenderService(), version = ServiceConfiguration.getBuildVersion();
		// With the render service set to LocalRenderService, a model that is not rendered locally
		// is handed to registered workers.
		ServiceConfiguration.setRenderService("LocalRenderService");
		try {
			// A worker must register, with the token and build version, before anything can be
			// queued for it.
			assertEquals(200, Stack.call("GET", "render/worker/register", null, "X-Auth-Token", Stack.TOKEN,
					"Version", version).statusCode());
			assertTrue(thumb("model.glb").isQueued());
			String polled = "";
			// The queue is polled at most 20 times until a job for model.glb appears, so the test
			// cannot hang.
			for (int i = 0; i < 20 && !polled.contains(PATH + "/model.glb"); i++) {
				polled = Stack.call("GET", "render/queue/poll", null, "X-Auth-Token", Stack.TOKEN, "Version", version).body();
			}
			assertTrue(polled.contains("\"rev\":1"), polled);
		} finally {
			// The finally block writes an empty string where the setting was null.
			ServiceConfiguration.setRenderService(was == null ? "" : was);
		}
	}

	@Test
	void objMaterialTexturesIndentedOrInBackslashFolders() throws Exception {
		try (CloseableConnection p4 = ConnectionSession.getIndexConnection()) {
			final IExtendedFileSpec file = P4JavaHelper.getFstat(p4, PATH + "/mesh/mats.obj", 1);
			// The change ID is set to the head change, as for thumb, so init can look up related
			// files in that change.
			file.setChangelistId(file.getHeadChange());
			final ObjModel model = new ObjModel();
			model.init(p4, file, Files.createTempDirectory("obj").toFile(), dir.resolve("mesh/mats.obj").toFile());
			// map_Kd and map_Ks name the same texture, so it is listed twice. Sorting makes the
			// order fixed.
			assertEquals(List.of(PATH + "/mesh/mats.mtl", PATH + "/mesh/tex/red.png", PATH + "/mesh/tex/red.png"),
					model.getTextures().stream().map(IFileSpec::getDepotPathString).sorted().toList());
		}
	}

	@Test
	void capabilitiesNameKindsThatPreview() throws Exception {
		for (Category kind : List.of(Category.IMAGE, Category.VIDEO, Category.AUDIO, Category.VECTOR, Category.DIGITAL)) {
			// The path is the category name in lower case, such as "capability/vector".
			final String body = Stack.call("GET", "capability/" + kind.name().toLowerCase(), null).body();
			for (JsonElement c : Stack.json(body).getAsJsonArray("data")) {
				final JsonObject o = c.getAsJsonObject();
				// Each row is turned back into a ContentType to check which category it resolves
				// to.
				final ContentType type = new ContentType(Mime.build(o.get("mime").getAsString()), o.get("ext").getAsString());
				assertEquals(kind, type.getCategory(), type.toString());	// each previewed by its category's class
			}
		}
	}

	/** The thumbnail AssetModel makes: type detected from the name and content, preview picked by the type. */
	private static ThumbModel thumb(final String name) throws Exception {
		try (CloseableConnection p4 = ConnectionSession.getIndexConnection();
				BufferedInputStream in = new BufferedInputStream(Files.newInputStream(dir.resolve(name)))) {
			// Revision 1 is the only one, from the single submit in up.
			final IExtendedFileSpec file = P4JavaHelper.getFstat(p4, PATH + "/" + name, 1);
			file.setChangelistId(file.getHeadChange());	// as RevisionIndexTask hands it to AssetModel
			// The type comes from the file's content and name, together with the extension.
			final ContentType type = new ContentType(AssetModel.detectType(in, name), FilenameUtils.getExtension(name));
			return new ThumbModel(dir.resolve(name).toFile(), file, type);
		}
	}

	/** A Blender file: header, a REND block, then the TEST block with the RGBA thumbnail (bottom half red). */
	private static byte[] blend(final String version, final int w, final int h) {
		// The size is a 12-byte header, 24+8 bytes for REND, a 24-byte TEST block head, 8 bytes
		// for width and height, then 4 bytes a pixel. For 8x4 that is 12+32+24+8+128 = 204.
		final ByteBuffer b = ByteBuffer.allocate(12 + 24 + 8 + 24 + 8 + w * h * 4).order(ByteOrder.LITTLE_ENDIAN);
		b.put(("BLENDER-v" + version).getBytes(StandardCharsets.US_ASCII));
		b.put("REND".getBytes(StandardCharsets.US_ASCII)).putInt(8).put(new byte[16]).put(new byte[8]);
		// The length field counts the width, height and pixel bytes, 8 + w*h*4.
		b.put("TEST".getBytes(StandardCharsets.US_ASCII)).putInt(8 + w * h * 4).put(new byte[16]).putInt(w).putInt(h);
		for (int i = 0; i < w * h; i++) {
			// The first half of the pixels is red RGBA and the rest green. Rows are stored bottom
			// up, so red appears at the bottom.
			b.put(i < w * h / 2 ? new byte[]{(byte) 255, 0, 0, (byte) 255} : new byte[]{0, (byte) 255, 0, (byte) 255});
		}
		return b.array();
	}

	private static byte[] wrap(final BufferedImage img, final String format) throws IOException {	// as Unreal stores it
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The image sits between leading and trailing bytes, so the preview must find it inside
		// the file.
		out.write("\u00c1\u0083*\u009e header of the package".getBytes(StandardCharsets.UTF_8));
		ImageIO.write(img, format, out);
		out.write("trailing export data".getBytes(StandardCharsets.UTF_8));
		return out.toByteArray();
	}

	private static boolean tools(final String... names) {
		// Only /usr/bin is checked, and every named tool must be executable there.
		return List.of(names).stream().allMatch(name -> Files.isExecutable(Path.of("/usr/bin", name)));
	}

	private static BufferedImage fill(final int w, final int h, final Color color) {
		// The type has no alpha channel, so the same image can be written as PNG or JPG.
		final BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
		for (int i = 0; i < w * h; i++) {
			img.setRGB(i % w, i / w, color.getRGB());
		}
		return img;
	}

	/** Checks the image's (or image file's) size and that the pixel at (x, y) is near the colour (despite compression). */
	private static void assertPixel(final Color want, final Object image, final int x, final int y, final int w, final int h)
			throws IOException {
		// Both encoded bytes and a BufferedImage are accepted, so file outputs and rendered images
		// share one check.
		final BufferedImage img = image instanceof byte[] b ? ImageIO.read(new ByteArrayInputStream(b)) : (BufferedImage) image;
		assertEquals(w + "x" + h, img.getWidth() + "x" + img.getHeight());
		final Color c = new Color(img.getRGB(x, y));
		// The absolute channel differences are summed. For example, (250, 10, 5) against red gives
		// 5+10+5 = 20, which is under 120 and passes.
		assertTrue(Math.abs(c.getRed() - want.getRed()) + Math.abs(c.getGreen() - want.getGreen())
				+ Math.abs(c.getBlue() - want.getBlue()) < 120, "pixel " + c + " not near " + want);
	}
}
