// Stands in for the client library com.telsalix.p4java (written from its callers in P4Search).
package com.telsalix.p4java.impl.generic.core;

import com.telsalix.p4java.core.IUserSummary;

/**
 * A user as listed by {@code users}.
 */
public class UserSummary implements IUserSummary {

	private String loginName;
	private String fullName;
	private String email;

	public UserSummary() {
	}

	public UserSummary(String loginName, String fullName, String email) {
		this.loginName = loginName;
		this.fullName = fullName;
		this.email = email;
	}

	@Override
	public String getLoginName() {
		return loginName;
	}

	@Override
	public String getFullName() {
		return fullName;
	}

	@Override
	public String getEmail() {
		return email;
	}

	@Override
	public String toString() {
		return loginName + " <" + email + "> (" + fullName + ")";
	}
}
