package com.telsalix.search.model;

/**
 * Stores pixel data information
 */
@SuppressWarnings("unused")
public class PixelModel extends DefaultModel {

    private final int width;
    private final int height;
    private final int total;
    private final boolean pwr2;
    /**
     * Boxed so it stays null for still images until a setter is called.
     */
    private Long totalFrames;
    private Long duration;

    /**
     * Create the model
     *
     * @param width  the width in pixels
     * @param height the height in pixels
     */
    public PixelModel(final int width, final int height) {
        this.width = width;
        this.height = height;
        // The product is an int, for example 1920x1080 gives 2073600. Very large dimensions can
        // overflow int.
        total = width * height;
        // This is a power-of-two test on the pixel count: 64x64 gives 4096, which is true, and
        // 1920x1080 is false. A zero total is excluded because 0 & -1 is also 0.
        pwr2 = total != 0 && (total & (total - 1)) == 0;
    }

    /**
     * Scale this to fit inside width and height.
     *
     * @param width  to fit in
     * @param height to fit in
     * @return Dimension of the new scaled size
     */
    public PixelModel scale(final int width, final int height) {
        // The smaller ratio keeps the aspect ratio and fits both bounds. For example, 1920x1080
        // into 240x240 uses 0.125 and gives 240x135.
        final float widthRatio = (float) width / this.width;
        final float heightRatio = (float) height / this.height;
        final float ratio = Math.min(heightRatio, widthRatio);
        final int widthScaled = Math.round(this.width * ratio);
        final int heightScaled = Math.round(this.height * ratio);
        return new PixelModel(widthScaled, heightScaled);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isPwr2() {
        return pwr2;
    }

    public int getTotal() {
        return total;
    }

    /**
     * Set total frames for vid or image sequence.
     *
     * @param totalFrames vid or img seq.
     */
    public void setTotalFrames(final long totalFrames) {
        this.totalFrames = totalFrames;
    }

    /**
     * Get total frames for vid or images seq, is null for pure image.
     *
     * @return null or frame count.
     */
    public Long getTotalFrames() {
        return this.totalFrames;
    }

    /**
     * Set duration in seconds for vid or img seq.
     *
     * @param duration in seconds.
     */
    public void setDuration(final long duration) {
        this.duration = duration;
    }

    /**
     * Get duration in seconds for vid, is null for image seq or image.
     *
     * @return null or duration in seconds.
     */
    public Long getDuration() {
        return this.duration;
    }
}
