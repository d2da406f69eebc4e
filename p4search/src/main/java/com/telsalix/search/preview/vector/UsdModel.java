/*
 * Allows USD models to be rendered, but reports no texture support and no child files, so F3D gets
 * the single model file.
 */
package com.telsalix.search.preview.vector;

import com.telsalix.p4java.core.file.IFileSpec;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UsdModel extends DefaultVectorModel implements VectorModel {

    /**
     * Always returns a new empty list; the file is not read.
     */
    @Override
    public List<IFileSpec> getTextures(File file) throws IOException {
        return new ArrayList<>();
    }

    @Override
    public boolean isRenderCapable() {
        return true;
    }

    @Override
    public boolean isTextureCapable() {
        return false;
    }
}
