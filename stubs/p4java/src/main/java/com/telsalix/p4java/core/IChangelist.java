// Stands in for the client library com.telsalix.p4java (written from its callers in P4Search).
package com.telsalix.p4java.core;

import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.p4java.exception.P4JavaException;

import java.util.List;

/**
 * A changelist on the server.
 */
public interface IChangelist extends IChangelistSummary {

	/** Submits this pending change; returns one spec per file plus the submitted change's info. */
	List<IFileSpec> submit(boolean reOpen) throws P4JavaException;
}
