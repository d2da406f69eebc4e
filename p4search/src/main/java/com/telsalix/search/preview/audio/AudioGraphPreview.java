/*
 * Builds a waveform bar graph image from an audio file already written to the temporary file. The
 * constructor decodes the file into one channel-averaged value per frame (via Java Sound, or
 * FFmpeg when Java Sound rejects the format), groups those values into width / boxWidth bars of
 * mean absolute amplitude, and scales them to half the image height. render() then draws each bar
 * as two rounded rectangles mirrored about the centre line. Because bars are computed during
 * construction, setters called afterwards change only drawing geometry and colours, not the bar
 * count or bar heights.
 */
package com.telsalix.search.preview.audio;

import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.model.ContentType;
import com.telsalix.search.model.PixelModel;
import com.telsalix.search.preview.DefaultPreview;
import com.telsalix.search.preview.PreviewTypes;
import com.telsalix.search.preview.video.FFmpegUtils;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public class AudioGraphPreview extends DefaultPreview {

  /**
   * Output image height in pixels; normalise() uses it, minus peakMargin, to set the tallest bar's
   * extent.
   */
  private int height = 244;
  private int width = 1440;

  /**
   * Horizontal pixels per bar including the pad gap; width / boxWidth gives the bar count, 1440 /
   * 10 = 144 by default.
   */
  private int boxWidth = 10;
  private int border = 1;

  private int pad = 5;

  private int leftMargin = 0;
  private int rightMargin = 0;
  private int peakMargin = pad;

  private Color bg1 = new Color(0xFFFFFF);
  private Color bg2 = new Color(0xFFFFFF);

  private Color bars = new Color(0x8952FF);
  private Color outer = new Color(0x8952FF);

  /**
   * Number of averaged frames decoded, or width when the long-audio shortcut is taken.
   */
  private int frameLength;
  private float[] subsets;


  public AudioGraphPreview(File tmp, IFileSpec fileSpec, ContentType contentType)
      throws IOException, HSException {
    super(tmp, fileSpec, contentType);

    float[] samples;

    // Java Sound is tried first; only an UnsupportedAudioFileException switches to FFmpeg
    // decoding, other IOExceptions reach the caller.
    try (AudioInputStream stream = AudioSystem.getAudioInputStream(getTmp())) {
      samples = processAudio(stream);
    } catch (UnsupportedAudioFileException e) {
      // fall back to decoding through FFmpeg
      try (AudioInputStream stream = FFmpegUtils.sampleAudio(getTmp())) {
        samples = processAudio(stream);
      }
    }

    // Order matters: normalise() rescales the array that subsets() builds.
    subsets(samples);
    normalise();
  }

  public PixelModel getPixelData() {
    return null;
  }

  public BufferedImage render() {
    return drawGraph();
  }

  public int getHeight() {
    return height;
  }

  public void setHeight(int height) {
    this.height = height;
  }

  public int getWidth() {
    return width;
  }

  public void setWidth(int width) {
    this.width = width;
  }

  public int getBoxWidth() {
    return boxWidth;
  }

  public void setBoxWidth(int boxWidth) {
    this.boxWidth = boxWidth;
  }

  public int getBorder() {
    return border;
  }

  public void setBorder(int border) {
    this.border = border;
  }

  public int getPad() {
    return pad;
  }

  public void setPad(int pad) {
    this.pad = pad;
  }

  public int getLeftMargin() {
    return leftMargin;
  }

  public void setLeftMargin(int leftMargin) {
    this.leftMargin = leftMargin;
  }

  public int getRightMargin() {
    return rightMargin;
  }

  public void setRightMargin(int rightMargin) {
    this.rightMargin = rightMargin;
  }

  public int getPeakMargin() {
    return peakMargin;
  }

  public void setPeakMargin(int peakMargin) {
    this.peakMargin = peakMargin;
  }

  public Color getBg1() {
    return bg1;
  }

  public void setBg1(Color bg1) {
    this.bg1 = bg1;
  }

  public Color getBg2() {
    return bg2;
  }

  public void setBg2(Color bg2) {
    this.bg2 = bg2;
  }

  public Color getBars() {
    return bars;
  }

  public void setBars(Color bars) {
    this.bars = bars;
  }

  public Color getOuter() {
    return outer;
  }

  public void setOuter(Color outer) {
    this.outer = outer;
  }

  public int getFrameLength() {
    return frameLength;
  }

  public float[] getSubsets() {
    return subsets;
  }

  private float[] processAudio(AudioInputStream audio) throws IOException {

    // For audio FFmpegUtils deems long, decoding is skipped and width samples of 1.0 are returned;
    // after subsets() and normalise() every bar has the same height, (244 - 5) / 2 = 119.5 with
    // defaults, giving a flat band.
    if(FFmpegUtils.longAudioLength(audio)) {
      frameLength = width;
      float[] fake = new float[frameLength];
      Arrays.fill(fake, 1.0f);
      return fake;
    }

    AudioFormat fmt = audio.getFormat();
    // Any encoding other than signed PCM is first converted to 16-bit signed PCM so sampleAudio
    // only sees signed integers.
    if (fmt.getEncoding() != AudioFormat.Encoding.PCM_SIGNED) {
      return processUnsignedAudio(audio);
    } else {
      return sampleAudio(fmt, audio);
    }
  }

  private float[] processUnsignedAudio(AudioInputStream in) throws IOException {
    AudioFormat fmt = in.getFormat();
    // The target keeps rate, channel count and byte order but fixes 16-bit samples, so a frame is
    // 2 bytes per channel (4 for stereo) and the frame rate equals the sample rate.
    AudioFormat signedFmt =
        new AudioFormat(
            AudioFormat.Encoding.PCM_SIGNED,
            fmt.getSampleRate(),
            16,
            fmt.getChannels(),
            16 * fmt.getChannels() / 8,
            fmt.getSampleRate(),
            fmt.isBigEndian());

    try (AudioInputStream stream = AudioSystem.getAudioInputStream(signedFmt, in)) {
      return sampleAudio(signedFmt, stream);
    }
  }

  private float[] sampleAudio(AudioFormat fmt, AudioInputStream stream) throws IOException {
    boolean big = fmt.isBigEndian();
    int chans = fmt.getChannels();
    int bits = fmt.getSampleSizeInBits();
    // Bytes per sample, rounding partial bytes up: 16 bits gives 2, 24 gives 3, 12 gives 2.
    int bytes = (bits + 7) >> 3;

    // The buffer holds 1024 frames; the samples array also starts at 1024 entries and doubles when
    // full.
    int bufferLength = chans * bytes * 1024;

    float[] samples = new float[1024];
    byte[] buf = new byte[bufferLength];

    int i = 0;
    int bRead;

    // Each inner pass consumes one frame: every channel contributes one value and their mean
    // becomes one entry of samples.
    while ((bRead = stream.read(buf)) > -1) {
      int b = 0;
      while (b < bRead) {
        double sum = 0;
        for (int c = 0; c < chans; c++) {
          if (bytes == 1) {
            // 8-bit samples are shifted left by 8 to sit in the same range as 16-bit values.
            sum += buf[b++] << 8;
          } else {
            int sample = 0;
            if (big) {
              // Only the two most significant bytes are kept: big-endian reads them first and
              // skips the rest, little-endian skips the low bytes first; for 24-bit little-endian,
              // byte 0 is skipped and bytes 1 and 2 form the value.
              sample |= (buf[b++] & 0xFF) << 8;
              sample |= buf[b++] & 0xFF;
              b += bytes - 2;
            } else {
              b += bytes - 2;
              sample |= buf[b++] & 0xFF;
              sample |= (buf[b++] & 0xFF) << 8;
            }

            // sign-extend the 16-bit value
            int sign = (1 << 15);
            // Bits 16 to 31 set; OR-ing them into a value with bit 15 set extends the sign, so
            // 0x8000 becomes -32768 and 0xFFFF becomes -1.
            int mask = -1 << 16;
            if ((sample & sign) == sign) {
              sample |= mask;
            }

            sum += sample;
          }
        }
        if (i == samples.length) {
          samples = Arrays.copyOf(samples, samples.length * 2);
        }
        samples[i++] = (float) (sum / chans);
      }
    }
    // Trims the grown array to exactly i frames.
    frameLength = i;
    return Arrays.copyOf(samples, i);
  }

  private BufferedImage drawGraph() {

    // With defaults lm = 0 - 5 = -5 and remainder = 1440 - 144 * 10 = 0 so rm = 0, making the
    // image 1435 wide; bars drawn at x + pad + lm then start at x, the first at 0.
    int lm = leftMargin - pad;
    int remainder = width - subsets.length * boxWidth;
    int rm = (rightMargin - remainder);

    PreviewTypes format = ServiceConfiguration.getPreviewFormat();

    // The configured preview format picks the pixel type, ARGB for webp and RGB for jpg.
    BufferedImage img = new BufferedImage(width + lm + rm, height, format.getMode());
    Graphics2D g2d = img.createGraphics();

    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

    // don't paint BG if alpha
    if (!format.isAlpha()) {
      // background
      GradientPaint gd = new GradientPaint(0, 0, bg1, width + lm + rm, height, bg2);
      // Opaque formats get a diagonal gradient from bg1 to bg2; for alpha formats the unpainted
      // area stays transparent.
      g2d.setPaint(gd);
      g2d.fill(new Rectangle2D.Double(0, 0, width + lm + rm, height));
    }

    g2d.setColor(bars);

    // Corner arc sizes for the outer and inset rectangles: 10 - 5 = 5 and 10 - 2 - 5 = 3 with
    // defaults.
    int bRndOut = boxWidth - pad;
    int bRndIn = boxWidth - border * 2 - pad;

    for (int i = 0; i < subsets.length; i++) {
      int sample = (int) subsets[i];

      // Bars are mirrored about the vertical centre: a value of 50 with height 244 spans y 72 to
      // 172.
      int posY = (height / 2) - sample;
      int negY = (height / 2) + sample;
      int x = i * boxWidth;

      // A 1-pixel box width draws a plain vertical line in the bar colour at x, without pad or
      // margin offsets.
      if (boxWidth == 1) {
        g2d.drawLine(x, posY, x, negY);
      } else {
        // rounded bar effect if > 1px

        g2d.setColor(outer);
        // The outer rectangle, boxWidth - pad wide, is filled in the outer colour, then the bar
        // colour is painted over it inset by border on every side, leaving a border-pixel outline.
        g2d.fillRoundRect(x + pad + lm, posY, boxWidth - pad, negY - posY, bRndOut, bRndOut);

        g2d.setColor(bars);
        g2d.fillRoundRect(
            x + border + pad + lm,
            posY + border,
            boxWidth - border * 2 - pad,
            negY - posY - (border * 2),
            bRndIn,
            bRndIn);
      }
    }

    g2d.dispose();

    g2d.drawImage(img, 1, 1, img.getWidth(), img.getHeight(), null);

    return img;
  }

  private void subsets(float[] samples) {
    // Samples are split into equal runs of samples.length / numSubsets; 100000 samples into 144
    // bars gives 694 each, and the last 64 samples are never read.
    int numSubsets = width / boxWidth;
    int subsetLength = samples.length / numSubsets;
    subsets = new float[numSubsets];
    int s = 0;
    for (int i = 0; i < subsets.length; i++) {
      double sum = 0;
      for (int k = 0; k < subsetLength; k++) {
        sum += Math.abs(samples[s++]);
      }
      // Each bar is the mean absolute amplitude of its run.
      subsets[i] = (float) (sum / subsetLength);
    }
  }

  private void normalise() {
    float normal = 0f;

    for (float sample : subsets) {
      if (sample > normal) {
        normal = sample;
      }
    }

    // Scale factor mapping the largest bar to 32768; a peak of 8000 gives 4.096.
    normal = 32768 / normal;
    // Each bar goes to full scale, back into 0..1, then times half the usable height; with peak
    // 8000 and defaults, a bar of 4000 becomes 0.5 * 119.5 = 59.75 pixels each side of centre.
    for (int i = 0; i < subsets.length; i++) {
      // maximum amplitude
      subsets[i] *= normal;
      // signed short range (-1, 1)
      subsets[i] /= 32768f;
      // height range
      subsets[i] *= (height - peakMargin) / 2f;
    }
  }
}
