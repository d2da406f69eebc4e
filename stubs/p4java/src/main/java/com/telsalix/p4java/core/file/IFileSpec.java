// Stands in for the client library com.telsalix.p4java (written from its callers in P4Search).
package com.telsalix.p4java.core.file;

/**
 * A file path with optional revision, as sent to and returned by the server.
 */
public interface IFileSpec {

	FileSpecOpStatus getOpStatus();

	String getStatusMessage();

	String getDepotPathString();

	String getLocalPathString();

	FileAction getAction();

	/** The revision number, or a negative value when none is given. */
	int getEndRevision();

	void setEndRevision(int rev);

	int getChangelistId();

	void setChangelistId(int id);
}
