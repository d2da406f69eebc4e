// Stands in for the client library com.telsalix.p4java (written from its callers in P4Search).
package com.telsalix.p4java.impl.generic.core.file;

import com.telsalix.p4java.core.file.FileAction;
import com.telsalix.p4java.core.file.IExtendedFileSpec;

import java.util.HashMap;
import java.util.Map;

/**
 * A file spec with the head details, size, digest and attributes of {@code fstat} (or of {@code describe}).
 */
public class ExtendedFileSpec extends FileSpec implements IExtendedFileSpec {

	private int headRev = NO_REVISION;
	private int headChange = NO_REVISION;
	private FileAction headAction;
	private long fileSize = -1;
	private String digest;
	private Map<String, byte[]> attributes = new HashMap<>();

	public ExtendedFileSpec() {
	}

	@Override
	public int getHeadRev() {
		return headRev;
	}

	public void setHeadRev(int headRev) {
		this.headRev = headRev;
	}

	@Override
	public int getHeadChange() {
		return headChange;
	}

	public void setHeadChange(int headChange) {
		this.headChange = headChange;
	}

	@Override
	public FileAction getHeadAction() {
		return headAction;
	}

	public void setHeadAction(FileAction headAction) {
		this.headAction = headAction;
	}

	@Override
	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	@Override
	public String getDigest() {
		return digest;
	}

	public void setDigest(String digest) {
		this.digest = digest;
	}

	@Override
	public Map<String, byte[]> getAttributes() {
		return attributes;
	}
}
