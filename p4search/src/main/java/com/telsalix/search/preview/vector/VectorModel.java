package com.telsalix.search.preview.vector;

import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.search.exception.HSModelException;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.preview.PreviewModel;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Per-format helper for 3D model previews that finds the child files a model needs.
 */
public interface VectorModel extends PreviewModel {

    /**
     * Parses the model file for the child files it refers to, prints them next to it.
     */
    List<IFileSpec> getTextures(File file) throws IOException, HSModelException;

    /**
     * Prepares the model: the connection and base revision to find child files, the working folder and the model file.
     */
    void init(CloseableConnection connection, IFileSpec spec, File tmpdir, File file) throws IOException, HSModelException;

    /**
     * Whether the format can refer to texture or other child files.
     */
    boolean isTextureCapable();

}
