/*
 * Turns an Azure object detection response into tags with normalised bounding boxes. The base
 * class fetch posts the image, and build keeps objects in response order whose confidence reaches
 * the threshold, up to getBest entries. Each kept object carries its top left and bottom right
 * corners as fractions of the image size.
 */
package com.telsalix.search.model.service.azure;

import com.google.gson.Gson;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.model.service.IDetectModel;
import com.telsalix.search.model.service.TagModel;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

public class AzureObjectsModel extends AzureDefaultModel implements IDetectModel {

    @Override
    public String getName() {
        return "Azure Computer Vision - Object detection";
    }

    @Override
    public String getUrl() throws HSException {
        return getHost() + "vision/v3.2/detect?model-version=latest";
    }

    @Override
    public List<TagModel> build(String json) {
        List<TagModel> tagModels = new ArrayList<>();
        Detect detect = new Gson().fromJson(json, Detect.class);
        int height = detect.metadata.height;
        int width = detect.metadata.width;
        // The threshold is checked before the cap, so low-confidence objects never count toward
        // it. With threshold 0.5 and best 2, confidences 0.9, 0.3, 0.8 and 0.7 keep 0.9 and 0.8,
        // and the loop stops at 0.7.
        for (Objects o : detect.objects) {
            if (o.confidence < getThreshold()) {
                continue;
            }

            if (tagModels.size() >= getBest()) {
                break;
            }

            TagModel tag = new TagModel(o.object, o.confidence);
            List<Point2D.Float> points = calculatePoints(o.rectangle, height, width);
            tag.setPositions(points);
            tagModels.add(tag);
        }

        return tagModels;
    }

    /**
     * Divides pixel coordinates by the image size in float arithmetic. A rectangle with x 100, y
     * 50, w 200 and h 100 in a 400 by 200 image gives (0.25, 0.25) and (0.75, 0.75); a zero width
     * or height yields infinite or NaN coordinates.
     */
    private static List<Point2D.Float> calculatePoints(Rectangle rectangle, int height, int width) {
        List<Point2D.Float> points = new ArrayList<>();

        // top left position
        float x1 = (float) rectangle.x / width; // calculate x of Image
        float y1 = (float) rectangle.y / height;
        Point2D.Float p1 = new Point2D.Float(x1, y1);
        points.add(p1);

        // bottom right position
        float x2 = (float) (rectangle.x + rectangle.w) / width; // calculate x of Image
        float y2 = (float) (rectangle.y + rectangle.h) / height;
        Point2D.Float p2 = new Point2D.Float(x2, y2);
        points.add(p2);

        return points;
    }

    /**
     * Gson maps response fields onto these classes by field name, so renaming a field stops it
     * from being filled.
     */
    private class Detect {
        List<Objects> objects;
        String requestId;
        Metadata metadata;
        String modelVersion;
    }

    private class Objects {
        Rectangle rectangle;
        String object;
        float confidence;
    }

    private class Rectangle {
        int x;
        int y;
        int w;
        int h;
    }
}
