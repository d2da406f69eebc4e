/*
 * Integration tests that run each AI provider class against a stub AI server started on a free
 * port, and check tags, OCR words, transcripts, factory choice and the status endpoint.
 * Configuration is shared static state: `up` copies every property into SAVED before the tests
 * overwrite keys through `set` and `at`, and `down` writes them back and stops the stub. Each test
 * first points a group's `.host` and `.key` at the stub, or at an AWS region, and only then builds
 * models. Inputs are made in memory: `png` draws on a white canvas, `shapes` and `text` give
 * images of known geometry, and `silence` gives one second of zeroed PCM.
 */
package com.telsalix.search.it;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.configuration.ServiceStatus;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.model.RenderRequestModel;
import com.telsalix.search.model.service.*;
import com.telsalix.search.model.service.aws.*;
import com.telsalix.search.model.service.azure.*;
import com.telsalix.search.model.service.google.*;
import com.telsalix.search.model.service.local.*;
import com.telsalix.search.model.service.mock.*;
import com.telsalix.search.model.service.openai.OpenAiDetectModel;
import com.telsalix.search.preview.PreviewModel;
import com.telsalix.search.preview.video.FFmpegUtils;
import com.telsalix.stub.ai.Server;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.sound.sampled.*;

import kong.unirest.HttpResponse;
import kong.unirest.Unirest;

import org.junit.jupiter.api.*;

/**
 * Each AI provider class (called directly, as the program does behind its licence check) against the AI services
 * stand-in (stubs/ai-services, started here on a free port), the factories' choice, and the providers in GET status.
 */
class ProvidersTest {

	/**
	 * Holds every configuration value as it was before this class changed anything, so `down` can
	 * put those values back.
	 */
	private static final Map<String, String> SAVED = new HashMap<>();
	private static HttpServer stub;
	private static String host;

	@BeforeAll
	static void up() throws Exception {
		// Started before the snapshot below, so any configuration it sets is part of what `down`
		// restores.
		Stack.start();
		// Port 0 lets the system pick a free port; the next line reads back the port actually
		// bound.
		stub = Server.start(0);
		host = "http://localhost:" + stub.getAddress().getPort();
		ServiceConfiguration.getProperties().getKeys().forEachRemaining(k -> SAVED.put(k, ServiceConfiguration.getProperties().getString(k)));
		System.setProperty("aws.endpointUrl", host); // the AWS SDK's endpoint setting
		set("auto-detect.accept-usage-key", "i_accept_terms");
		set("auto-detect.threshold", "0.5");
		set("auto-detect.best", "2");
		set("auto-speech.lang", "en-US");
	}

	@AfterAll
	static void down() {
		SAVED.forEach(ServiceConfiguration.getProperties()::setProperty); // the configuration other tests expect
		System.clearProperty("aws.endpointUrl");
		// A delay of 0 stops the stub at once, without waiting for open exchanges.
		stub.stop(0);
	}

	@Test
	void detectProvidersTagWhatTheImageShows() throws Exception {
		at("auto-detect", host, "key-1");
		final List<String> best = List.of("orange rectangle", "blue ellipse"); // of 5, by threshold 0.5 and best 2
		// All four models share one expectation because the threshold and best-count set in `up`
		// cut each result to the same top two tags.
		for (IDetectModel m : List.of(new AzureTagsModel(), new GoogleLabelModel(), new DeepDetectModel(), new OpenAiDetectModel())) {
			assertTrue(m.isUp(), m.getName());
			assertEquals(best, tags(m.fetch(shapes())), m.getName());
		}
		// ClipModel returns at least three tags, so only the first three are compared; the third
		// is the white background.
		assertTrue(new ClipModel().isUp());
		assertEquals(List.of("orange rectangle", "blue ellipse", "white"), tags(new ClipModel().fetch(shapes())).subList(0, 3));
		final TagModel rect = new AzureObjectsModel().fetch(shapes()).get(0);
		assertEquals("orange rectangle", rect.getTag());
		// Positions are fractions of the image: the rectangle drawn at (20,30) with size 100x60 on
		// a 240x160 image spans (20/240, 30/160) ≈ (0.083, 0.1875) to (120/240, 90/160) = (0.5,
		// 0.5625).
		assertEquals(List.of(new Point2D.Float(20 / 240f, 30 / 160f), new Point2D.Float(120 / 240f, 90 / 160f)), rect.getPositions());
		at("auto-detect", "us-east-1", "AKID:secret"); // AWS: the host is the region, the key "id:secret"
		// Rekognition's labels are expected capitalised, unlike the other providers'.
		assertEquals(List.of("Orange rectangle", "Blue ellipse"), tags(new RekognitionLabelsModel().fetch(shapes())));
		// The mocked model is expected to answer "foo" whatever the image shows.
		assertEquals(List.of("foo"), tags(new MockedTagsModel().fetch(shapes())));

		// a missing key is refused by the service; an AWS key without its secret by the model
		at("auto-detect", host, "");
		assertFalse(new AzureTagsModel().isUp());
		assertThrows(HSException.class, () -> new GoogleLabelModel().fetch(shapes()));
		at("auto-detect", "us-east-1", "AKID");
		// "AKID" has no ":secret" part, so the request fails in the model before any call is made.
		assertThrows(HSRequestException.class, () -> new RekognitionLabelsModel().fetch(shapes()));
	}

	@Test
	void ocrProvidersReadTheWords() throws Exception {
		final List<String> words = List.of("ZEBRA", "DEPOT", "quick", "guide", "42");
		at("auto-detect", host, "key-1");
		for (IOcrModel m : List.of(new AzureOcrModel(), new GoogleOcrModel())) {
			final List<TagModel> tags = m.fetch(text());
			assertEquals(words, tags(tags), m.getName());
			final Point2D.Float corner = tags.get(0).getPositions().get(0); // "ZEBRA" drawn at x 22 of 420, top ~28 of 140
			// A tolerance of 0.02 of the 420 px width is about 8 px; the next line's 0.03 of 140
			// px is about 4 px, enough for each provider's box edge.
			assertEquals(22 / 420f, corner.x, 0.02, m.getName());
			assertEquals(28 / 140f, corner.y, 0.03, m.getName());
		}
		at("auto-detect", "us-east-1", "AKID:secret");
		final List<TagModel> aws = new RekognitionOcrModel().fetch(text());
		assertEquals(words, tags(aws));
		assertEquals(22 / 420f, aws.get(0).getPositions().get(0).x, 0.02);
		assertEquals(List.of("test text"), tags(new MockedOcrModel().fetch(text())));
		// Points back at the stub, because the AWS settings above hold a region rather than a URL.
		at("auto-detect", host, "key-1");
		assertEquals(List.of(), new GoogleOcrModel().fetch(png(120, 120, g -> {}))); // no text: Google leaves the text out
	}

	@Test
	void speechProvidersTranscribeTheRecording() throws Exception {
		at("auto-speech", host, "key-1");
		final File wav = new File(ProvidersTest.class.getResource("/ai/hello.wav").toURI()); // espeak-ng: "hello world"
		for (ISpeechModel m : List.of(new AzureSpeechModel(), new GoogleSpeechModel(), new WhisperSpeechModel())) {
			assertTrue(m.isUp(), m.getName());
			// Each model gets its own freshly sampled stream, closed after use, since a stream
			// read once cannot be read again.
			try (AudioInputStream audio = FFmpegUtils.sampleAudio(wav)) {
				// Providers differ in case and final punctuation, so the transcript is stripped of
				// periods, trimmed and lowercased before comparing.
				assertEquals("hello world", m.fetchContent(audio).getTranscript().replace(".", "").trim().toLowerCase(), m.getName());
			}
			assertNull(m.fetchContent(silence()), m.getName()); // nothing heard: no transcript
		}
		assertEquals("foo", new MockedSpeechModel().fetchContent(silence()).getTranscript());
		at("auto-speech", host, ""); // a missing key is refused
		assertThrows(HSException.class, () -> new AzureSpeechModel().fetchContent(silence()));
	}

	@Test
	void factoriesChooseTheConfiguredProvider() throws Exception {
		at("auto-detect", host, "key-1");
		chooses("auto-detect.model", DetectFactory::new, "MockedTagsModel", "AzureTagsModel", "AzureObjectsModel",
				"GoogleLabelModel", "RekognitionLabelsModel", "OpenAiDetectModel", "ClipModel", "DeepDetectModel");
		// The factory now holds the last class chosen above, DeepDetectModel, and passes the fetch
		// through to it.
		assertTrue(tags(new DetectFactory().fetch(shapes())).contains("orange rectangle"));
		chooses("auto-ocr.model", OcrFactory::new, "MockedOcrModel", "AzureOcrModel", "RekognitionOcrModel", "GoogleOcrModel");
		chooses("auto-speech.model", SpeechFactory::new, "MockedSpeechModel", "AzureSpeechModel", "AmazonTranscribeModel",
				"GoogleSpeechModel", "WhisperSpeechModel");
		chooses("render.service", RenderFactory::new, "MockedRenderService", "LocalRenderService", "AWSRenderService");
		// the AI terms: needed by the cloud models ("legacy" only for the older ones), not by the local ones
		set("auto-detect.accept-usage-key", "legacy");
		chooses("auto-detect.model", DetectFactory::new, "AzureTagsModel");
		// `chooses` builds the factory and asks for its model, so the refusal may come from either
		// step.
		assertThrows(HSRequestException.class, () -> chooses("auto-detect.model", DetectFactory::new, "OpenAiDetectModel"));
		set("auto-detect.accept-usage-key", "");
		chooses("auto-detect.model", DetectFactory::new, "ClipModel");
		assertThrows(HSRequestException.class, () -> chooses("auto-detect.model", DetectFactory::new, "GoogleLabelModel"));
		set("auto-detect.accept-usage-key", "i_accept_terms");
		set("auto-detect.model", "");
		// An empty model name leaves the factory disabled: fetch returns an empty list and status
		// is a warning.
		final DetectFactory off = new DetectFactory();
		assertEquals(List.of(), off.fetch(shapes()));
		assertEquals(ServiceStatus.STATUS.WARNING + " Disabled", off.status() + " " + off.description());
		// the AWS render service invokes its Lambda function (at the stand-in); an unknown region is down
		at("render", "us-east-1", "AKID:secret");
		final RenderFactory render = new RenderFactory();
		assertEquals(ServiceStatus.STATUS.SUCCESS, render.status());
		// A dynamic proxy serves as the preview model: every boolean method answers true and every
		// other method returns an empty list.
		final PreviewModel glb = (PreviewModel) Proxy.newProxyInstance(PreviewModel.class.getClassLoader(),
				new Class<?>[] { PreviewModel.class }, (p, m, args) -> m.getReturnType() == boolean.class ? true : List.of());
		assertTrue(render.render(new RenderRequestModel(Stack.DEPOT + "/img/logo.png", 1, glb)));
		at("render", "nowhere-9", "AKID:secret");
		// An unknown region makes the freshly built factory report FAIL.
		assertEquals(ServiceStatus.STATUS.FAIL, new RenderFactory().status());
	}

	@Test
	void providersThatDoNotAnswerAreDown() {
		// Nothing listens on port 1, so every connection is refused and each model must report
		// itself down.
		at("auto-detect", "http://localhost:1", "key-1");
		at("auto-speech", "http://localhost:1", "key-1");
		for (IServiceModel m : List.of(new GoogleLabelModel(), new OpenAiDetectModel(), new ClipModel(), new DeepDetectModel(),
				new GoogleSpeechModel(), new AzureSpeechModel())) {
			assertFalse(m.isUp(), m.getName());
		}
	}

	@Test
	void retriesSendTheWholeInputAgain() throws Exception {
		// Keyed by request path, so the first request to each path is refused and a repeat of the
		// same path is forwarded.
		final Set<String> seen = ConcurrentHashMap.newKeySet(); // a busy service: each call's first try fails
		stub.createContext("/busy/", ex -> {
			// The body is read before any answer so that it can be forwarded unchanged on the
			// retry.
			final byte[] body = ex.getRequestBody().readAllBytes();
			if (seen.add(ex.getRequestURI().getPath())) {
				// A length of -1 sends the 503 with no body.
				ex.sendResponseHeaders(503, -1);
			} else { // passed on to the stand-in
				// Removes the "/busy" prefix and forwards path and query to the stub, so
				// "/busy/x?y" becomes host + "/x?y".
				final HttpResponse<byte[]> r = Unirest.post(host + ex.getRequestURI().toString().substring("/busy".length()))
						.header("Content-Type", ex.getRequestHeaders().getFirst("Content-Type")).body(body).asBytes();
				ex.sendResponseHeaders(r.getStatus(), r.getBody().length);
				ex.getResponseBody().write(r.getBody());
			}
			// Closing the exchange ends the response for both branches.
			ex.close();
		});
		at("auto-detect", host + "/busy/", "key-1");
		set("auto-detect.model", "DeepDetectModel");
		// Success here means the retry after the 503 resent the whole image, since a partial body
		// would not give these tags.
		assertEquals(List.of("orange rectangle", "blue ellipse"), tags(new DetectFactory().fetch(shapes())));
		at("auto-speech", host + "/busy", "key-1");
		set("auto-speech.model", "WhisperSpeechModel");
		try (AudioInputStream audio = FFmpegUtils.sampleAudio(new File(ProvidersTest.class.getResource("/ai/hello.wav").toURI()))) {
			assertEquals("hello world", new SpeechFactory().fetchContent(audio).getTranscript().trim());
		}
	}

	@Test
	void statusShowsEachConfiguredProvider() throws Exception {
		at("auto-detect", host, "key-1");
		set("auto-detect.model", "DeepDetectModel");
		set("auto-ocr.model", "AzureOcrModel");
		at("auto-speech", host, "key-1");
		set("auto-speech.model", "WhisperSpeechModel");
		// Reads the service's GET status through the helper below.
		Map<String, String> status = status();
		assertEquals("SUCCESS DeepDetect - Image tagging", status.get("auto-detect"));
		assertEquals("SUCCESS Azure Computer Vision - Optical Character Recognition", status.get("OCR"));
		assertEquals("SUCCESS Whisper Speech to Text", status.get("Speech"));
		// a service that does not answer, and a class no factory knows
		set("auto-speech.host", "http://localhost:1");
		set("auto-ocr.model", "Tesseract");
		status = status();
		assertEquals("FAIL Whisper Speech to Text", status.get("Speech"));
		// An unknown class name is reported by the factory as FAIL with its own message instead of
		// failing the status call.
		assertEquals("FAIL OcrFactory does not support class: Tesseract", status.get("OCR"));
	}

	/** GET status: each service's status and description by its name. */
	private static Map<String, String> status() throws Exception {
		final Map<String, String> map = new HashMap<>();
		// The answer's "data" array holds one object per service with name, status and
		// description.
		for (JsonElement e : Stack.json(Stack.admin("GET", "status", null).body()).getAsJsonArray("data")) {
			final JsonObject o = e.getAsJsonObject();
			// Joins status and description, giving for example "SUCCESS DeepDetect - Image
			// tagging".
			map.put(o.get("name").getAsString(), o.get("status").getAsString() + " " + o.get("description").getAsString());
		}
		return map;
	}

	/** Sets each class name in turn and checks that the factory then built holds that class. */
	private static void chooses(String key, Callable<ServiceFactory> factory, String... names) throws Exception {
		for (String name : names) {
			set(key, name);
			// A fresh factory is built after each setting, so it reads the newly set name; `get`
			// returns the model it chose.
			assertEquals(name, factory.call().get().getClass().getSimpleName());
		}
	}

	private static void set(String key, String value) {
		// Every key is stored under ServiceConfiguration.BASE, joined by a dot.
		ServiceConfiguration.getProperties().setProperty(ServiceConfiguration.BASE + "." + key, value);
	}

	/**
	 * For AWS the host holds a region and the key "id:secret".
	 */
	private static void at(String group, String host, String key) {
		set(group + ".host", host);
		set(group + ".key", key);
	}

	private static List<String> tags(List<TagModel> tags) {
		return tags.stream().map(TagModel::getTag).toList();
	}

	/** A white picture with an orange rectangle and a blue disc. */
	private static InputStream shapes() throws IOException {
		return png(240, 160, g -> {
			g.setColor(Color.ORANGE);
			g.fillRect(20, 30, 100, 60);
			g.setColor(Color.BLUE);
			g.fillOval(150, 70, 70, 70);
		});
	}

	/** Two lines of black text on white. */
	private static InputStream text() throws IOException {
		return png(420, 140, g -> {
			g.setColor(Color.BLACK);
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 44));
			g.drawString("ZEBRA DEPOT", 20, 60);
			g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 32));
			g.drawString("quick guide 42", 20, 115);
		});
	}

	private static InputStream png(int width, int height, Consumer<Graphics2D> draw) throws IOException {
		// TYPE_INT_RGB has no alpha, so the white fill below gives an opaque background.
		final BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		final Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		draw.accept(g);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		// Each call returns a new stream, since a consumed stream cannot be sent to a second
		// model.
		return new ByteArrayInputStream(out.toByteArray());
	}

	private static AudioInputStream silence() { // one second, 16-bit mono as the program samples audio
		// 32000 zero bytes are 16000 two-byte frames, so the length of 16000 frames at 16 kHz
		// signed little-endian is exactly one second.
		return new AudioInputStream(new ByteArrayInputStream(new byte[32000]), new AudioFormat(16000, 16, 1, true, false), 16000);
	}
}
