// Stands in for the client library com.telsalix.p4java (written from its callers in P4Search).
package com.telsalix.p4java.core.file;

import java.util.Map;

/**
 * A file spec with the head details of {@code fstat}.
 */
public interface IExtendedFileSpec extends IFileSpec {

	int getHeadRev();

	int getHeadChange();

	FileAction getHeadAction();

	String getFileType();

	long getFileSize();

	String getDigest();

	/** Attribute values by name (from {@code fstat -Oa}). */
	Map<String, byte[]> getAttributes();
}
