// Stands in for the client library com.telsalix.p4java (written from its callers in P4Search).
package com.telsalix.p4java.core.file;

/**
 * One answer of {@code sizes}: a file (or, summed, a path) with its number of revisions and bytes.
 */
public interface IFileSize {

	String getDepotFile();

	long getFileCount();

	long getFileSize();
}
