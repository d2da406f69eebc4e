/*
 * Stand-in of the Elasticsearch server (and of its p4search-filter plugin) for P4Search's tests and local runs.
 */
package com.telsalix.stub.elasticsearch;

import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * An error answered in Elasticsearch's shape: {@code {"error":{"root_cause":[..],"type","reason"},"status"}}.
 */
final class EsException extends RuntimeException {

	final int status;
	final String type;
	final String index;

	EsException(int status, String type, String reason) {
		this(status, type, reason, null);
	}

	EsException(int status, String type, String reason, String index) {
		super(reason);
		this.status = status;
		this.type = type;
		this.index = index;
	}

	static EsException indexNotFound(String name) {
		return new EsException(404, "index_not_found_exception", "no such index [" + name + "]", name);
	}

	static EsException notFound(String reason) {
		return new EsException(404, "resource_not_found_exception", reason);
	}

	static EsException badRequest(String type, String reason) {
		return new EsException(400, type, reason);
	}

	/** The cause object, as in {@code error} and in a failed bulk item. */
	ObjectNode cause() {
		final ObjectNode cause = Store.JSON.createObjectNode().put("type", type).put("reason", getMessage());
		if (index != null) {
			cause.put("index", index);
		}
		return cause;
	}

	ObjectNode toJson() {
		final ObjectNode error = cause();
		error.putArray("root_cause").add(cause());
		final ObjectNode body = Store.JSON.createObjectNode();
		body.set("error", error);
		return body.put("status", status);
	}
}
