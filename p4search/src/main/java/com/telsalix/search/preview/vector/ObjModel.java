/*
 * Finds the texture, reflection and material files that a Wavefront OBJ model refers to, for the
 * preview to resolve. Each stripped line starting with one of the listed keywords yields a file
 * name. Names that would leave the model folder are skipped, and those found by findAssetChild go
 * into a map keyed by name. A referenced .mtl file that printFile makes available is cleaned and
 * scanned in turn, so its maps join the same map.
 */
package com.telsalix.search.preview.vector;

import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.search.exception.HSModelException;
import com.telsalix.search.perforce.connection.CloseableConnection;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjModel extends DefaultVectorModel implements VectorModel {

    private static final Logger LOGGER = LoggerFactory.getLogger(ObjModel.class);

    /**
     * Lower-cased once so the prefix test on lower-cased lines is case-insensitive; mtllib is
     * included so material files are followed too.
     */
    private static final String[] MAPS = {
            "map_Ka".toLowerCase(),
            "map_Kd".toLowerCase(),
            "map_Ks".toLowerCase(),
            "map_Ns".toLowerCase(),
            "map_Bump".toLowerCase(),
            "refl".toLowerCase(),
            "mtllib".toLowerCase()
    };

    private Map<String, IFileSpec> textures;

    /**
     * Fills the parent's texture list from the model file right away, so init does the parsing as
     * well.
     */
    @Override
    public void init(CloseableConnection p4, IFileSpec base, File tmpdir, File file) throws IOException, HSModelException {
        super.init(p4, base, tmpdir, file);
        super.textures = getTextures(file);
    }

    @Override
    public List<IFileSpec> getTextures(File file) throws IOException {
        // The map is reset on each call, but the recursion through .mtl files adds to the same map
        // within one call.
        textures = new HashMap<>();
        return new ArrayList<>(getResources(file).values());
    }

    @Override
    public boolean isRenderCapable() {
        return true;
    }

    @Override
    public boolean isTextureCapable() {
        return true;
    }

    private Map<String, IFileSpec> getResources(File file) throws IOException {
        List<String> matchingLines;
        try (Stream<String> s = Files.lines(file.toPath(), StandardCharsets.UTF_8)) {
            matchingLines = s
                    .map(String::strip)
                    .filter(l -> StringUtils.startsWithAny(l.toLowerCase(), MAPS))
                    .toList();
        }

        for (String line : matchingLines) {
            // The name is the text after the first space, with all quotes removed: "map_Kd
            // \"tex/wood.png\"" gives tex/wood.png; a line with no space keeps the whole line.
            String fileName = line.substring(line.indexOf(" ") + 1);
            fileName = fileName.replaceAll("\"", "");
            if (!isRelativeWithinDir(fileName)) {
                LOGGER.warn("skipping OBJ resource outside model folder: " + fileName);
                continue;
            }
            IFileSpec fileSpec = findAssetChild(fileName);
            if (fileSpec == null) {
                continue;
            }
            // The spec is recorded before printing, so it is returned even if printFile gives
            // null.
            textures.put(fileName, fileSpec);
            LOGGER.info("found OBJ resource: " + fileSpec);
            File resource = printFile(fileSpec, fileName);
            if (resource != null) {
                // Only .mtl files are scanned again, since other maps are images.
                if (fileName.toLowerCase().endsWith(".mtl")) {
                    cleanMtlFile(resource);
                    textures.putAll(getResources(resource));
                }
            }
        }
        return textures;
    }

    /**
     * Accepts only relative names that stay inside the folder after normalising: "tex/a.png"
     * passes, while "/tmp/a.png", "../a.png" and "tex/../../a.png" (which normalises to
     * "../a.png") fail, as do names the platform cannot parse.
     */
    private static boolean isRelativeWithinDir(String fileName) {
        try {
            Path path = Paths.get(fileName).normalize();
            return path.getRoot() == null && !path.isAbsolute() && !path.startsWith("..");
        } catch (InvalidPathException e) {
            return false;
        }
    }

    /**
     * Removes the first ".\" in each line and every double quote, writing UTF-8 to a .tmp sibling
     * that then replaces the original; "map_Kd .\tex.png" becomes "map_Kd tex.png".
     */
    private void cleanMtlFile(File file) throws IOException {
        String tmpOutput = file.getAbsolutePath() + ".tmp";
        try (Stream<String> input = Files.lines(file.toPath());
             PrintWriter output = new PrintWriter(tmpOutput, StandardCharsets.UTF_8)) {

            input
                    .map(s -> s.replaceFirst("\\.\\\\", "").replaceAll("\"", ""))
                    .forEachOrdered(output::println);
        }
        FileUtils.deleteQuietly(file);
        FileUtils.moveFile(new File(tmpOutput), file);
    }

}
