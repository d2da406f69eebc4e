/*
 * Turns a text-detection reply into one tag per recognised word, each with confidence 1.0 and its
 * corners as fractions of the page size. build parses the JSON into the private mirror classes and
 * takes the first response's full text annotation. It walks pages, blocks, paragraphs and words,
 * skipping blocks whose type is not TEXT. Each word's text is rebuilt by joining its symbols, and
 * calculatePoints scales its bounding-box vertices by that page's width and height. The HTTP
 * request and the availability check come from GoogleDefaultModel.
 */
package com.telsalix.search.model.service.google;

import com.google.gson.Gson;
import com.telsalix.search.model.service.IOcrModel;
import com.telsalix.search.model.service.TagModel;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/** {@link IOcrModel} Google optical character recognition model */
public class GoogleOcrModel extends GoogleDefaultModel implements IOcrModel {

    @Override
    public String getName() {
        return "Google Vision - Optical Character Recognition";
    }

    @Override
    String getType() {
        return "TEXT_DETECTION";
    }

    @Override
    String getUrl() {
        return getHost() + "v1/images:annotate?key=" + this.getKey();
    }

    @Override
    List<TagModel> build(String json) {
        List<TagModel> tagModels = new ArrayList<>();
        Ocr ocr = (new Gson()).fromJson(json, Ocr.class);
        // No responses, or no fullTextAnnotation in the first one, gives an empty list.
        if (ocr.responses.isEmpty()) {
            return tagModels;
        }

        Response base = ocr.responses.get(0);
        FullTextAnnotation full = base.fullTextAnnotation;
        if (full == null) {
            return tagModels;
        }
        for (Page page : full.pages) {
            int height = page.height;
            int width = page.width;
            for (Block block : page.blocks) {
                // Any block whose type is not exactly "TEXT" is skipped, and that includes a null
                // type, because equals is called on the constant.
                if (!"TEXT".equals(block.blockType)) {
                    continue;
                }
                for (Paragraph paragraph : block.paragraphs) {
                    for (Word word : paragraph.words) {
                        // Symbols are concatenated with no separator, so symbols "H" and "i" give
                        // the word "Hi".
                        String text = "";
                        for (Symbol symbol : word.symbols) {
                            text += symbol.text;
                        }
                        BoundingBox box = word.boundingBox;
                        // Every OCR tag gets confidence 1.0, since the mirror classes carry no
                        // per-word score.
                        TagModel tag = new TagModel(text, 1.0F);
                        List<Point2D.Float> points = calculatePoints(box, height, width);
                        tag.setPositions(points);
                        tagModels.add(tag);
                    }
                }
            }
        }
        return tagModels;
    }

    /** Converts the box vertices to points relative to the page size. */
    private static List<Point2D.Float> calculatePoints(BoundingBox box, int height, int width) {
        // Example: on an 800 by 600 page, vertex (200, 150) becomes (0.25, 0.25), and vertices
        // keep their order. Under float division, a zero width or height gives infinite or NaN
        // coordinates.
        List<Point2D.Float> points = new ArrayList<>();
        for (Vertex v : box.vertices) {
            float x = (float) v.x / width;
            float y = (float) v.y / height;
            Point2D.Float p = new Point2D.Float(x, y);
            points.add(p);
        }
        return points;
    }

    private class Ocr {
        List<Response> responses;
    }

    private class Response {
        List<TextAnnotation> textAnnotations;
        FullTextAnnotation fullTextAnnotation;
    }

    private class TextAnnotation {
        String locale;
        String description;
        BoundingPoly boundingPoly;
    }

    private class FullTextAnnotation {
        List<Page> pages;
    }

    private class Page {
        Property property;
        int width;
        int height;
        List<Block> blocks;
    }

    private class Property {
        List<DetectedLanguage> detectedLanguages;
    }

    private class DetectedLanguage {
        String languageCode;
        float confidence;
    }

    private class Block {
        BoundingBox boundingBox;
        List<Paragraph> paragraphs;
        String blockType;
    }

    private class BoundingBox {
        List<Vertex> vertices;
    }

    private class Paragraph {
        List<Word> words;
    }

    private class Word {
        Property property;
        BoundingBox boundingBox;
        List<Symbol> symbols;
    }

    private class Symbol {
        BoundingBox boundingBox;
        String text;
    }

    private class BoundingPoly {
        List<Vertex> vertices;
    }

    /**
     * A coordinate absent from the JSON stays 0 after Gson parsing.
     */
    private class Vertex {
        int x;
        int y;
    }
}
