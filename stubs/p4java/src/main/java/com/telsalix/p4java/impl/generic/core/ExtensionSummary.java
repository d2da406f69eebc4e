// Stands in for the client library com.telsalix.p4java (written from its callers in P4Search).
package com.telsalix.p4java.impl.generic.core;

/**
 * An installed server extension as listed by {@code extension --list}.
 */
public class ExtensionSummary {

	private String nameSpace;
	private String extName;
	private String extRev;
	private String extUUID;
	private String extVersion;

	public ExtensionSummary(String nameSpace, String extName, String extRev, String extUUID, String extVersion) {
		this.nameSpace = nameSpace;
		this.extName = extName;
		this.extRev = extRev;
		this.extUUID = extUUID;
		this.extVersion = extVersion;
	}

	public String getNameSpace() {
		return nameSpace;
	}

	public String getExtName() {
		return extName;
	}

	public String getExtRev() {
		return extRev;
	}

	public String getExtUUID() {
		return extUUID;
	}

	public String getExtVersion() {
		return extVersion;
	}
}
