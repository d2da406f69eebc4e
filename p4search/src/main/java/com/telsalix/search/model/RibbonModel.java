package com.telsalix.search.model;

import java.util.List;

/**
 * Describes a ribbon image: a strip of equally sized sprites (e.g. video frames) side by side.
 * Stored as the {@code dam_ribbon_json} attribute.
 */
@SuppressWarnings("unused")
public class RibbonModel extends DefaultModel {

    private String title;
    private String type;
    /**
     * All sprites share this size. A sprite's x and y give its top-left corner, e.g. the third of
     * a row of 64-pixel-wide sprites sits at x = 128.
     */
    private int spriteWidth;
    private int spriteHeight;
    private List<SpriteModel> sprites;

    public void setTitle(final String title) {
        this.title = title;
    }

    public void setType(final String type) {
        this.type = type;
    }

    public void setSpriteWidth(final int spriteWidth) {
        this.spriteWidth = spriteWidth;
    }

    public void setSpriteHeight(final int spriteHeight) {
        this.spriteHeight = spriteHeight;
    }

    public void setSprites(final List<SpriteModel> sprites) {
        this.sprites = sprites;
    }

    /**
     * setSprites must be called first, because sprites is null until then and add would throw
     * NullPointerException.
     */
    public void addSprite(final SpriteModel sprite) {
        sprites.add(sprite);
    }

    /**
     * A sprite of the ribbon: frame index, its time (ms) and its top-left position in the ribbon image.
     */
    public static class SpriteModel {
        private final int index;
        private final long time;
        private final int x;
        private final int y;

        public SpriteModel(final int index, final long time, final int x, final int y) {
            this.index = index;
            this.time = time;
            this.x = x;
            this.y = y;
        }
    }
}
