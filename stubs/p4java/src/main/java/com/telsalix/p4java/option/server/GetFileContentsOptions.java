// Stands in for the client library com.telsalix.p4java (written from its callers in P4Search).
package com.telsalix.p4java.option.server;

import java.util.ArrayList;
import java.util.List;

/**
 * Options of {@code print}: {@code -q} no header line, {@code --offset} / {@code --size} a byte range of the
 * content, or raw arguments such as {@code -T<attribute>}.
 */
public class GetFileContentsOptions {

	private final List<String> options = new ArrayList<>();
	private boolean noHeaderLine;
	private long offset;
	private int size = -1;

	public GetFileContentsOptions() {
	}

	public GetFileContentsOptions(String[] options) {
		this.options.addAll(List.of(options));
	}

	public void setNoHeaderLine(boolean noHeaderLine) {
		this.noHeaderLine = noHeaderLine;
	}

	/** True when the content comes without a header line per file. */
	public boolean isNoHeaderLine() {
		return noHeaderLine || options.contains("-q");
	}

	public void setOffset(long offset) {
		this.offset = offset;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public List<String> toArgs() {
		final List<String> args = new ArrayList<>();
		args.addAll(options);
		if (noHeaderLine && !options.contains("-q")) {
			args.add("-q");
		}
		if (offset > 0) {
			args.add("--offset");
			args.add(String.valueOf(offset));
		}
		if (size >= 0) {
			args.add("--size");
			args.add(String.valueOf(size));
		}
		return args;
	}
}
