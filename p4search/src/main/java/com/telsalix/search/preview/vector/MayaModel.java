/*
 * Digital model that reports itself render capable while render always returns null. Both texture
 * getters return empty immutable lists.
 */
package com.telsalix.search.preview.vector;

import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.search.preview.digital.DigitalModel;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

public class MayaModel implements DigitalModel {
	@Override
	public BufferedImage render(File file) throws Exception {
		return null;
	}

	@Override
	public boolean isRenderCapable() {
		return true;
	}

	@Override
	public List<IFileSpec> getTextures() {
		return List.of();
	}

	@Override
	public List<String> getBaseTextures() {
		return List.of();
	}
}
