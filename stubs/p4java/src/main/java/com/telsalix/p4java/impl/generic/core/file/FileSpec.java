// Stands in for the client library com.telsalix.p4java (written from its callers in P4Search).
package com.telsalix.p4java.impl.generic.core.file;

import com.telsalix.p4java.core.file.FileAction;
import com.telsalix.p4java.core.file.FileSpecOpStatus;
import com.telsalix.p4java.core.file.IFileSpec;

/**
 * A file path with an optional revision. {@code new FileSpec("//depot/a.txt#3")} reads {@code #rev},
 * {@code @change} and other revision specs such as {@code @a,b}; {@code #=} and {@code @=} stand for a literal
 * {@code #} or {@code @} in the name (kept in the server's encoding {@code %23} / {@code %40}).
 * {@code toString()} gives the path with its revision, e.g. {@code //depot/a.txt#3}.
 */
public class FileSpec implements IFileSpec {

	/** Revision value of a spec without a revision number. */
	public static final int NO_REVISION = -1;

	private FileSpecOpStatus opStatus = FileSpecOpStatus.VALID;
	private String statusMessage;
	private String depotPath;
	private String localPath;
	private String revSpec;
	private int endRevision = NO_REVISION;
	private int changelistId = NO_REVISION;
	private FileAction action;
	private String fileType;

	public FileSpec() {
	}

	public FileSpec(String path) {
		String text = path.replace("#=", "%23").replace("@=", "%40");
		final int cut = indexOfRevision(text);
		if (cut >= 0) {
			final String rev = text.substring(cut);
			text = text.substring(0, cut);
			if (rev.matches("#\\d+")) {
				endRevision = Integer.parseInt(rev.substring(1));
			} else if (rev.matches("@\\d+")) {
				changelistId = Integer.parseInt(rev.substring(1));
			} else {
				revSpec = rev;
			}
		}
		if (text.startsWith("//")) {
			depotPath = text;
		} else {
			localPath = text;
		}
	}


	private static int indexOfRevision(String text) {
		final int hash = text.indexOf('#');
		final int at = text.indexOf('@');
		return hash < 0 ? at : at < 0 ? hash : Math.min(hash, at);
	}

	@Override
	public FileSpecOpStatus getOpStatus() {
		return opStatus;
	}

	@Override
	public String getStatusMessage() {
		return statusMessage;
	}

	/** Marks the spec as a per-file error or message of the server. */
	public void setOpStatus(FileSpecOpStatus opStatus, String statusMessage) {
		this.opStatus = opStatus;
		this.statusMessage = statusMessage;
	}

	@Override
	public String getDepotPathString() {
		return depotPath;
	}

	public void setDepotPath(String depotPath) {
		this.depotPath = depotPath;
	}

	@Override
	public String getLocalPathString() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	@Override
	public FileAction getAction() {
		return action;
	}

	public void setAction(FileAction action) {
		this.action = action;
	}

	@Override
	public int getEndRevision() {
		return endRevision;
	}

	@Override
	public void setEndRevision(int rev) {
		this.endRevision = rev;
	}

	@Override
	public int getChangelistId() {
		return changelistId;
	}

	@Override
	public void setChangelistId(int id) {
		this.changelistId = id;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	/** The path with its revision, as given to the server. */
	@Override
	public String toString() {
		final String path = depotPath != null ? depotPath : localPath;
		if (endRevision >= 0) {
			return path + "#" + endRevision;
		}
		if (changelistId >= 0) {
			return path + "@" + changelistId;
		}
		return revSpec == null ? path : path + revSpec;
	}
}
