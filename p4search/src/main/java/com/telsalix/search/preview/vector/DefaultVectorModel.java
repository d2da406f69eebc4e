/*
 * Base class for vector models that need child files, such as textures, from Perforce. init stores
 * the connection, base depot spec, scratch directory and model file, and resets both texture
 * lists. The protected helpers serve subclasses. findAssetChild turns a texture reference found in
 * a model into a depot spec relative to the base file, and printFile downloads a depot file into
 * the scratch directory. The texture lists are exposed through the getters.
 */
package com.telsalix.search.preview.vector;

import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.p4java.option.server.GetFileContentsOptions;
import com.telsalix.search.exception.HSModelException;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.P4JavaHelper;
import com.telsalix.search.service.Service;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DefaultVectorModel implements VectorModel {
	private static final Logger LOGGER = LoggerFactory.getLogger(DefaultVectorModel.class);

	private CloseableConnection p4;
	private File tmpDir;
	private IFileSpec base;
	private File file;

	protected List<IFileSpec> textures = new ArrayList<>();
	protected List<String> baseTextures = new ArrayList<>();

	@Override
	public void init(CloseableConnection p4, IFileSpec base, File tmpdir, File file) throws IOException, HSModelException {
		this.p4 = p4;
		this.base = base;
		this.tmpDir = tmpdir;
		this.file = file;
		this.textures = new ArrayList<>();
		this.baseTextures = new ArrayList<>();
	}

	@Override
	public List<IFileSpec> getTextures() {
		return textures;
	}

	@Override
	public List<String> getBaseTextures() {
		return baseTextures;
	}

	public File getFile() {
		return file;
	}

	/**
	 * Always returns the target path under tmpDir, even when p4 is null (mocked) or the print
	 * failed and was only logged. Callers must check that the file exists. The fetch goes through
	 * Service.retry and has the header line suppressed, so the file holds only the depot content.
	 */
	protected File printFile(IFileSpec source, String target) {
		File targetFile = new File(tmpDir, target);

		if (p4 == null) {
			LOGGER.info("mocked print: "+ targetFile.getAbsolutePath());
			return targetFile;
		}

		LOGGER.info("... printing child: "+ targetFile.getAbsolutePath());
		GetFileContentsOptions opts = new GetFileContentsOptions();
		opts.setNoHeaderLine(true);
		try (InputStream stream = Service.retry(() -> p4.getFileContents(Collections.singletonList(source), opts))) {
			FileUtils.copyInputStreamToFile(stream, targetFile);
			LOGGER.debug("... child location: "+ targetFile.getAbsolutePath());
		} catch (IOException e) {
			LOGGER.warn("Unable to access child file: " + e.getLocalizedMessage());
		} catch (Exception e) {
			LOGGER.warn("getResources error: " + e.getLocalizedMessage());
		}

		return targetFile;
	}

	protected IFileSpec findAssetChild(String file) {
		String clean = file;

		// Example: "C:\tex\a.png" contains ':' and is cut after the last '/' or '\\' to "a.png".
		// "textures\\a.png" matches no rule, keeps its folder, and is normalised to
		// "textures/a.png" below.
		if (file.startsWith("/") || file.contains(":") || file.contains("..")) {
			// Absolute or relative paths (e.g. ../Shaders/normal_tex.png) are reduced to the plain file name.
			int i = Math.max(file.lastIndexOf('/'), file.lastIndexOf('\\'));
			clean = file.substring(i + 1);
		}
		clean = clean.replaceAll("\\\\", "/");

		// search for the child file relative to the base file's depot location
		try {
			// Any lookup failure is logged and turned into null, so callers must handle a null
			// spec.
			return P4JavaHelper.findAssetChild(p4, base, clean);
		} catch (Exception e) {
			LOGGER.warn("Unable to find file revision: " + e.getLocalizedMessage());
			return null;
		}
	}
}
