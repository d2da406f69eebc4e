/*
 * Fallback model that cannot render: isRenderCapable is false, render returns null, and both
 * texture methods return new empty lists, so callers get neither an image nor textures to resolve.
 */
package com.telsalix.search.preview.digital;

import com.telsalix.p4java.core.file.IFileSpec;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BasicDigitalModel implements DigitalModel {

    @Override
    public boolean isRenderCapable() {
        return false;
    }

    @Override
    public BufferedImage render(File tmp) throws Exception {
        return null;
    }

    // Returns a list of the bound textures associated with this model
    @Override
    public List<IFileSpec> getTextures() {
        return new ArrayList<>();
    }

    @Override
    public List<String> getBaseTextures() {
        return new ArrayList<>();
    }
}
