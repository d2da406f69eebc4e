// Stands in for the client library com.telsalix.p4java (written from its callers in P4Search).
package com.telsalix.p4java.core;

import java.util.Date;

/**
 * The summary fields of a changelist.
 */
public interface IChangelistSummary {

	/** Visibility of a change (the change spec's {@code Type} field). */
	enum Visibility {
		PUBLIC, RESTRICTED
	}

	long getId();

	Date getDate();

	String getClientId();

	String getUsername();

	String getDescription();

	void setDescription(String description);

	Visibility getVisibility();
}
