/*
 * Converts an image file that Java cannot decode natively by running an external converter, then
 * keeps the decoded result. The constructor does all the work up front: it builds a scratch
 * directory next to the temp file, copies the file in, runs the tool and reads the PNG it writes.
 * The directory is deleted as soon as the tool finishes. After that, getPixelData and render only
 * return the cached image and its size. The tool path comes from TesseractStatus, and on Linux the
 * call is wrapped in xvfb-run.
 */
package com.telsalix.search.preview.image;

import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.search.configuration.TesseractStatus;
import com.telsalix.search.model.ContentType;
import com.telsalix.search.model.PixelModel;
import com.telsalix.search.preview.DefaultPreview;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.io.FileDeleteStrategy;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeicPreview extends DefaultPreview {
	private static final Logger LOGGER = LoggerFactory.getLogger(HeicPreview.class);

	private final BufferedImage image;
	private final int width;
	private final int height;
	private final File tmpDir;
	private final File input;
	private final File output;
	private final String app;

	public HeicPreview(File tmp, IFileSpec fileSpec, ContentType contentType) throws Exception {
		super(tmp, fileSpec, contentType);

		File parent = tmp.getParentFile();
		// With no fileSpec the suffix is the fixed text "UUID", so repeated runs reuse one path;
		// otherwise each instance gets its own random directory.
		String uuid = fileSpec == null ? "UUID" : UUID.randomUUID().toString();	// default for unit test
		String name = fileSpec == null ? tmp.getName() : getFileName(fileSpec);	// default for unit test
		// Example: tmp /t/abc with name photo.heic gives /t/tmpP4S-photo.heic-<uuid>/photo.heic as
		// input and photo.heic-preview.png beside it as output.
		tmpDir = new File(parent, "tmpP4S-"+name+"-"+uuid);	// target
		input = new File(tmpDir, name);						// copy
		output = new File(tmpDir, name+"-preview.png");
		// The tool is looked up before the copy, so a missing tool fails before any files are
		// written.
		app = getApp();
		// FileUtils.copyFile creates tmpDir as needed, so no explicit mkdirs is required.
		FileUtils.copyFile(tmp, input);						// copy into

		// process deletes tmpDir before returning, so the image must already be fully decoded into
		// memory here.
		image = process();

		width = image.getWidth();
		height = image.getHeight();
	}

	@Override
	public PixelModel getPixelData() {
		return new PixelModel(width, height);
	}

	@Override
	public BufferedImage render() throws Exception {
		return image;
	}

	/**
	 * Input and output paths are appended after the command, giving for example "xvfb-run -a <app>
	 * <input> <output>" on Linux. DefaultExecutor treats any exit value other than 0 as failure by
	 * default and throws.
	 */
	private BufferedImage process() throws Exception {
		List<String> args = new ArrayList<>();
		args.add(input.getAbsolutePath());
		args.add(output.getAbsolutePath());

		CommandLine cmdLine = getCommand();
		for (String arg : args) {
			cmdLine.addArgument(arg);
		}

		try {
			DefaultExecutor executor = new DefaultExecutor();
			int code = executor.execute(cmdLine);
			LOGGER.debug("magick completed with code: " + code);
			return ImageIO.read(output);
		} finally {
			// Runs whether the conversion succeeded or threw, so no scratch files are left behind.
			cleanup();
		}
	}

	private void cleanup() throws IOException {
		// FORCE deletes the directory with its contents recursively.
		FileDeleteStrategy.FORCE.delete(tmpDir);
	}

	/**
	 * Only the Linux branch needs a virtual display, and xvfb-run -a picks a free display number.
	 * Windows and macOS call the tool directly. Any other OS name throws.
	 */
	private CommandLine getCommand() throws Exception {
		String os = System.getProperty("os.name").toLowerCase();
		if (os.contains("win")) { // win
			return new CommandLine(app);
		} else if (os.contains("mac")) { // mac
			return new CommandLine(app);
		} else if (os.contains("nix") || os.contains("nux")) { // linux
			// xvfb-run app [args]
			CommandLine cmd = new CommandLine("xvfb-run");
			cmd.addArgument("-a");
			cmd.addArgument(app);
			return cmd;
		} else {
			throw new Exception("OS not supported: " + os);
		}
	}

	/**
	 * Requires that TesseractStatus reports the tools present, and uses the first entry of the
	 * getImageMagick array as the executable path.
	 */
	private String getApp() throws Exception {
		if (TesseractStatus.hasTesseract()) {
			return TesseractStatus.getImageMagick()[0];
		} else {
			throw new Exception("tesseract/magick not found!");
		}
	}
}
