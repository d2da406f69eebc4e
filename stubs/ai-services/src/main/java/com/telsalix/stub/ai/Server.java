/*
 * Stand-in of the AI services P4Search's provider classes call (model/service/**), all on one localhost port:
 * Azure Computer Vision (models, analyze, detect, read/analyze + Operation-Location polling) and Azure Speech,
 * Google Vision images:annotate and Speech-to-Text speech:recognize, DeepDetect info/predict, CLIP info and
 * api/tag/analyse, OpenAI v1/responses, Whisper ASR /asr, and (when the AWS SDK's endpoint setting
 * AWS_ENDPOINT_URL / aws.endpointUrl points here) AWS Rekognition DetectLabels/DetectText and Lambda Invoke.
 */
package com.telsalix.stub.ai;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;

/**
 * The AI services stand-in. Usage: {@code java -jar ai-services.jar [--port 9300]}; in a JVM: {@link #start(int)}.
 * Answers are computed from what is sent: tags and objects from the image's colours and regions ({@link Vision}),
 * text by Tesseract, transcripts by PocketSphinx ({@link Speech}). Keys are required where the services require
 * them, but any non-empty key is accepted.
 */
public final class Server {

	static final ObjectMapper JSON = new ObjectMapper();
	private static final Pattern LAMBDA = Pattern.compile(".*/2015-03-31/functions/([^/]+)/invocations");
	private static final Pattern TOP = Pattern.compile("top (\\d+) tags");

	/** Azure read operations by id: started on POST read/analyze, polled through their Operation-Location. */
	private final Map<String, CompletableFuture<Vision.Page>> reads = new ConcurrentHashMap<>();
	private final Map<String, Instant> created = new ConcurrentHashMap<>();

	private record Answer(int status, String type, byte[] body, Map<String, String> headers) {

		static Answer json(int status, JsonNode body) {
			return new Answer(status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8), Map.of());
		}
	}

	private record Request(String method, String path, Map<String, String> query, Map<String, String> headers,
			byte[] body) {

		String header(String name) {
			final String v = headers.get(name.toLowerCase());
			return v == null ? "" : v;
		}

		JsonNode json() throws IOException {
			return body.length == 0 ? JSON.createObjectNode() : JSON.readTree(body);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = 9300;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--port") && i + 1 < args.length) {
				port = Integer.parseInt(args[++i]);
			} else if (args[i].startsWith("--port=")) {
				port = Integer.parseInt(args[i].substring(7));
			} else {
				System.err.println("usage: java -jar ai-services.jar [--port 9300]");
				System.exit(2);
			}
		}
		final HttpServer http = start(port);
		System.out.println("AI services stand-in listening on http://localhost:" + http.getAddress().getPort());
	}

	/**
	 * Starts the stand-in on a localhost port (0: a free one, see {@code getAddress().getPort()}).
	 *
	 * @param port the port
	 * @return the started server
	 * @throws IOException if the port cannot be bound
	 */
	public static HttpServer start(int port) throws IOException {
		final Server server = new Server();
		final HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 64);
		http.createContext("/", server::handle);
		http.setExecutor(Executors.newFixedThreadPool(8, r -> {
			final Thread t = new Thread(r, "ai-services");
			t.setDaemon(true);
			return t;
		}));
		http.start();
		return http;
	}

	private void handle(HttpExchange ex) throws IOException {
		final Map<String, String> query = new HashMap<>();
		final String raw = ex.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String p : raw.split("&")) {
				final String[] kv = p.split("=", 2);
				query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		final Map<String, String> headers = new HashMap<>();
		ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.get(0)));
		final Request req = new Request(ex.getRequestMethod(), ex.getRequestURI().getPath().replaceAll("/{2,}", "/"),
				query, headers, ex.getRequestBody().readAllBytes());
		Answer answer;
		try {
			answer = route(req);
		} catch (IOException | RuntimeException e) {
			final ObjectNode err = JSON.createObjectNode();
			// Any IOException or RuntimeException from a handler becomes a 400 with this one error
			// shape for every service, whereas each real service reports its errors in its own
			// format.
			err.putObject("error").put("code", 400).put("message", String.valueOf(e.getMessage()));
			answer = Answer.json(400, err);
		}
		answer.headers().forEach((k, v) -> ex.getResponseHeaders().set(k, v));
		if (answer.type() != null) {
			ex.getResponseHeaders().set("Content-Type", answer.type());
		}
		final boolean empty = answer.body().length == 0 || "HEAD".equals(req.method());
		ex.sendResponseHeaders(answer.status(), empty ? -1 : answer.body().length);
		if (!empty) {
			try (OutputStream os = ex.getResponseBody()) {
				os.write(answer.body());
			}
		}
		ex.close();
	}

	private Answer route(Request req) throws IOException {
		final String path = req.path();
		final String method = req.method();
		final Matcher lambda = LAMBDA.matcher(path);
		if (!req.header("X-Amz-Target").isEmpty()) {
			return rekognition(req);
		} else if (lambda.matches() && "POST".equals(method)) {
			return lambda(req, lambda.group(1));
		} else if (path.contains("/vision/v3.2/") || path.endsWith("/cognitiveservices/v1")) {
			return azure(req);
		} else if (path.endsWith("/v1/images:annotate") && "POST".equals(method)) {
			return google(req, this::annotate);
		} else if (path.endsWith("/v1/speech:recognize") && "POST".equals(method)) {
			return google(req, this::recognize);
		} else if (path.endsWith("/info") && "GET".equals(method)) {
			// The services list is always empty, while DeepDetect's info lists the services it has
			// loaded.
			final ObjectNode info = status(200, "OK");
			info.putObject("head").put("method", "/info").put("version", "stand-in").putArray("services");
			return Answer.json(200, info);
		} else if (path.endsWith("/predict") && "POST".equals(method)) {
			return deepDetect(req);
		} else if (path.endsWith("/api/tag/analyse") && "POST".equals(method)) {
			return clip(req);
		} else if (path.endsWith("/v1/responses")) {
			return openAi(req);
		} else if (path.endsWith("/asr") && "POST".equals(method)) {
			return whisper(req);
		} else if ("/".equals(path) && "GET".equals(method)) {
			final ObjectNode index = JSON.createObjectNode().put("name", "AI services stand-in");
			index.putArray("answers").add("Azure vision + speech").add("Google vision + speech").add("DeepDetect")
					.add("CLIP").add("OpenAI responses").add("Whisper ASR").add("AWS Rekognition + Lambda");
			return Answer.json(200, index);
		}
		final ObjectNode err = JSON.createObjectNode();
		err.putObject("error").put("code", 404).put("message", "No stand-in for " + method + " " + path);
		return Answer.json(404, err);
	}

	// ---- Azure Computer Vision 3.2 and Azure Speech (short audio) ----

	private Answer azure(Request req) throws IOException {
		// Any non-blank key other than the text "null" passes here; the real Azure service checks
		// the key against the resource and refuses an unknown one with 401.
		if (req.header("Ocp-Apim-Subscription-Key").isBlank() || "null".equals(req.header("Ocp-Apim-Subscription-Key"))) {
			return azureError(401, "401", "Access denied due to invalid subscription key or wrong API endpoint.");
		}
		final String path = req.path();
		final String method = req.method();
		if (path.endsWith("/cognitiveservices/v1")) {
			final ObjectNode out = JSON.createObjectNode();
			if ("GET".equals(method) || req.body().length == 0) {
				return Answer.json(200, out.put("RecognitionStatus", "InitialSilenceTimeout").put("Offset", 0).put("Duration", 0));
			}
			final Speech.Transcript t = Speech.wav(req.body());
			if (t.utterances().isEmpty()) {
				return Answer.json(200, out.put("RecognitionStatus", "NoMatch").put("Offset", 0)
						.put("Duration", ticks(t.duration())));
			}
			final float start = t.utterances().get(0).start();
			final float end = t.utterances().get(t.utterances().size() - 1).end();
			final String display = display(t.text());
			out.put("RecognitionStatus", "Success").put("Offset", ticks(start)).put("Duration", ticks(end - start))
					.put("DisplayText", display);
			out.putArray("NBest").addObject().put("Confidence", t.confidence()).put("Lexical", t.text())
					.put("ITN", t.text()).put("MaskedITN", t.text()).put("Display", display);
			return Answer.json(200, out);
		}
		if (path.endsWith("/vision/v3.2/models") && "GET".equals(method)) {
			final ObjectNode out = JSON.createObjectNode();
			final ArrayNode models = out.putArray("models");
			for (String m : List.of("tags", "objects", "read")) {
				models.addObject().put("name", m).putArray("categories");
			}
			return Answer.json(200, out);
		}
		final Matcher result = Pattern.compile(".*/vision/v3.2/read/analyzeResults/([^/]+)").matcher(path);
		if (result.matches() && "GET".equals(method)) {
			return readResult(result.group(1));
		}
		if (!"POST".equals(method)) {
			return azureError(404, "NotFound", "Resource not found");
		}
		final byte[] image = req.body();
		if (path.endsWith("/vision/v3.2/read/analyze")) {
			Vision.decode(image); // a bad image is refused at once, as the service does
			final String id = UUID.randomUUID().toString();
			created.put(id, Instant.now());
			reads.put(id, CompletableFuture.supplyAsync(() -> {
				try {
					return Vision.read(image);
				} catch (IOException e) {
					throw new IllegalStateException(e.getMessage(), e);
				}
			}));
			final String location = "http://" + req.header("Host") + path.replace("/read/analyze", "/read/analyzeResults/") + id;
			return new Answer(202, null, new byte[0], Map.of("Operation-Location", location, "apim-request-id", id));
		}
		final Vision.Picture pic;
		try {
			pic = Vision.look(image);
		} catch (IOException e) {
			return azureError(400, "InvalidImageFormat", "Input data is not a valid image.");
		}
		final ObjectNode out = JSON.createObjectNode();
		if (path.endsWith("/vision/v3.2/analyze")) {
			final ArrayNode tags = out.putArray("tags");
			// Only the Tags visual feature is answered, and other requested features such as
			// Description are left out, where the real analyze call returns each feature asked
			// for.
			if (req.query().getOrDefault("visualFeatures", "").contains("Tags")) {
				pic.tags().forEach(t -> tags.addObject().put("name", t.name()).put("confidence", t.confidence()));
			}
		} else if (path.endsWith("/vision/v3.2/detect")) {
			final ArrayNode objects = out.putArray("objects");
			for (Vision.Item o : pic.objects()) {
				final ObjectNode obj = objects.addObject();
				obj.putObject("rectangle").put("x", o.box().x()).put("y", o.box().y()).put("w", o.box().w())
						.put("h", o.box().h());
				obj.put("object", o.name()).put("confidence", o.confidence());
			}
		} else {
			return azureError(404, "NotFound", "Resource not found");
		}
		out.put("requestId", UUID.randomUUID().toString());
		out.putObject("metadata").put("height", pic.height()).put("width", pic.width()).put("format", format(image));
		// The model version is fixed, while the real service reports the version of the model that
		// served the call.
		out.put("modelVersion", "2021-05-01");
		return Answer.json(200, out);
	}

	private Answer readResult(String id) {
		final CompletableFuture<Vision.Page> job = reads.get(id);
		if (job == null) {
			return azureError(404, "NotFound", "Operation " + id + " not found.");
		}
		final ObjectNode out = JSON.createObjectNode();
		out.put("createdDateTime", created.get(id).toString()).put("lastUpdatedDateTime", Instant.now().toString());
		if (!job.isDone()) {
			return Answer.json(200, out.put("status", "running"));
		}
		final Vision.Page page;
		try {
			page = job.get();
		} catch (InterruptedException | ExecutionException e) {
			return Answer.json(200, out.put("status", "failed"));
		}
		out.put("status", "succeeded");
		final ObjectNode analyze = out.putObject("analyzeResult").put("version", "3.2.0").put("modelVersion", "2022-04-30");
		final ObjectNode result = analyze.putArray("readResults").addObject().put("page", 1).put("angle", 0)
				.put("width", page.width()).put("height", page.height()).put("unit", "pixel");
		final ArrayNode lines = result.putArray("lines");
		for (Vision.Line l : page.lines()) {
			final ObjectNode line = lines.addObject();
			line.set("boundingBox", corners(l.box()));
			line.put("text", l.text());
			line.putObject("appearance").putObject("style").put("name", "other").put("confidence", 1);
			final ArrayNode words = line.putArray("words");
			for (Vision.Word w : l.words()) {
				words.addObject().put("text", w.text()).put("confidence", w.confidence()).set("boundingBox", corners(w.box()));
			}
		}
		return Answer.json(200, out);
	}

	private static ArrayNode corners(Vision.Box b) {
		return JSON.createArrayNode().add(b.x()).add(b.y()).add(b.x() + b.w()).add(b.y()).add(b.x() + b.w())
				.add(b.y() + b.h()).add(b.x()).add(b.y() + b.h());
	}

	private static Answer azureError(int status, String code, String message) {
		final ObjectNode err = JSON.createObjectNode();
		err.putObject("error").put("code", code).put("message", message);
		return Answer.json(status, err);
	}

	private static long ticks(float seconds) {
		return Math.round(seconds * 10_000_000d);
	}

	private static String display(String text) {
		return text.isEmpty() ? text : Character.toUpperCase(text.charAt(0)) + text.substring(1) + ".";
	}

	// ---- Google Vision and Speech-to-Text ----

	private interface GoogleCall {
		Answer call(Request req) throws IOException;
	}

	private Answer google(Request req, GoogleCall call) throws IOException {
		final String key = req.query().getOrDefault("key", "");
		// Any non-blank key other than "null" is accepted; Google checks the key itself and
		// refuses an invalid one.
		if (key.isBlank() || "null".equals(key)) {
			return googleError(403, "The request is missing a valid API key.", "PERMISSION_DENIED");
		}
		return call.call(req);
	}

	private Answer annotate(Request req) throws IOException {
		final ObjectNode out = JSON.createObjectNode();
		final ArrayNode responses = out.putArray("responses");
		for (JsonNode r : req.json().path("requests")) {
			final ObjectNode resp = responses.addObject();
			final byte[] image = Base64.getDecoder().decode(r.path("image").path("content").asText(""));
			try {
				for (JsonNode f : r.path("features")) {
					final int max = f.path("maxResults").asInt(10);
					switch (f.path("type").asText()) {
					case "LABEL_DETECTION" -> {
						final ArrayNode labels = resp.putArray("labelAnnotations");
						Vision.look(image).tags().stream().limit(max).forEach(t -> labels.addObject()
								.put("mid", "/stand-in/" + t.name().replace(' ', '_')).put("description", t.name())
								.put("score", t.confidence()).put("topicality", t.confidence()));
					}
					case "TEXT_DETECTION", "DOCUMENT_TEXT_DETECTION" -> googleText(resp, Vision.read(image));
					// Feature types other than labels and text, such as face or logo detection,
					// get nothing in the response, while Google answers each supported feature it
					// is asked for.
					default -> {
					}
					}
				}
			} catch (IOException e) {
				resp.removeAll();
				resp.putObject("error").put("code", 3).put("message", "Bad image data.");
			}
		}
		return Answer.json(200, out);
	}

	/** Google leaves out both text fields when an image has no text. */
	private static void googleText(ObjectNode resp, Vision.Page page) {
		if (page.lines().isEmpty()) {
			return;
		}
		final String text = String.join("\n", page.lines().stream().map(Vision.Line::text).toList()) + "\n";
		final ArrayNode annotations = resp.putArray("textAnnotations");
		// The locale is always "en" here; Google reports the language it detects in the image.
		annotations.addObject().put("locale", "en").put("description", text);
		final ObjectNode full = resp.putObject("fullTextAnnotation");
		final ObjectNode p = full.putArray("pages").addObject();
		p.putObject("property").putArray("detectedLanguages").addObject().put("languageCode", "en").put("confidence", 1);
		p.put("width", page.width()).put("height", page.height());
		final ArrayNode blocks = p.putArray("blocks");
		for (Vision.Line l : page.lines()) {
			final ObjectNode block = blocks.addObject();
			block.set("boundingBox", vertices(l.box()));
			block.put("blockType", "TEXT");
			final ArrayNode words = block.putArray("paragraphs").addObject().putArray("words");
			for (Vision.Word w : l.words()) {
				annotations.addObject().put("description", w.text()).set("boundingPoly", vertices(w.box()));
				final ObjectNode word = words.addObject();
				word.set("boundingBox", vertices(w.box()));
				final ArrayNode symbols = word.putArray("symbols");
				w.text().codePoints().forEach(c -> symbols.addObject().put("text", new String(Character.toChars(c))));
			}
		}
		full.put("text", text);
	}

	private static ObjectNode vertices(Vision.Box b) {
		final ObjectNode box = JSON.createObjectNode();
		box.putArray("vertices").add(vertex(b.x(), b.y())).add(vertex(b.x() + b.w(), b.y()))
				.add(vertex(b.x() + b.w(), b.y() + b.h())).add(vertex(b.x(), b.y() + b.h()));
		return box;
	}

	private static ObjectNode vertex(int x, int y) {
		return JSON.createObjectNode().put("x", x).put("y", y);
	}

	private Answer recognize(Request req) throws IOException {
		final JsonNode body = req.json();
		final String audio = body.path("audio").path("content").asText("");
		if (audio.isEmpty()) {
			return googleError(400, "RecognitionAudio not set.", "INVALID_ARGUMENT");
		}
		final JsonNode config = body.path("config");
		// Only LINEAR16 is accepted, and it is assumed when no encoding is given; Google
		// Speech-to-Text also takes other encodings such as FLAC and MULAW.
		if (!"LINEAR16".equals(config.path("encoding").asText("LINEAR16"))) {
			return googleError(400, "Unsupported encoding: " + config.path("encoding").asText(), "INVALID_ARGUMENT");
		}
		final Speech.Transcript t = Speech.pcm(Base64.getDecoder().decode(audio),
				config.path("sampleRateHertz").asInt(16000), config.path("audioChannelCount").asInt(1));
		final ObjectNode out = JSON.createObjectNode();
		if (!t.utterances().isEmpty()) {
			final ArrayNode results = out.putArray("results");
			for (Speech.Utterance u : t.utterances()) {
				final ObjectNode r = results.addObject();
				r.putArray("alternatives").addObject().put("transcript", u.text()).put("confidence", u.confidence());
				r.put("resultEndTime", String.format("%.3fs", u.end()))
						.put("languageCode", config.path("languageCode").asText("en-us").toLowerCase());
			}
		}
		out.put("totalBilledTime", Math.round(Math.ceil(t.duration())) + "s").put("requestId", UUID.randomUUID().toString());
		return Answer.json(200, out);
	}

	private static Answer googleError(int code, String message, String status) {
		final ObjectNode err = JSON.createObjectNode();
		err.putObject("error").put("code", code).put("message", message).put("status", status);
		return Answer.json(code, err);
	}

	// ---- DeepDetect, CLIP, OpenAI, Whisper ----

	private static ObjectNode status(int code, String msg) {
		final ObjectNode out = JSON.createObjectNode();
		out.putObject("status").put("code", code).put("msg", msg);
		return out;
	}

	private Answer deepDetect(Request req) throws IOException {
		final JsonNode body = req.json();
		final JsonNode output = body.path("parameters").path("output");
		final int best = output.path("best").asInt(0) > 0 ? output.path("best").asInt() : Integer.MAX_VALUE;
		final double threshold = output.path("confidence_threshold").asDouble(0);
		final String data = body.path("data").path(0).asText("");
		final Vision.Picture pic;
		try {
			pic = Vision.look(Base64.getDecoder().decode(data));
		} catch (IOException | IllegalArgumentException e) {
			final ObjectNode err = status(400, "BadRequest");
			((ObjectNode) err.get("status")).put("dd_code", 1006).put("dd_msg", "Service Input Error: " + e.getMessage());
			return Answer.json(400, err);
		}
		final long start = System.nanoTime();
		final ObjectNode out = status(200, "OK");
		final ArrayNode classes = out.putObject("body").putArray("predictions").addObject().put("uri", "0")
				.putArray("classes");
		for (Vision.Tag t : pic.tags()) {
			if (t.confidence() >= threshold && classes.size() < best) {
				final ObjectNode c = classes.addObject().put("prob", t.confidence()).put("cat", t.name());
				pic.objects().stream().filter(o -> o.name().equals(t.name())).findFirst().ifPresent(o -> c.putObject("bbox")
						.put("xmin", o.box().x()).put("ymin", o.box().y()).put("xmax", o.box().x() + o.box().w())
						.put("ymax", o.box().y() + o.box().h()));
			}
		}
		if (!classes.isEmpty()) {
			((ObjectNode) classes.get(classes.size() - 1)).put("last", true);
		}
		out.putObject("head").put("method", "/predict").put("service", body.path("service").asText(""))
				.put("time", (System.nanoTime() - start) / 1e6);
		return Answer.json(200, out);
	}

	private Answer clip(Request req) throws IOException {
		final String data = req.json().path("image_base64").asText("");
		final Vision.Picture pic;
		try {
			pic = Vision.look(Base64.getDecoder().decode(data));
		} catch (IOException | IllegalArgumentException e) {
			return Answer.json(400, JSON.createObjectNode().put("error", "image_base64: " + e.getMessage()));
		}
		final ObjectNode out = JSON.createObjectNode();
		final ArrayNode tags = out.putArray("tags");
		pic.tags().forEach(t -> tags.addObject().put("tag", t.name()).put("confidence", t.confidence()));
		out.put("model_type", req.query().getOrDefault("model_type", ""));
		return Answer.json(200, out);
	}

	private Answer openAi(Request req) throws IOException {
		final String auth = req.header("Authorization");
		// Any bearer token other than a blank one or "null" passes; OpenAI checks the key and
		// answers 401 for an invalid one.
		if (!auth.startsWith("Bearer ") || auth.substring(7).isBlank() || "null".equals(auth.substring(7))) {
			final ObjectNode err = JSON.createObjectNode();
			err.putObject("error").put("message", "You didn't provide an API key.").put("type", "invalid_request_error");
			return Answer.json(401, err);
		}
		if ("HEAD".equals(req.method()) || "GET".equals(req.method())) {
			return new Answer(200, "application/json", new byte[0], Map.of());
		}
		final JsonNode body = req.json();
		String prompt = "";
		String image = "";
		for (JsonNode in : body.path("input")) {
			for (JsonNode c : in.path("content")) {
				if ("input_text".equals(c.path("type").asText())) {
					prompt += c.path("text").asText();
				} else if ("input_image".equals(c.path("type").asText())) {
					image = c.path("image_url").asText();
				}
			}
		}
		final Vision.Picture pic;
		try {
			pic = Vision.look(Base64.getDecoder().decode(image.substring(image.indexOf(',') + 1)));
		} catch (IOException | IllegalArgumentException e) {
			final ObjectNode err = JSON.createObjectNode();
			err.putObject("error").put("message", "Invalid image: " + e.getMessage()).put("type", "invalid_request_error");
			return Answer.json(400, err);
		}
		final Matcher top = TOP.matcher(prompt);
		// The reply is not model output but the JSON of the image's computed tags, as many as a
		// "top N tags" phrase in the prompt asks for, otherwise 10.
		final int count = top.find() ? Integer.parseInt(top.group(1)) : 10;
		final ObjectNode answer = JSON.createObjectNode();
		final ArrayNode tags = answer.putArray("tags");
		pic.tags().stream().limit(count).forEach(t -> tags.addObject().put("tag", t.name()).put("confidence", t.confidence()));
		final String text = answer.toString();
		final ObjectNode out = JSON.createObjectNode().put("id", "resp_" + UUID.randomUUID().toString().replace("-", ""))
				.put("object", "response").put("status", "completed").put("model", body.path("model").asText(""));
		final ObjectNode msg = out.putArray("output").addObject().put("type", "message").put("role", "assistant");
		msg.putArray("content").addObject().put("type", "output_text").put("text", text);
		// Token counts are estimated as a quarter of the character count, whereas OpenAI counts
		// tokens with the model's tokenizer.
		final int in = (prompt.length() + image.length()) / 4;
		out.putObject("usage").put("input_tokens", in).put("output_tokens", text.length() / 4)
				.put("total_tokens", in + text.length() / 4);
		return Answer.json(200, out);
	}

	private Answer whisper(Request req) throws IOException {
		final byte[] audio = part(req, "audio_file");
		if (audio == null) {
			return Answer.json(422, JSON.createObjectNode().put("detail", "audio_file: field required"));
		}
		final Speech.Transcript t = Speech.wav(audio);
		final String text = t.utterances().isEmpty() ? "" : " " + t.text();
		// Only "json" gives structured output and any other value gives plain text, whereas the
		// Whisper ASR webservice also produces formats such as srt, vtt and tsv.
		if (!"json".equals(req.query().getOrDefault("output", "txt"))) {
			return new Answer(200, "text/plain", text.getBytes(StandardCharsets.UTF_8), Map.of());
		}
		final ObjectNode out = JSON.createObjectNode().put("text", text);
		final ArrayNode segments = out.putArray("segments");
		for (Speech.Utterance u : t.utterances()) {
			final String s = " " + u.text();
			final int id = segments.size();
			segments.addObject().put("id", id).put("seek", 0).put("start", u.start()).put("end", u.end())
					.put("text", s).put("temperature", 0).put("avg_logprob", Math.log(Math.max(u.confidence(), 1e-6)))
					.put("compression_ratio", compression(s)).put("no_speech_prob", 1 - u.confidence()).putArray("tokens");
		}
		// The language is echoed from the query, "en" if absent, rather than detected from the
		// audio as Whisper does when no language is given.
		out.put("language", req.query().getOrDefault("language", "en"));
		return Answer.json(200, out);
	}

	private static double compression(String text) {
		final byte[] in = text.getBytes(StandardCharsets.UTF_8);
		final Deflater d = new Deflater();
		d.setInput(in);
		d.finish();
		final int n = d.deflate(new byte[in.length + 64]);
		d.end();
		return (double) in.length / Math.max(1, n);
	}

	/** The content of one named part of a multipart/form-data body. */
	private static byte[] part(Request req, String name) {
		final Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(req.header("Content-Type"));
		if (!b.find()) {
			return null;
		}
		final byte[] body = req.body();
		final byte[] delim = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(body, delim, 0);
		while (at >= 0) {
			final int head = at + delim.length;
			final int end = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), head);
			final int next = indexOf(body, delim, head);
			if (end < 0 || next < 0) {
				return null;
			}
			final String headers = new String(body, head, end - head, StandardCharsets.ISO_8859_1);
			if (headers.contains("name=\"" + name + "\"")) {
				return Arrays.copyOfRange(body, end + 4, next - 2); // the part ends with CRLF
			}
			at = next;
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	// ---- AWS Rekognition (JSON 1.1 protocol) and Lambda Invoke ----

	private Answer rekognition(Request req) throws IOException {
		// Only the Authorization prefix is checked; AWS verifies the Signature Version 4 signature
		// and refuses a wrong one.
		if (!req.header("Authorization").startsWith("AWS4-HMAC-SHA256")) {
			return awsError(400, "MissingAuthenticationTokenException", "Missing Authentication Token");
		}
		final JsonNode body = req.json();
		final byte[] image = Base64.getDecoder().decode(body.path("Image").path("Bytes").asText(""));
		final ObjectNode out = JSON.createObjectNode();
		try {
			switch (req.header("X-Amz-Target")) {
			case "RekognitionService.DetectLabels" -> {
				final Vision.Picture pic = Vision.look(image);
				final int max = body.path("MaxLabels").asInt(1000);
				final double min = body.path("MinConfidence").asDouble(55);
				final ArrayNode labels = out.putArray("Labels");
				for (Vision.Tag t : pic.tags()) {
					if (t.confidence() * 100 < min || labels.size() >= max) {
						continue;
					}
					final ObjectNode label = labels.addObject().put("Name", capitalise(t.name())).put("Confidence", t.confidence() * 100);
					final ArrayNode instances = label.putArray("Instances");
					pic.objects().stream().filter(o -> o.name().equals(t.name())).forEach(o -> {
						final ObjectNode i = instances.addObject();
						i.set("BoundingBox", awsBox(o.box(), pic.width(), pic.height()));
						i.put("Confidence", o.confidence() * 100);
					});
					// Parents is always empty, while Rekognition lists each label's parent
					// categories.
					label.putArray("Parents");
				}
				out.put("LabelModelVersion", "3.0");
			}
			case "RekognitionService.DetectText" -> {
				final Vision.Page page = Vision.read(image);
				final ArrayNode found = out.putArray("TextDetections");
				int id = 0;
				for (Vision.Line l : page.lines()) {
					final int lineId = id++;
					text(found.addObject().put("DetectedText", l.text()).put("Type", "LINE").put("Id", lineId),
							(float) l.words().stream().mapToDouble(Vision.Word::confidence).average().orElse(0), l.box(), page);
					for (Vision.Word w : l.words()) {
						text(found.addObject().put("DetectedText", w.text()).put("Type", "WORD").put("Id", id++)
								.put("ParentId", lineId), w.confidence(), w.box(), page);
					}
				}
				out.put("TextModelVersion", "3.0");
			}
			default -> {
				return awsError(400, "UnknownOperationException", "Unknown operation " + req.header("X-Amz-Target"));
			}
			}
		} catch (IOException e) {
			return awsError(400, "InvalidImageFormatException", "Request has invalid image format");
		}
		return new Answer(200, "application/x-amz-json-1.1", out.toString().getBytes(StandardCharsets.UTF_8),
				Map.of("x-amzn-RequestId", UUID.randomUUID().toString()));
	}

	private static void text(ObjectNode detection, float confidence, Vision.Box b, Vision.Page page) {
		detection.put("Confidence", confidence * 100);
		final ObjectNode geometry = detection.putObject("Geometry");
		geometry.set("BoundingBox", awsBox(b, page.width(), page.height()));
		final float w = page.width();
		final float h = page.height();
		geometry.putArray("Polygon").add(point(b.x() / w, b.y() / h)).add(point((b.x() + b.w()) / w, b.y() / h))
				.add(point((b.x() + b.w()) / w, (b.y() + b.h()) / h)).add(point(b.x() / w, (b.y() + b.h()) / h));
	}

	private static ObjectNode point(float x, float y) {
		return JSON.createObjectNode().put("X", x).put("Y", y);
	}

	private static ObjectNode awsBox(Vision.Box b, int width, int height) {
		return JSON.createObjectNode().put("Width", (float) b.w() / width).put("Height", (float) b.h() / height)
				.put("Left", (float) b.x() / width).put("Top", (float) b.y() / height);
	}

	private Answer lambda(Request req, String function) throws IOException {
		// As for Rekognition, only the prefix is checked and the signature itself is never
		// verified.
		if (!req.header("Authorization").startsWith("AWS4-HMAC-SHA256")) {
			return awsError(403, "MissingAuthenticationTokenException", "Missing Authentication Token");
		}
		final Map<String, String> headers = new HashMap<>(Map.of("X-Amz-Executed-Version", "$LATEST"));
		ObjectNode out;
		try {
			final JsonNode payload = req.json();
			// No function runs: the answer is a sentence built from the payload's fields, whereas
			// Lambda runs the named function and returns what it returns.
			out = JSON.createObjectNode().put("statusCode", 200).put("body", function + " queued "
					+ payload.path("depotFile").asText() + "#" + payload.path("rev").asInt() + " for "
					+ payload.path("width").asInt() + "x" + payload.path("height").asInt() + " " + payload.path("previewExt").asText());
		} catch (IOException e) {
			headers.put("X-Amz-Function-Error", "Unhandled");
			out = JSON.createObjectNode().put("errorMessage", "Invalid payload: " + e.getMessage())
					.put("errorType", "Runtime.UserCodeSyntaxError");
		}
		return new Answer(200, "application/json", out.toString().getBytes(StandardCharsets.UTF_8), headers);
	}

	private static Answer awsError(int status, String type, String message) {
		final ObjectNode err = JSON.createObjectNode().put("__type", type).put("message", message);
		return new Answer(status, "application/x-amz-json-1.1", err.toString().getBytes(StandardCharsets.UTF_8),
				Map.of("x-amzn-ErrorType", type));
	}

	private static String capitalise(String s) {
		return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

	private static String format(byte[] image) {
		if (image.length > 3 && image[0] == (byte) 0x89 && image[1] == 'P') {
			return "Png";
		}
		if (image.length > 2 && image[0] == (byte) 0xFF && image[1] == (byte) 0xD8) {
			return "Jpeg";
		}
		return image.length > 2 && image[0] == 'G' && image[1] == 'I' ? "Gif" : "Bmp";
	}
}
