// Stands in for the client library com.telsalix.p4java (written from its callers in P4Search).
package com.telsalix.p4java.impl.generic.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads a temporary file and deletes it when closed.
 */
public class TempFileInputStream extends FileInputStream {

	private final File tmpFile;

	public TempFileInputStream(File tmpFile) throws IOException {
		super(tmpFile);
		this.tmpFile = tmpFile;
	}

	public File getTmpFile() {
		return tmpFile;
	}

	@Override
	public void close() throws IOException {
		try {
			super.close();
		} finally {
			tmpFile.delete();
		}
	}
}
