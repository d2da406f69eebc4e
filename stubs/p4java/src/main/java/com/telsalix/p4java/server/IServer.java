// Stands in for the client library com.telsalix.p4java (written from its callers in P4Search).
package com.telsalix.p4java.server;

import com.telsalix.p4java.exception.P4JavaException;

import java.util.List;
import java.util.Map;

/**
 * A connection to a depot server.
 */
public interface IServer {

	/**
	 * Runs one command and returns its result maps (per-file errors included as maps with {@code p4error}).
	 *
	 * @param input stdin data of the command: bytes, a string, or a spec as a map; null for none.
	 */
	List<Map<String, Object>> execMapCmdList(CmdSpec cmd, String[] args, Object input) throws P4JavaException;

	void deletePendingChangelist(long id) throws P4JavaException;
}
