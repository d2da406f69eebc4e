/*
 * Renders a preview image for a video by opening the temporary local copy with FFmpeg, grabbing
 * the next key frame after the grabber starts, and converting it to a Java2D image.
 */
package com.telsalix.search.preview.video;

import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.search.model.ContentType;
import com.telsalix.search.preview.DefaultPreview;

import java.awt.image.BufferedImage;
import java.io.File;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.Java2DFrameConverter;

@SuppressWarnings("checkstyle:DesignForExtension")
public class VideoPreview extends DefaultPreview {

    public VideoPreview(File tmp, IFileSpec fileSpec, ContentType contentType) {
        super(tmp, fileSpec, contentType);
    }

    @Override
    public BufferedImage render() throws Exception {
        try (FFmpegFrameGrabber frameGrabber = FFmpegFrameGrabber.createDefault(getTmp().getPath())) {
            // The grabber must be started before any frame can be grabbed.
            frameGrabber.start();
            // Try-with-resources closes the frame and converter before the grabber.
            try (Frame frame = frameGrabber.grabKeyFrame();
                 Java2DFrameConverter converter = new Java2DFrameConverter()) {
                return converter.getBufferedImage(frame);
            }
        }
    }

}
