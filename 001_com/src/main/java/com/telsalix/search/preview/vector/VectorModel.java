package com.telsalix.search.preview.vector;

import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.search.exception.HSModelException;
import com.telsalix.search.perforce.connection.CloseableConnection;

import java.io.File;
import java.io.IOException;
import java.util.List;

public interface VectorModel {

    List<IFileSpec> getTextures(File file) throws IOException, HSModelException;

    void init(CloseableConnection connection, IFileSpec spec, File dir);

    boolean isRenderCapable();

    boolean isTextureCapable();

}
