// Stands in for the client library com.telsalix.p4java (written from its callers in P4Search).
package com.telsalix.p4java.core;

/**
 * A user as listed by {@code users}.
 */
public interface IUserSummary {

	String getLoginName();

	String getFullName();

	String getEmail();
}
