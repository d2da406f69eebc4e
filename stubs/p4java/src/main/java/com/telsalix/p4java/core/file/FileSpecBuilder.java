// Stands in for the client library com.telsalix.p4java (written from its callers in P4Search).
package com.telsalix.p4java.core.file;

import com.telsalix.p4java.impl.generic.core.file.FileSpec;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds and filters file spec lists.
 */
public class FileSpecBuilder {

	public static List<IFileSpec> makeFileSpecList(String path) {
		final List<IFileSpec> list = new ArrayList<>();
		list.add(new FileSpec(path));
		return list;
	}

	public static List<IFileSpec> makeFileSpecList(List<String> paths) {
		final List<IFileSpec> list = new ArrayList<>();
		for (String path : paths) {
			list.add(new FileSpec(path));
		}
		return list;
	}

	/** The specs of the list whose status is VALID. */
	public static List<IFileSpec> getValidFileSpecs(List<IFileSpec> specs) {
		final List<IFileSpec> list = new ArrayList<>();
		for (IFileSpec spec : specs) {
			if (spec != null && spec.getOpStatus() == FileSpecOpStatus.VALID) {
				list.add(spec);
			}
		}
		return list;
	}
}
