/*
 * Builds still previews of a video file by decoding it with FFmpeg through JavaCV. The constructor
 * opens the temporary file and samples about spriteCount frames into FrameData, using keyframes
 * when there are enough and decoded image frames otherwise. From those frames it takes the middle
 * one as the preview image. When ribbon output is configured, it also draws every sampled frame
 * side by side into one strip and builds a RibbonModel of sprite offsets and timestamps.
 * Everything is computed once in the constructor and held in final fields that the getters return.
 */
package com.telsalix.search.preview.video;

import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.model.ContentType;
import com.telsalix.search.model.PixelModel;
import com.telsalix.search.model.RibbonModel;
import com.telsalix.search.model.ThumbModel;
import com.telsalix.search.preview.DefaultPreview;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.Java2DFrameConverter;

public class VideoPreview extends DefaultPreview {

    /**
     * Target number of sampled frames, read from configuration; both sampling methods divide their
     * frame count by it to get the pick interval.
     */
    private final int spriteCount;
    private final BufferedImage preview;
    private final BufferedImage ribbon;
    private final RibbonModel ribbonModel;

    public VideoPreview(File tmp, IFileSpec fileSpec, ContentType contentType) throws Exception {
        super(tmp, fileSpec, contentType);
        spriteCount = ServiceConfiguration.getRibbonSprites();
        // Try-with-resources closes the grabber, but the sampled frames outlive it, because each
        // one was cloned from the Frame the grabber reuses on every grab.
        try (FFmpegFrameGrabber frameGrabber = FFmpegFrameGrabber.createDefault(getTmp().getPath())) {
            frameGrabber.start();
            List<FrameData> frames = buildFrameData(frameGrabber);
            preview = generatePreview(frames);
            if (ServiceConfiguration.getImageRibbon()) {
                ribbon = generateRibbon(frames);
                ribbonModel = generateRibbonModel(frames);
                String title = frameGrabber.getMetadata("title");
                ribbonModel.setTitle(title);
            } else {
                ribbon = null;
                ribbonModel = null;
            }
            // The cloned frames are released only after the preview, strip and model have been
            // built from them.
            frames.forEach(f -> f.getFrame().close());
        }
    }

    @Override
    public PixelModel getPixelData() {
        // The reported size is that of the unscaled middle-frame preview, not of the 240-pixel
        // ribbon sprites.
        return new PixelModel(preview.getWidth(), preview.getHeight());
    }

    @Override
    public BufferedImage getRibbon() {
        return ribbon;
    }

    @Override
    public RibbonModel getRibbonModel() {
        return ribbonModel;
    }

    @Override
    public BufferedImage render() throws Exception {
        return preview;
    }

    private BufferedImage processFrame(final Frame frame) {
        try (Java2DFrameConverter converter = new Java2DFrameConverter()) {
            return converter.getBufferedImage(frame);
        }
    }

    private BufferedImage generatePreview(final List<FrameData> frames) {
        // Integer division picks the upper middle for even counts, for example index 2 of 4
        // frames; an empty list makes get throw.
        final Frame midFrame = frames.get(frames.size() / 2).getFrame();
        return processFrame(midFrame);
    }

    private PixelModel getScaledPixelModel(final Frame frame) {
        PixelModel pixelModel = new PixelModel(frame.imageWidth, frame.imageHeight);
        // Fits the frame into a 240 by 240 box; the first frame's scaled size stands for every
        // sprite in the ribbon and in the model.
        pixelModel = pixelModel.scale(240, 240);
        return pixelModel;
    }

    private BufferedImage generateRibbon(final List<FrameData> frames) {
        final PixelModel pixelModel = getScaledPixelModel(frames.get(0).getFrame());
        final int w = pixelModel.getWidth();
        final int h = pixelModel.getHeight();
        // The canvas is the sprite width times the frame count, while x below advances by each
        // scaled image's own width.
        final BufferedImage img = new BufferedImage(w * frames.size(), h, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g2d = img.createGraphics();
        int x = 0;
        for (FrameData frame : frames) {
            BufferedImage frameImage = processFrame(frame.getFrame());
            BufferedImage scaledImage = ThumbModel.scaleImage(frameImage, 240);
            g2d.drawImage(scaledImage, x, 0, null);
            x += scaledImage.getWidth();
        }
        g2d.dispose();
        return img;
    }

    private RibbonModel generateRibbonModel(final List<FrameData> frames) {
        final PixelModel pixelModel = getScaledPixelModel(frames.get(0).getFrame());
        final int w = pixelModel.getWidth();
        final int h = pixelModel.getHeight();
        final RibbonModel ribbonModel = new RibbonModel();
        ribbonModel.setSprites(new ArrayList<>());
        ribbonModel.setSpriteWidth(w);
        ribbonModel.setSpriteHeight(h);
        ribbonModel.setType("video");
        int x = 0;
        for (FrameData frame : frames) {
            int index = frame.getIndex();
            // JavaCV frame timestamps are in microseconds, so dividing by 1000 stores
            // milliseconds.
            long time = frame.getFrame().timestamp / 1000;
            RibbonModel.SpriteModel spriteModel = new RibbonModel.SpriteModel(index, time, x, 0);
            ribbonModel.addSprite(spriteModel);
            // Offsets follow the fixed sprite width, for example 0, 240, 480 when w is 240.
            x += pixelModel.getWidth();
        }
        return ribbonModel;
    }

    private List<FrameData> buildFrameData(FFmpegFrameGrabber grabber) throws FrameGrabber.Exception {
        int totalKeyFrames = 0;
        // The first pass only counts keyframes, and restart rewinds the grabber so that the chosen
        // method can read from the start again.
        while (grabber.grabKeyFrame() != null) {
            totalKeyFrames++;
        }
        grabber.restart();
        // Keyframes are used only when there are at least spriteCount of them; otherwise every
        // decoded image frame is counted and sampled.
        if (totalKeyFrames >= spriteCount) {
            return grabKeyFrames(grabber, totalKeyFrames);
        } else {
            return grabAllFrames(grabber);
        }
    }

    private List<FrameData> grabKeyFrames(FFmpegFrameGrabber grabber, final int totalKeyFrames) throws FrameGrabber.Exception {
        // With 25 keyframes and 10 sprites, the interval is 2.5, so counts 0, 3, 5, 8, 10, 13, 15,
        // 18, 20 and 23 are kept.
        final double frameInterval = (double) totalKeyFrames / spriteCount;
        List<FrameData> frames = new ArrayList<>();
        int count = 0;
        double nextFrame = 0;
        Frame frame;
        while ((frame = grabber.grabKeyFrame()) != null) {
            if (count >= nextFrame) {
                frames.add(new FrameData(count, frame.clone()));
                nextFrame += frameInterval;
            }
            count++;
        }
        return frames;
    }

    private List<FrameData> grabAllFrames(FFmpegFrameGrabber grabber) throws FrameGrabber.Exception {
        int totalFrames = 0;
        while (grabber.grabImage() != null) {
            totalFrames++;
        }
        grabber.restart();
        // Below spriteCount frames, the interval drops under 1 and the else branch keeps every
        // frame.
        final double frameInterval = (double) totalFrames / spriteCount;
        List<FrameData> frames = new ArrayList<>();
        int count = 0;
        double nextFrame = 0;
        Frame frame;
        while ((frame = grabber.grabImage()) != null) {
            if (frameInterval >= 1.0d) {
                if (count >= nextFrame) {
                    frames.add(new FrameData(count, frame.clone()));
                    nextFrame += frameInterval;
                }
            } else {
                frames.add(new FrameData(count, frame.clone()));
            }
            count++;
        }
        return frames;
    }

    /**
     * A tuple storing a frame and a reference index
     */
    static class FrameData {
        int index;
        Frame frame;

        FrameData(int index, Frame frame) {
            this.index = index;
            this.frame = frame;
        }

        public Frame getFrame() {
            return frame;
        }

        public int getIndex() {
            return index;
        }
    }
}
