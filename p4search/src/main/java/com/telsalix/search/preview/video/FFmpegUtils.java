/*
 * Decodes a media file's audio with FFmpeg into an in-memory AudioInputStream of signed 16-bit
 * little-endian PCM, and checks whether that audio runs longer than a configured limit.
 * sampleAudio opens the grabber, builds the format from the grabber's sample rate and channel
 * count, then passes the started grabber to processFrames, which drains every frame and copies its
 * samples into one byte array. longAudioLength works on such a stream, turning its frame count
 * into seconds and comparing that with the configured limit.
 */
package com.telsalix.search.preview.video;

import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FFmpegUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(FFmpegUtils.class);

    public static AudioInputStream sampleAudio(File file) throws IOException, HSException {
        AudioInputStream stream;
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(file)) {
            grabber.start();

            int channels = grabber.getAudioChannels();
            // Zero or negative channels aborts here; a count of zero would also make the
            // frame-length division below divide by zero.
            if (channels <= 0) {
                throw new HSException("No audio channels in stream.");
            }

            AudioFormat audioFormat = new AudioFormat(grabber.getSampleRate(), 16, channels, true, false);
            byte[] bytes = processFrames(grabber);

            // Closing a ByteArrayInputStream has no effect, so the returned stream can still read
            // the bytes after this block ends.
            try (InputStream inputStream = new ByteArrayInputStream(bytes)) {
                // The frame length is counted in sample frames: two bytes per 16-bit sample,
                // shared across channels, e.g. 8000 bytes in stereo gives 4000 samples and 2000
                // frames.
                int length = (bytes.length / 2) / channels;
                stream = new AudioInputStream(inputStream, audioFormat, length);
            }
        }
        return stream;
    }

    public static boolean longAudioLength(AudioInputStream audio) {
        // Frames divided by frames per second gives seconds, e.g. 441000 frames at 44100 Hz is
        // 10.0 seconds.
        float audioLength = audio.getFrameLength() / audio.getFormat().getSampleRate();
        LOGGER.info("... audioLength: " + audioLength + " seconds");
        float audioOffloadLimit = ServiceConfiguration.getAudioLimit();
        return audioLength > audioOffloadLimit;
    }

    private static byte[] processFrames(FFmpegFrameGrabber grabber) throws FrameGrabber.Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Frame frame;
        while ((frame = grabber.grabFrame()) != null) {
            if (frame.samples != null) {

                // Only the first sample buffer of each frame is copied, read as 16-bit values.
                ShortBuffer channelSamplesShortBuffer = (ShortBuffer) frame.samples[0];
                channelSamplesShortBuffer.rewind();
                // Two output bytes are reserved for each short in the buffer.
                ByteBuffer outBuffer = ByteBuffer.allocate(channelSamplesShortBuffer.limit() * 2);
                for (int i = 0; i < channelSamplesShortBuffer.limit(); i++) {
                    if (channelSamplesShortBuffer.hasRemaining()) {
                        short val = channelSamplesShortBuffer.get(i);
                        // The low byte is written before the high byte, matching the little-endian
                        // format that sampleAudio declares.
                        outBuffer.put((byte) (val & 0xff));
                        outBuffer.put((byte) (val >> 8));
                    }
                }
                baos.writeBytes(outBuffer.array());
                outBuffer.clear();
            }
        }
        return baos.toByteArray();
    }

}
