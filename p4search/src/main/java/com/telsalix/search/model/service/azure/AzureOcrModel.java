/*
 * Reads text from an image through Azure's asynchronous Read API. fetch posts the image bytes,
 * takes the Operation-Location header from the accepted response, and waitForScan polls that
 * address until the job reports succeeded or failed or the configured timeout runs out. build then
 * parses the finished JSON into one tag per word whose confidence reaches the threshold. Each tag
 * carries the four corners of its bounding box as fractions of the page size.
 */
package com.telsalix.search.model.service.azure;

import com.google.gson.Gson;
import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.model.service.IOcrModel;
import com.telsalix.search.model.service.TagModel;

import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kong.unirest.HttpResponse;
import kong.unirest.JsonNode;
import kong.unirest.Unirest;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureOcrModel extends AzureDefaultModel implements IOcrModel {
    private static final Logger LOGGER = LoggerFactory.getLogger(AzureOcrModel.class);

    @Override
    public String getName() {
        return "Azure Computer Vision - Optical Character Recognition";
    }

    @Override
    public String getUrl() throws HSException {
        return getHost() + "vision/v3.2/read/analyze?model-version=latest";
    }

    @Override
    public List<TagModel> fetch(InputStream image) throws IOException, HSException, InterruptedException {
        // Overrides the base fetch because the first response only acknowledges the job; the
        // results have to be collected from the returned operation address.
        byte[] bytes = IOUtils.toByteArray(image);
        HttpResponse<String> response = Unirest.post(getUrl())
                .header("Ocp-Apim-Subscription-Key", getKey())
                .header("Content-Type", "application/octet-stream")
                .body(bytes).asString();
        HSException.check(response);
        // The first value of this header is the address that is polled for the result.
        String callUrl = response.getHeaders().get("Operation-Location").get(0);
        String json = waitForScan(callUrl);

        return build(json);
    }

    private String waitForScan(String callUrl) throws InterruptedException, HSException {
        // The timeout is reduced by the 200 ms delay after each unfinished poll, so it is treated
        // as milliseconds; with a timeout of 1000 the loop polls five times and then throws. Any
        // status other than succeeded or failed, such as a job still running, keeps the polling
        // going.
        int delay = 200;
        long timeout = ServiceConfiguration.getParseTimeout();
        while (true) {
            HttpResponse<JsonNode> jsonResponse = Unirest.get(callUrl)
                    .header("Ocp-Apim-Subscription-Key", getKey())
                    .header("Accept", "application/json")
                    .asJson();

            JsonNode json = jsonResponse.getBody();
            String status = json.getObject().getString("status");
            if ("succeeded".equals(status)) {
                return json.toPrettyString();
            }
            if ("failed".equals(status)) {
                throw new HSException("Azure OCR read failed.");
            }

            TimeUnit.MILLISECONDS.sleep(delay);
            timeout -= delay;
            if (timeout <= 0) {
                break;
            }
        }

        throw new HSException("Azure OCR callback time out.");
    }

    @Override
    List<TagModel> build(String json) {
        // Every word at or above the threshold is kept across all pages and lines; unlike the tag
        // and object builders, no getBest cap is applied here. Each word is scaled by the size of
        // the page it was read on.
        List<TagModel> tagModels = new ArrayList<>();
        Ocr ocr = new Gson().fromJson(json, Ocr.class);
        List<ReadResult> results = ocr.analyzeResult.readResults;
        for (ReadResult r : results) {
            for (Line l : r.lines) {
                for (Word w : l.words) {
                    if (w.confidence < getThreshold()) {
                        continue;
                    }

                    TagModel tag = new TagModel(w.text, w.confidence);
                    List<Point2D.Float> points = calculatePoints(w.boundingBox, r.height, r.width);
                    tag.setPositions(points);
                    tagModels.add(tag);
                }
            }
        }

        return tagModels;
    }

    /**
     * Expects eight values, the x and y of four corners in turn. [10, 20, 110, 20, 110, 40, 10,
     * 40] on a 200 by 100 page gives (0.05, 0.2), (0.55, 0.2), (0.55, 0.4) and (0.05, 0.4); fewer
     * than eight values throw ArrayIndexOutOfBoundsException.
     */
    private static List<Point2D.Float> calculatePoints(int[] boundingBox, int height, int width) {
        List<Point2D.Float> points = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            float x = (float) boundingBox[i * 2] / width; // calculate x of Image
            float y = (float) boundingBox[i * 2 + 1] / height;
            Point2D.Float p = new Point2D.Float(x, y);
            points.add(p);
        }

        return points;
    }

    private class Ocr {
        String status;
        String createdDateTime;
        String lastUpdatedDateTime;
        AnalyzeResult analyzeResult;
    }

    private class AnalyzeResult {
        String version;
        String modelVersion;
        List<ReadResult> readResults;
    }

    private class ReadResult {
        int page;
        float angle;
        int width;
        int height;
        String unit;
        List<Line> lines;
    }

    private class Line {
        int[] boundingBox;
        String text;
        Object appearance;
        List<Word> words;
    }

    private class Word {
        int[] boundingBox;
        String text;
        float confidence;
    }

}
