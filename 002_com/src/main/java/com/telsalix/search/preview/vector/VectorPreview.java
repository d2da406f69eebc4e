/*
 * Renders a PNG preview of a 3D model file by running the F3D command-line viewer and reading its
 * output back as an image. The constructor plans a private working folder beside the given
 * temporary file and finds the F3D binary at once. render() copies the model into that folder, has
 * the VectorModel chosen from the content type collect the model's child files, then either hands
 * off to queue() or builds and runs the F3D command. The working folder is deleted after either
 * path, and the size and camera setters only affect later render() calls.
 */
package com.telsalix.search.preview.vector;

import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.search.Main;
import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSModelException;
import com.telsalix.search.model.ContentType;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.ConnectionSession;
import com.telsalix.search.preview.DefaultPreview;
import com.telsalix.search.preview.PreviewTypes;
import com.telsalix.search.types.VectorTypes;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.io.FileDeleteStrategy;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("checkstyle:DesignForExtension")
public class VectorPreview extends DefaultPreview {

    private static final Logger LOGGER = LoggerFactory.getLogger(VectorPreview.class);

    /**
     * Output image height in pixels; with width it forms the F3D argument, so the defaults give
     * --resolution=1440,810.
     */
    private int height = 810;

    private int width = 1440;

    /**
     * Camera angles passed to F3D as --camera-azimuth-angle and --camera-elevation-angle.
     */
    private int azimuth = 20;

    private int elevation = 10;

    /**
     * Per-render working folder, deleted as a whole by cleanup(); it holds the copied model, any
     * child files the model prints, and the PNG.
     */
    private final File tmpDir;

    private final File input;

    private final File output;

    private final String f3d;

    private final VectorTypes type;

    /**
     * Example: for a file spec named "my model.obj" the whitespace is removed, giving input
     * "tmpP4S-mymodel.obj-<uuid>/mymodel.obj" and output "mymodel.obj-preview.png" in the same
     * folder; the random UUID keeps concurrent previews of the same name apart.
     */
    public VectorPreview(File tmp, IFileSpec fileSpec, ContentType contentType) throws Exception {
        super(tmp, fileSpec, contentType);
        File parent = tmp.getParentFile();
        String uuid = UUID.randomUUID().toString();
        String name = getFileName(fileSpec);
        name = StringUtils.deleteWhitespace(name);
        this.tmpDir = new File(parent, "tmpP4S-" + name + "-" + uuid);
        this.input = new File(tmpDir, name);
        this.output = new File(tmpDir, name + "-preview.png");
        // Resolved eagerly, so construction fails with "F3d not found!" when no binary exists in
        // either searched folder.
        this.f3d = f3d();

        // The parsed type decides which VectorModel finds child files and answers
        // isRenderCapable().
        this.type = VectorTypes.parse(contentType);
    }

    @Override
    public boolean isRenderCapable() {
        VectorModel model = type.getModel();
        return model.isRenderCapable();
    }

    /**
     * Returns an empty list for a null spec and for any I/O, connection or parse failure, which
     * are only logged, so rendering still goes ahead without child files; the connection is closed
     * by try-with-resources.
     */
    private List<IFileSpec> fetchChildren(VectorTypes type, IFileSpec fileSpec) {
        if (fileSpec == null) {
            return new ArrayList<>();
        }
        try (CloseableConnection p4 = ConnectionSession.getIndexConnection()) {
            VectorModel model = type.getModel();
            model.init(p4, fileSpec, tmpDir);
            // Parses the local copy made by render(), not the depot file.
            return model.getTextures(input);
        } catch (IOException e) {
            LOGGER.warn("Unable to process file: " + e.getLocalizedMessage());
        } catch (P4JavaException e) {
            LOGGER.warn("Unable to get connection: " + e.getLocalizedMessage());
        } catch (HSModelException e) {
            LOGGER.warn("Unable to parse file: " + e.getLocalizedMessage());
        }
        return new ArrayList<>();
    }

    @Override
    public BufferedImage render() throws Exception {
        // The copy must come first because fetchChildren parses the input file in the working
        // folder.
        FileUtils.copyFile(getTmp(), input);
        List<IFileSpec> textures = fetchChildren(type, getFile());
        // When queue() returns true no image is produced: the working folder is removed and
        // callers get null.
        if (queue(textures)) {
            LOGGER.info("Thumbnail rendering queued for: " + getFile());
            cleanup();
            return null;
        }

        List<String> args = new ArrayList<>();
        args.add("--anti-aliasing");

        args.add("--camera-azimuth-angle=" + azimuth);
        args.add("--camera-elevation-angle=" + elevation);
        args.add("--resolution=" + width + "," + height);

        PreviewTypes format = ServiceConfiguration.getPreviewFormat();
        // Alpha formats ask F3D to leave the background transparent.
        if (format.isAlpha()) {
            args.add("--no-background");
        }

        args.add("--output=" + output.getAbsolutePath());
        // The input path is quoted so it is kept as one argument if it contains spaces.
        args.add('"' + input.getAbsolutePath() + '"');

        CommandLine cmdLine = getCommand();
        for (String arg : args) {
            cmdLine.addArgument(arg);
        }

        // A copy of the current environment is passed so this JVM's own environment is left
        // unchanged; LD_LIBRARY_PATH points at the folder holding the F3D binary so its bundled
        // libraries can load.
        Map<String, String> env = new HashMap<>(System.getenv());
        LOGGER.debug("F3D path: " + f3d);
        Path libPath = Paths.get(f3d).getParent();
        LOGGER.debug("F3D lib: " + libPath);
        env.put("LD_LIBRARY_PATH", libPath.toString());
        // Only variable names are logged; values may hold credentials
        for (Map.Entry<String,String> e: env.entrySet()) {
            LOGGER.debug(e.getKey());
        }

        LOGGER.info("F3d command: " + cmdLine);
        try {
            DefaultExecutor executor = new DefaultExecutor();
            // Runs F3D from its own folder, matching the library path set above.
            executor.setWorkingDirectory(libPath.toFile());
            int code = executor.execute(cmdLine, env);
            // DefaultExecutor throws on a non-zero exit by default, so this check is a second
            // guard that reports the code.
            if (code != 0) {
                throw new HSException("F3D command failed with code: " + code);
            }
            return ImageIO.read(output);
        } finally {
            // ImageIO.read finishes before this runs, so the image is already in memory when the
            // folder holding the PNG is deleted; cleanup also runs when F3D fails.
            cleanup();
        }

    }

    private void cleanup() throws IOException {
        FileDeleteStrategy.FORCE.delete(tmpDir);
    }

    /**
     * Looks for F3D first next to the jar or class folder that Main was loaded from, then under
     * the process working directory, and throws if neither exists.
     */
    private String f3d() throws Exception {
        CodeSource codeSource = Main.class.getProtectionDomain().getCodeSource();
        File jarFile = new File(codeSource.getLocation().toURI().getPath());
        String programFolder = jarFile.getParentFile().getPath();
        String f3dPath = getF3dPath(programFolder);
        if (isF3dExist(f3dPath)) {
            return f3dPath;
        } else {
            programFolder = System.getProperty("user.dir");
            f3dPath = getF3dPath(programFolder);
            if (isF3dExist(f3dPath)) {
                return f3dPath;
            }
        }
        throw new Exception("F3d not found!");
    }

    private boolean isF3dExist(String fullPath) {
        File file = new File (fullPath);
        if (file.exists()) {
            return true;
        }
        return false;
    }

    /**
     * Builds the expected binary path for the OS family; on Linux with program folder /opt/app
     * this gives /opt/app/f3d/f3d-2.4.0-linux/f3d, and it returns an empty string when no family
     * matches.
     */
    private String getF3dPath(final String programFolder) {
        String f3dPath = "";
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("win")) {
            f3dPath = programFolder
                    + File.separator
                    + "f3d" + File.separator
                    + "f3d-2.4.0-win64"
                    + File.separator + "f3d.exe";
        }
        if (os.contains("mac")) {
            f3dPath = programFolder
                    + File.separator
                    + "f3d" + File.separator
                    + "f3d-2.4.0-mac"
                    + File.separator + "Libraries"
                    + File.separator + "f3d";
        }
        if (os.contains("nix") || os.contains("nux")) {
            f3dPath = programFolder
                    + File.separator
                    + "f3d" + File.separator
                    + "f3d-2.4.0-linux"
                    + File.separator + "f3d";
        }
        return f3dPath;
    }

    /**
     * On Linux F3D is wrapped in xvfb-run so it gets a virtual X display, and -a makes xvfb-run
     * choose a free display number; other systems run the binary directly, and unknown ones throw.
     */
    private CommandLine getCommand() throws Exception {
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("win")) {
            return new CommandLine(f3d);
        }

        if (os.contains("mac")) {
            return new CommandLine(f3d);
        }

        if (os.contains("nix") || os.contains("nux")) {
            CommandLine cmd = new CommandLine("xvfb-run");
            cmd.addArgument("-a");
            cmd.addArgument(f3d);
            return cmd;
        }

        throw new Exception("OS not supported: " + os);
    }

    public File getTmpDir() {
        return tmpDir;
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

    public int getAzimuth() {
        return azimuth;
    }

    public void setAzimuth(int azimuth) {
        this.azimuth = azimuth;
    }

    public int getElevation() {
        return elevation;
    }

    public void setElevation(int elevation) {
        this.elevation = elevation;
    }

}
