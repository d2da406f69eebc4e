// Stands in for the client library com.telsalix.p4java (written from its callers in P4Search).
package com.telsalix.p4java.graph;

import java.util.Date;

/**
 * A commit of a graph depot repo, as listed by {@code graph log}.
 */
public interface ICommit {

	String getCommit();

	String getTree();

	CommitAction getAction();

	String getAuthor();

	String getAuthorEmail();

	Date getDate();

	String getCommitter();

	String getCommitterEmail();

	Date getCommitterDate();

	String getDescription();
}
