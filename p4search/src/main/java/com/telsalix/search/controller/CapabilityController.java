/*
 * Reports which file formats the service can handle, either as JSON lists or as Markdown
 * documents. Two sources feed the handlers: the Tika configuration stored in the static config
 * field, and the fixed per-category lists returned by the type classes. routes() must run before
 * any request is served, because it is the only place that fills config. The media, parse and
 * tikaDoc handlers dereference config directly, so they would throw a NullPointerException if it
 * were still null. Every route is registered for Role.ALL().
 */
package com.telsalix.search.controller;

import com.telsalix.search.model.Capability;
import com.telsalix.search.model.ReturnModel;
import com.telsalix.search.security.Role;
import com.telsalix.search.types.AudioTypes;
import com.telsalix.search.types.DigitalTypes;
import com.telsalix.search.types.ImageTypes;
import com.telsalix.search.types.VectorTypes;
import com.telsalix.search.types.VideoTypes;

import io.javalin.apibuilder.ApiBuilder;
import io.javalin.http.Context;
import io.javalin.openapi.HttpMethod;
import io.javalin.openapi.OpenApi;
import io.javalin.openapi.OpenApiContent;
import io.javalin.openapi.OpenApiResponse;
import io.javalin.openapi.OpenApis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.tika.config.TikaConfig;
import org.apache.tika.mime.MediaType;
import org.apache.tika.mime.MediaTypeRegistry;
import org.apache.tika.parser.CompositeParser;
import org.apache.tika.parser.ParseContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Get Helix Search capabilities.
 */
public class CapabilityController {

    private static final Logger LOGGER = LoggerFactory.getLogger(CapabilityController.class);

    /**
     * A mime-type configuration.
     */
    public static TikaConfig config;

    /**
     * Routes available on this path.
     */
    @OpenApis({
        // These annotations only describe the endpoints for the generated OpenAPI document; the
        // routes themselves are registered inside routes(). Each annotated path omits the
        // api/{ver} prefix that the registration adds.
        @OpenApi(
            summary = "Get media capabilities for Helix Search",
            description = "Gets a list of media file formats that are supported by Helix Search.",
            operationId = "media",
            path = "/capability/media",
            versions = {"v1.2", "v1.3", "v1.4"},
            methods = HttpMethod.GET,
            tags = {"Capability"},
            responses = {
                @OpenApiResponse(status = "200", content = {@OpenApiContent(from = ReturnModel.class)})}
        ), @OpenApi(
            summary = "Get parsing capabilities for Helix Search",
            description = "Gets a list of parsing file formats that are supported by Helix Search.",
            operationId = "parse",
            path = "/capability/parse",
            versions = {"v1.2", "v1.3", "v1.4"},
            methods = HttpMethod.GET,
            tags = {"Capability"},
            responses = {
                @OpenApiResponse(status = "200", content = {@OpenApiContent(from = ReturnModel.class)})}
        ), @OpenApi(summary = "Get image capabilities for Helix Search", description = "Gets a list of image file formats that are supported by Helix Search.",
            operationId = "image", path = "/capability/image", versions = {"v1.2", "v1.3", "v1.4"}, methods = HttpMethod.GET, tags = {"Capability"},
            responses = {
                @OpenApiResponse(status = "200", content = {@OpenApiContent(from = ReturnModel.class)})}
        ), @OpenApi(summary = "Get video capabilities for Helix Search", description = "Gets a list of video file formats that are supported by Helix Search.",
            operationId = "video", path = "/capability/video", versions = {"v1.2", "v1.3", "v1.4"}, methods = HttpMethod.GET, tags = {"Capability"},
            responses = {
                @OpenApiResponse(status = "200", content = {@OpenApiContent(from = ReturnModel.class)})}
        ), @OpenApi(summary = "Get audio capabilities for Helix Search", description = "Gets a list of audio file formats that are supported by Helix Search.",
            operationId = "audio", path = "/capability/audio", versions = {"v1.2", "v1.3", "v1.4"}, methods = HttpMethod.GET, tags = {"Capability"},
            responses = {@OpenApiResponse(status = "200", content = {
                @OpenApiContent(from = ReturnModel.class)})}
        ), @OpenApi(summary = "Get vector capabilities for Helix Search", description = "Gets a list of vector file formats that are supported by Helix Search.",
            operationId = "vector", path = "/capability/vector", versions = {"v1.2", "v1.3", "v1.4"}, methods = HttpMethod.GET, tags = {"Capability"},
            responses = {@OpenApiResponse(status = "200", content = {
                @OpenApiContent(from = ReturnModel.class)})}
        ), @OpenApi(summary = "Get digital capabilities for Helix Search", description = "Gets a list of digital file formats that are supported by Helix Search.",
            operationId = "digital", path = "/capability/digital", versions = {"v1.2", "v1.3", "v1.4"}, methods = HttpMethod.GET, tags = {"Capability"},
            responses = {@OpenApiResponse(status = "200", content = {
                @OpenApiContent(from = ReturnModel.class)})}
        ), @OpenApi(summary = "Get thumbnail capabilities for Helix Search", description = "Gets a list of file types that Helix Search can generate thumbnails for.",
            operationId = "thumb", path = "/capability/doc/thumb", versions = {"v1.2", "v1.3", "v1.4"}, methods = HttpMethod.GET, tags = {"Capability"},
            responses = {
                @OpenApiResponse(status = "200", content = {@OpenApiContent(from = ReturnModel.class)})}
        ), @OpenApi(summary = "Get Tika capabilities for Helix Search", description = "Gets a list of Tika capabilities for Helix Search.", operationId = "tika",
            path = "/capability/doc/tika", versions = {"v1.2", "v1.3", "v1.4"}, methods = HttpMethod.GET, tags = {"Capability"}, responses = {
            @OpenApiResponse(status = "200", content = {@OpenApiContent(from = ReturnModel.class)})})
    })
    public static void routes() {
        LOGGER.info("Loading CapabilityController.");
        // Assigned before the path block so that config is in place when the first request reaches
        // a Tika-backed handler.
        config = TikaConfig.getDefaultConfig();
        // Nested paths join with this prefix, so media is served at api/{ver}/capability/media;
        // {ver} is captured as a path parameter but no handler here reads it.
        ApiBuilder.path("api/{ver}/capability", () -> {
            ApiBuilder.get("media", CapabilityController::media, Role.ALL());
            ApiBuilder.get("parse", CapabilityController::parse, Role.ALL());
            ApiBuilder.get("image", CapabilityController::image, Role.ALL());
            ApiBuilder.get("video", CapabilityController::video, Role.ALL());
            ApiBuilder.get("audio", CapabilityController::audio, Role.ALL());
            ApiBuilder.get("vector", CapabilityController::vector, Role.ALL());
            ApiBuilder.get("digital", CapabilityController::digital, Role.ALL());
            ApiBuilder.get("doc/thumb", CapabilityController::thumbDoc, Role.ALL());
            ApiBuilder.get("doc/tika", CapabilityController::tikaDoc, Role.ALL());
        });
    }

    /**
     * Known media types.
     * @param ctx Javalin's Context object
     * @see Context
     */
    public static void media(Context ctx) {
        // Lists every type the default registry knows, including types Tika can only detect and
        // cannot parse.
        MediaTypeRegistry registry = config.getMediaTypeRegistry();
        // Each MediaType becomes its string form, for example type/subtype. The list keeps the
        // iteration order of the registry's set, with no extra sort, unlike the table built in
        // tikaDoc.
        List<String> list = registry.getTypes().stream()
                .map(MediaType::toString).collect(Collectors.toList());
        ReturnModel.ok(list, ctx);
    }

    /**
     * Parsable media types.
     * @param ctx Javalin's Context object
     * @see Context
     */
    public static void parse(Context ctx) {
        // The cast is a precondition: if the configured parser is not a CompositeParser, it throws
        // ClassCastException and the request fails.
        CompositeParser parser = (CompositeParser) config.getParser();
        // A fresh, empty ParseContext is passed on each call, so the result reflects the parser's
        // defaults and no per-request settings.
        Set<MediaType> parsers = parser.getSupportedTypes(new ParseContext());
        // The set is streamed in its own order and left unsorted; tikaDoc sorts the same set
        // before printing it.
        List<String> list = parsers.stream()
                .map(MediaType::toString).collect(Collectors.toList());
        ReturnModel.ok(list, ctx);
    }

    /**
     * Image file types.
     * @param ctx Javalin's Context object
     * @see Context
     */
    public static void image(Context ctx) {
        // The image, video, audio, vector and digital handlers each return their type class's list
        // unchanged, wrapped by ReturnModel.ok.
        List<Capability> list = ImageTypes.getCapabilities();
        ReturnModel.ok(list, ctx);
    }

    /**
     * Video file types.
     * @param ctx Javalin's Context object
     * @see Context
     */
    public static void video(Context ctx) {
        List<Capability> list = VideoTypes.getCapabilities();
        ReturnModel.ok(list, ctx);
    }

    /**
     * Audio file types.
     * @param ctx Javalin's Context object
     * @see Context
     */
    public static void audio(Context ctx) {
        List<Capability> list = AudioTypes.getCapabilities();
        ReturnModel.ok(list, ctx);
    }

    /**
     * Vector file types.
     * @param ctx Javalin's Context object
     * @see Context
     */
    public static void vector(Context ctx) {
        List<Capability> list = VectorTypes.getCapabilities();
        ReturnModel.ok(list, ctx);
    }

    /**
     * Digital file types.
     * @param ctx Javalin's Context object
     * @see Context
     */
    public static void digital(Context ctx) {
        List<Capability> list = DigitalTypes.getCapabilities();
        ReturnModel.ok(list, ctx);
    }

    /**
     * Thumbnail capabilities.
     * @param ctx Javalin's Context object
     * @see Context
     */
    public static void thumbDoc(Context ctx) {
        // Builds one Markdown document with five sections in a fixed order: Digital, Vector,
        // Audio, Video, Image. Each section has a header row, an alignment row and one row per
        // capability.
        StringBuffer sb = new StringBuffer();
        sb.append("# Capabilities\n");
        sb.append("\n## Digital\n");
        sb.append("| Extension | MIME type |\n");
        sb.append("| :-------- | :-------- |\n");
        for (Capability c : DigitalTypes.getCapabilities()) {
            // The row text comes from Capability.docBasic(); a newline is appended after it to end
            // the table row.
            sb.append(c.docBasic());
            sb.append("\n");
        }
        sb.append("\n## Vector\n");
        // Vector is the only table with four columns, because its rows come from docFull; the
        // other sections use docBasic and two-column headers. A header must keep the same number
        // of columns as the row method used under it, or the table renders misaligned.
        sb.append("| Extension | MIME type | Render | Texture |\n");
        sb.append("| :-------- | :-------- | :-------- | :-------- |\n");
        for (Capability c : VectorTypes.getCapabilities()) {
            sb.append(c.docFull());
            sb.append("\n");
        }
        sb.append("\n## Audio\n");
        sb.append("| Extension | MIME type |\n");
        sb.append("| :-------- | :-------- |\n");
        for (Capability c : AudioTypes.getCapabilities()) {
            sb.append(c.docBasic());
            sb.append("\n");
        }
        sb.append("\n## Video\n");
        sb.append("| Extension | MIME type |\n");
        sb.append("| :-------- | :-------- |\n");
        for (Capability c : VideoTypes.getCapabilities()) {
            sb.append(c.docBasic());
            sb.append("\n");
        }
        sb.append("\n## Image\n");
        sb.append("| Extension | MIME type |\n");
        sb.append("| :-------- | :-------- |\n");
        for (Capability c : ImageTypes.getCapabilities()) {
            sb.append(c.docBasic());
            sb.append("\n");
        }
        // Unlike the other handlers, the result is not wrapped by ReturnModel. ctx.json serialises
        // the String as a JSON string literal, so the client receives quoted Markdown with escaped
        // newlines.
        ctx.json(sb.toString());
    }

    /**
     * Tika document capabilities.
     * @param ctx Javalin's Context object
     * @see Context
     */
    public static void tikaDoc(Context ctx) {
        StringBuffer sb = new StringBuffer();
        sb.append("# Tika capabilities\n");
        sb.append("\n## Parseable content\n");
        sb.append("| MIME type |\n");
        sb.append("| :-------- |\n");
        // The same CompositeParser cast as in parse applies here, with the same ClassCastException
        // if the parser is of another type.
        CompositeParser parser = (CompositeParser) config.getParser();
        Set<MediaType> parsers = parser.getSupportedTypes(new ParseContext());
        // The set is copied into a list because Collections.sort needs a List. MediaType is
        // Comparable, so the rows come out in type order.
        List<MediaType> parserList = new ArrayList<>(parsers);
        Collections.sort(parserList);
        for (MediaType c : parserList) {
            // Produces one single-column row per type, for example |text/plain| followed by a
            // newline.
            sb.append("|").append(c).append("|\n");
        }
        sb.append("\n## Detected media types\n");
        sb.append("| MIME type |\n");
        sb.append("| :-------- |\n");
        // The detected-types section prints the registry's set in its own iteration order; unlike
        // the parseable list above, no explicit sort is applied.
        MediaTypeRegistry registry = config.getMediaTypeRegistry();
        for (MediaType r : registry.getTypes()) {
            sb.append("|").append(r).append("|\n");
        }
        // Sent as a JSON string in the same way as thumbDoc, without the ReturnModel wrapper.
        ctx.json(sb.toString());
    }
}
