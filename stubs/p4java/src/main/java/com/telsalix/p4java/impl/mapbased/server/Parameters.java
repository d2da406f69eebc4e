// Stands in for the client library com.telsalix.p4java (written from its callers in P4Search).
package com.telsalix.p4java.impl.mapbased.server;

import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.p4java.option.server.ChangelistOptions;
import com.telsalix.p4java.server.IServer;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns options and file specs into command arguments.
 */
public class Parameters {

	public static String[] processParameters(ChangelistOptions opts, List<IFileSpec> fileSpecs, IServer server) {
		return processParameters(opts == null ? null : opts.toArgs(), fileSpecs);
	}

	/** The options followed by each file spec with its revision (e.g. {@code //depot/a.txt#3}). */
	public static String[] processParameters(List<String> options, List<? extends IFileSpec> fileSpecs) {
		final List<String> args = new ArrayList<>();
		if (options != null) {
			args.addAll(options);
		}
		if (fileSpecs != null) {
			for (IFileSpec spec : fileSpecs) {
				if (spec != null) {
					args.add(spec.toString());
				}
			}
		}
		return args.toArray(new String[0]);
	}
}
