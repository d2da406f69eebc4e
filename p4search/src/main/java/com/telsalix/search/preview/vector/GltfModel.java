/*
 * Reads a glTF JSON file with Gson and resolves the external files it names, its buffer and image
 * URIs, to file specs through findAssetChild. init runs the parent setup and then stores the
 * result in the inherited textures field, and the model reports both render and texture
 * capability.
 */
package com.telsalix.search.preview.vector;

import com.google.gson.Gson;
import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.search.exception.HSModelException;
import com.telsalix.search.perforce.connection.CloseableConnection;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GltfModel extends DefaultVectorModel implements VectorModel {
    private final static Logger LOGGER = LoggerFactory.getLogger(GltfModel.class);

    @Override
    public void init(CloseableConnection p4, IFileSpec base, File tmpdir, File file) throws IOException, HSModelException {
        super.init(p4, base, tmpdir, file);
        textures = getTextures(file);
    }

    @Override
    public List<IFileSpec> getTextures(File file) throws IOException {
        String json = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        // Gson fills only the fields declared in the nested classes below, matched by JSON key
        // name; other keys are ignored.
        Gltf gltf = new Gson().fromJson(json, Gltf.class);
        Set<IFileSpec> set = new HashSet<>();
        if (gltf.buffers != null) {
            for (Buffers b: gltf.buffers) {
                // Entries with no uri name no external file and are skipped, as are URIs that
                // findAssetChild cannot match.
                if (b.uri == null) {
                    continue;
                }
                IFileSpec fileSpec = findAssetChild(b.uri);
                if (fileSpec == null) {
                    continue;
                }
                LOGGER.info("found GLTF Buffer resource: " + fileSpec);
                printFile(fileSpec, b.uri);
                set.add(fileSpec);
            }
        }
        if (gltf.images != null) {
            for (Images i: gltf.images) {
                if (i.uri == null) {
                    continue;
                }
                IFileSpec fileSpec = findAssetChild(i.uri);
                if (fileSpec == null) {
                    continue;
                }
                LOGGER.info("found GLTF Image resource: " + fileSpec);
                printFile(fileSpec, i.uri);
                set.add(fileSpec);
            }
        }

        // The set keeps a single copy of a spec named by both a buffer and an image; the list
        // order follows the HashSet, not the file.
        return set.stream().toList();
    }

    @Override
    public boolean isRenderCapable() {
        return true;
    }

    @Override
    public boolean isTextureCapable() {
        return true;
    }

    /**
     * Field names must match the glTF keys exactly for Gson to bind them.
     */
    private class Gltf {
        List<Buffers> buffers;
        List<Images> images;
    }

    private class Buffers {
        int byteLength;
        String uri;
    }

    private class Images {
        String uri;
    }
}
