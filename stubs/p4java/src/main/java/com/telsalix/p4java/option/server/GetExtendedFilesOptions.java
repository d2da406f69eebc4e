// Stands in for the client library com.telsalix.p4java (written from its callers in P4Search).
package com.telsalix.p4java.option.server;

import com.telsalix.p4java.core.file.FileStatAncilliaryOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Options of {@code fstat}: the {@code -O} flags and {@code -A} an attribute pattern.
 */
public class GetExtendedFilesOptions {

	private FileStatAncilliaryOptions ancilliaryOptions;
	private String attributePattern;

	public GetExtendedFilesOptions setAncilliaryOptions(FileStatAncilliaryOptions ancilliaryOptions) {
		this.ancilliaryOptions = ancilliaryOptions;
		return this;
	}

	public void setAttributePattern(String attributePattern) {
		this.attributePattern = attributePattern;
	}

	public List<String> toArgs() {
		final List<String> args = new ArrayList<>();
		if (ancilliaryOptions != null) {
			args.addAll(ancilliaryOptions.toArgs());
		}
		if (attributePattern != null) {
			args.add("-A");
			args.add(attributePattern);
		}
		return args;
	}
}
