// Stands in for the client library com.telsalix.p4java (written from its callers in P4Search).
package com.telsalix.p4java.impl.mapbased.server.cmd;

import com.telsalix.p4java.core.file.FileAction;
import com.telsalix.p4java.core.file.FileSpecOpStatus;
import com.telsalix.p4java.core.file.IExtendedFileSpec;
import com.telsalix.p4java.impl.generic.core.file.ExtendedFileSpec;
import com.telsalix.p4java.impl.generic.core.file.FileSpec;
import com.telsalix.p4java.server.IServer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Turns the result maps of the server into file specs and reads their fields.
 */
public class ResultMapParser {

	/** Key of a per-file error message in a result map. */
	public static final String ERROR = "p4error";
	/** Key of the unique code of a per-file error. */
	public static final String ERROR_CODE = "p4errorCode";

	private static final String ATTR_PREFIX = "attr-";

	/**
	 * Reads the files of {@code describe} maps (numbered keys {@code depotFileN}, {@code actionN}, {@code revN},
	 * {@code typeN}, {@code fileSizeN}, {@code digestN}) as revisions of the given change.
	 */
	public static List<IExtendedFileSpec> parseCommandResultMapAsExtendedFileSpecs(long id, IServer server,
			List<Map<String, Object>> maps) {
		final List<IExtendedFileSpec> specs = new ArrayList<>();
		for (Map<String, Object> map : maps) {
			if (map.containsKey(ERROR)) {
				final ExtendedFileSpec spec = new ExtendedFileSpec();
				spec.setOpStatus(FileSpecOpStatus.ERROR, getString(map, ERROR));
				specs.add(spec);
				continue;
			}
			for (int i = 0; map.containsKey("depotFile" + i); i++) {
				final ExtendedFileSpec spec = new ExtendedFileSpec();
				spec.setDepotPath(getString(map, "depotFile" + i));
				spec.setEndRevision(getInt(map, FileSpec.NO_REVISION, "rev" + i));
				spec.setChangelistId((int) id);
				spec.setAction(FileAction.fromString(getString(map, "action" + i)));
				spec.setFileType(getString(map, "type" + i));
				spec.setFileSize(getLong(map, -1, "fileSize" + i));
				spec.setDigest(getString(map, "digest" + i));
				specs.add(spec);
			}
		}
		return specs;
	}

	/**
	 * A spec from a result map of {@code files}, {@code where}, {@code attribute}, {@code reconcile} and the like:
	 * ERROR for a per-file error, INFO for a plain message, otherwise VALID.
	 */
	public static FileSpec toFileSpec(Map<String, Object> map) {
		return fill(new FileSpec(), map);
	}

	/** A spec from a result map of {@code fstat}, with head details, size, digest and attributes. */
	public static ExtendedFileSpec toExtendedFileSpec(Map<String, Object> map) {
		final ExtendedFileSpec spec = fill(new ExtendedFileSpec(), map);
		spec.setHeadRev(getInt(map, FileSpec.NO_REVISION, "headRev"));
		spec.setHeadChange(getInt(map, FileSpec.NO_REVISION, "headChange"));
		spec.setHeadAction(FileAction.fromString(getString(map, "headAction")));
		if (spec.getFileType() == null) {
			spec.setFileType(getString(map, "headType"));
		}
		spec.setFileSize(getLong(map, -1, "fileSize"));
		spec.setDigest(getString(map, "digest"));
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			if (entry.getKey().startsWith(ATTR_PREFIX) && entry.getValue() != null) {
				final String name = entry.getKey().substring(ATTR_PREFIX.length());
				spec.getAttributes().put(name, Base64.getDecoder().decode(entry.getValue().toString()));
			}
		}
		return spec;
	}

	private static <T extends FileSpec> T fill(T spec, Map<String, Object> map) {
		if (map.containsKey(ERROR)) {
			spec.setOpStatus(FileSpecOpStatus.ERROR, getString(map, ERROR));
			return spec;
		}
		spec.setDepotPath(getString(map, "depotFile"));
		spec.setLocalPath(getString(map, "path"));
		if (spec.getDepotPathString() == null && spec.getLocalPathString() == null) {
			spec.setOpStatus(FileSpecOpStatus.INFO, getString(map, "message"));
			return spec;
		}
		spec.setEndRevision(getInt(map, FileSpec.NO_REVISION, "rev"));
		spec.setChangelistId(getInt(map, FileSpec.NO_REVISION, "change"));
		spec.setAction(FileAction.fromString(getString(map, "action")));
		spec.setFileType(getString(map, "type"));
		return spec;
	}

	/** The value of the first of the keys present (matched ignoring case), or null. */
	public static String getString(Map<String, Object> map, String... keys) {
		for (String key : keys) {
			Object value = map.get(key);
			if (value == null) {
				for (Map.Entry<String, Object> entry : map.entrySet()) {
					if (entry.getKey().equalsIgnoreCase(key)) {
						value = entry.getValue();
						break;
					}
				}
			}
			if (value != null) {
				return value.toString();
			}
		}
		return null;
	}

	public static int getInt(Map<String, Object> map, int fallback, String... keys) {
		return (int) getLong(map, fallback, keys);
	}

	public static long getLong(Map<String, Object> map, long fallback, String... keys) {
		final String value = getString(map, keys);
		return value != null && value.matches("-?\\d+") ? Long.parseLong(value) : fallback;
	}

	/** A time given as seconds since the epoch or as {@code yyyy/MM/dd HH:mm:ss}, or null. */
	public static Date getDate(Map<String, Object> map, String... keys) {
		final String value = getString(map, keys);
		if (value == null) {
			return null;
		}
		if (value.matches("\\d+")) {
			return new Date(Long.parseLong(value) * 1000L);
		}
		for (String format : new String[] {"yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd"}) {
			try {
				return new SimpleDateFormat(format).parse(value);
			} catch (ParseException e) {
				// try the next format
			}
		}
		return null;
	}
}
