package com.telsalix.search.preview.audio;

import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.model.ContentType;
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

/**
 * Audio sample thumbnail preview.
 */
public class AudioGraphPreview extends DefaultPreview {

  private int height = 244;
  private int width = 1440;
  private int boxWidth = 10; // Box size in Pixels
  private int border = 1; // Border between boxes
  private int pad = 5; // Border of the Picture in Pixels
  private int leftMargin = 0; // Specifies the Margin left
  private int rightMargin = 0; // Specifies the Margin right
  private int peakMargin = pad; // Specifies the Margin of the Peaks
  private Color bg1 = new Color(0xffffff); // First background color
  private Color bg2 = new Color(0xffffff); // Second background colour
  private Color bars = new Color(0x00c6ff); // Colour of the wave
  private Color outer = new Color(0x00c6ff); // Color of the outer bar
  private int frameLength;
  private float[] subsets;

  /**
   * Create audio preview from the AudioInputStream.
   *
   * @param tmp local file
   * @param fileSpec Perforce file
   * @param contentType Perforce content type
   * @throws IOException
   * @throws HSException
   */
  public AudioGraphPreview(File tmp, IFileSpec fileSpec, ContentType contentType) throws IOException, HSException {
    super(tmp, fileSpec, contentType);
    float[] samples;

    try (AudioInputStream stream = AudioSystem.getAudioInputStream(getTmp())) {
      samples = processAudio(stream);
    } catch (UnsupportedAudioFileException e) {
      try (AudioInputStream ffmpegStream = FFmpegUtils.sampleAudio(getTmp())) {
        samples = processAudio(ffmpegStream);
      }
    }

    subsets(samples);
    normalise();
  }

  @Override
  public BufferedImage render() {
    return drawGraph();
  }

  /**
   * Default height is 244.
   *
   * @return height
   */
  public int getHeight() {
    return height;
  }

  /**
   * Set thumbnail height.
   *
   * @param height
   */
  public void setHeight(int height) {
    this.height = height;
  }

  /**
   * Default width is 1440.
   *
   * @return width
   */
  public int getWidth() {
    return width;
  }

  /**
   * Set thumbnail width.
   * @param width
   */
  public void setWidth(int width) {
    this.width = width;
  }

  /**
   * Default box width is 10.
   *
   * @return box width
   */
  public int getBoxWidth() {
    return boxWidth;
  }

  /**
   * Set the box width to the sample wave.
   *
   * @param boxWidth
   */
  public void setBoxWidth(int boxWidth) {
    this.boxWidth = boxWidth;
  }

  /**
   * Default border is 1.
   *
   * @return border
   */
  public int getBorder() {
    return border;
  }

  /**
   * Set the border to the sample wave.
   *
   * @param border width in pixels
   */
  public void setBorder(int border) {
    this.border = border;
  }

  /**
   * Default padding is 5.
   *
   * @return pad
   */
  public int getPad() {
    return pad;
  }

  /**
   * Set the padding.
   *
   * @param pad
   */
  public void setPad(int pad) {
    this.pad = pad;
  }

  public int getLeftMargin() {
    return leftMargin;
  }

  /**
   * Set the left margin.
   *
   * @param leftMargin
   */
  public void setLeftMargin(int leftMargin) {
    this.leftMargin = leftMargin;
  }

  public int getRightMargin() {
    return rightMargin;
  }

  /**
   * Set the right margin.
   *
   * @param rightMargin
   */
  public void setRightMargin(int rightMargin) {
    this.rightMargin = rightMargin;
  }

  public int getPeakMargin() {
    return peakMargin;
  }

  /**
   * Set the peak margin.
   *
   * @param peakMargin
   */
  public void setPeakMargin(int peakMargin) {
    this.peakMargin = peakMargin;
  }

  /**
   * Default background gradient color is 0xffffff (white).
   *
   * @return first background color
   */
  public Color getBg1() {
    return bg1;
  }

  /**
   * Set the background first gradient color.
   *
   * @param bg1
   */
  public void setBg1(Color bg1) {
    this.bg1 = bg1;
  }

  /**
   * Default background gradient color is 0xffffff (white).
   *
   * @return second background color
   */
  public Color getBg2() {
    return bg2;
  }

  /**
   * Set the background second gradient color.
   *
   * @param bg2
   */
  public void setBg2(Color bg2) {
    this.bg2 = bg2;
  }

  /**
   * @return Color
   */
  public Color getBars() {
    return bars;
  }

  /**
   * Set bar color.
   *
   * @param bars color
   */
  public void setBars(Color bars) {
    this.bars = bars;
  }

  /**
   * @return Color
   */
  public Color getOuter() {
    return outer;
  }

  /**
   * Set the outer color.
   *
   * @param outer color
   */
  public void setOuter(Color outer) {
    this.outer = outer;
  }

  /**
   * @return frame length
   */
  public int getFrameLength() {
    return frameLength;
  }

  public float[] getSubsets() {
    return subsets;
  }

  private float[] processAudio(AudioInputStream audio) throws IOException {
    if (FFmpegUtils.longAudioLength(audio)) {
      this.frameLength = width;
      float[] fake = new float[frameLength];
      Arrays.fill(fake, 1.0F);
      return fake;
    }
    AudioFormat fmt = audio.getFormat();
    if (fmt.getEncoding() != AudioFormat.Encoding.PCM_SIGNED) {
      return processUnsignedAudio(audio);
    }
    return sampleAudio(fmt, audio);
  }

  private float[] processUnsignedAudio(AudioInputStream in) throws IOException {
    AudioFormat fmt = in.getFormat();
    AudioFormat signedFmt = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, fmt.getSampleRate(), 16,
            fmt.getChannels(), 16 * fmt.getChannels() / 8, fmt.getSampleRate(), fmt.isBigEndian());
    try (AudioInputStream stream = AudioSystem.getAudioInputStream(signedFmt, in)) {
      return sampleAudio(signedFmt, stream);
    }
  }

  private float[] sampleAudio(AudioFormat fmt, AudioInputStream stream) throws IOException {
    boolean big = fmt.isBigEndian();
    int chans = fmt.getChannels();
    int bits = fmt.getSampleSizeInBits();
    int bytes = (bits + 7) >> 3;
    this.frameLength = (int) stream.getFrameLength();
    int bufferLength = chans * bytes * 1024;
    float[] samples = new float[frameLength];
    byte[] buf = new byte[bufferLength];
    int bRead;
    int i = 0;

    while ((bRead = stream.read(buf)) > -1) {
      for (int b = 0; b < bRead; ) {
        double sum = 0;

        for (int c = 0; c < chans; c++) {
          if (bytes == 1) {
            sum += buf[b++] << 8;
          } else {
            int sample = 0;

            if (big) {
              sample |= (buf[b++] & 0xFF) << 8;
              sample |= buf[b++] & 0xFF;
              b += bytes - 2;
            } else {
              b += bytes - 2;
              sample |= buf[b++] & 0xFF;
              sample |= (buf[b++] & 0xFF) << 8;
            }

            int sign = 1 << 15;
            int mask = -1 << 16;
            if ((sample & sign) == sign) {
              sample |= mask;
            }

            sum += sample;
          }
        }

        samples[i++] = (float) (sum / chans);
      }
    }

    return samples;
  }

  private BufferedImage drawGraph() {
    int lm = leftMargin - pad;
    int remainder = width - subsets.length * boxWidth;
    int rm = rightMargin - remainder;
    PreviewTypes format = ServiceConfiguration.getPreviewFormat();

    BufferedImage img = new BufferedImage(width + lm + rm, height, format.getMode());
    Graphics2D g2d = img.createGraphics();

    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

    if (!format.isAlpha()) {
      GradientPaint gradient = new GradientPaint(0f, 0f, bg1, width + lm + rm, height, bg2);
      g2d.setPaint(gradient);
      g2d.fill(new Rectangle2D.Double(0, 0, width + lm + rm, height));
    }

    g2d.setColor(bars);
    int bRndOut = (boxWidth - pad);
    int bRndIn = (boxWidth - border * 2 - pad);

    for (int i = 0; i < subsets.length; i++) {
      int sample = (int) subsets[i];
      int posY = (height / 2) - sample;
      int negY = (height / 2) + sample;
      int x = i * boxWidth;

      if (boxWidth == 1) {
        g2d.drawLine(x, posY, x, negY);
      } else {
        g2d.setColor(outer);
        g2d.fillRoundRect(x + pad + lm, posY, (boxWidth - pad), (negY - posY), bRndOut, bRndOut);
        g2d.setColor(bars);
        g2d.fillRoundRect(x + border + pad + lm, posY + border, (boxWidth - border * 2 - pad),
                (negY - posY - border * 2), bRndIn, bRndIn);
      }
    }

    g2d.dispose();
    g2d.drawImage(img, 1, 1, img.getWidth(), img.getHeight(), null);
    return img;
  }

  private void subsets(float[] samples) {
    int numSubsets = width / boxWidth;
    int subsetLength = samples.length / numSubsets;
    this.subsets = new float[numSubsets];
    int s = 0;

    for (int i = 0; i < subsets.length; i++) {
      double sum = 0;

      for (int k = 0; k < subsetLength; k++) {
        sum += Math.abs(samples[s++]);
      }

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

    normal = 32768f / normal;

    for (int i = 0; i < subsets.length; i++) {
      subsets[i] *= normal;
      subsets[i] = (subsets[i] / 32768f) * ((height - peakMargin) / 2f);
    }
  }
}
