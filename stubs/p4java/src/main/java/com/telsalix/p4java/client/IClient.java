// Stands in for the client library com.telsalix.p4java (written from its callers in P4Search).
package com.telsalix.p4java.client;

import com.telsalix.p4java.core.IChangelist;
import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.p4java.option.client.ReconcileFilesOptions;
import com.telsalix.p4java.option.client.ReopenFilesOptions;
import com.telsalix.p4java.option.client.RevertFilesOptions;
import com.telsalix.p4java.option.client.SyncOptions;
import com.telsalix.p4java.server.IServer;

import java.util.List;

/**
 * A client workspace on the server.
 */
public interface IClient {

	String getName();

	String getRoot();

	IServer getServer();

	/** Where the files are in the workspace: specs with depot and local path, or ERROR specs. */
	List<IFileSpec> localWhere(List<IFileSpec> fileSpecs);

	IChangelist createChangelist(IChangelist change) throws P4JavaException;

	List<IFileSpec> reconcileFiles(List<IFileSpec> fileSpecs, ReconcileFilesOptions opts) throws P4JavaException;

	void sync(List<IFileSpec> fileSpecs, SyncOptions opts) throws P4JavaException;

	void reopenFiles(List<IFileSpec> fileSpecs, ReopenFilesOptions opts) throws P4JavaException;

	void revertFiles(List<IFileSpec> fileSpecs, RevertFilesOptions opts) throws P4JavaException;
}
