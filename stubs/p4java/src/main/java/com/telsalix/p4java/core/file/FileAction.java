// Stands in for the client library com.telsalix.p4java (written from its callers in P4Search).
package com.telsalix.p4java.core.file;

/**
 * The action of a file revision; {@code toString()} gives the server's name of it, e.g. {@code move/delete}.
 */
public enum FileAction {
	ADD("add"), EDIT("edit"), DELETE("delete"), BRANCH("branch"), INTEGRATE("integrate"), MOVE_ADD("move/add"),
	MOVE_DELETE("move/delete"), IMPORT("import"), PURGE("purge"), ARCHIVE("archive");

	private final String name;

	FileAction(String name) {
		this.name = name;
	}

	/** The action named by the server, or null for none or an unknown name. */
	public static FileAction fromString(String name) {
		for (FileAction action : values()) {
			if (action.name.equalsIgnoreCase(name)) {
				return action;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return name;
	}
}
