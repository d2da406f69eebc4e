// Stands in for the client library com.telsalix.p4java (written from its callers in P4Search).
package com.telsalix.p4java.server.callback;

import com.telsalix.p4java.exception.P4JavaException;

import java.util.Map;

/**
 * Receives the result maps of a streamed command one by one.
 */
public interface IStreamingCallback {

	boolean startResults(int key) throws P4JavaException;

	/** Returns false to stop receiving further results. */
	boolean handleResult(Map<String, Object> resultMap, int key) throws P4JavaException;

	boolean endResults(int key) throws P4JavaException;
}
