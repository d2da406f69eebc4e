/*
 * Checks the Helix Core server's license by running "license -u" over the index connection and
 * building a LicenseModel from the result. The outcome is kept in static fields, so getState and
 * getLicenseModel return the most recent check's result to callers that hold no instance. setState
 * lets other code overwrite that state.
 */
package com.telsalix.search.configuration;

import com.telsalix.search.exception.Message;
import com.telsalix.search.model.LicenseModel;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.ConnectionSession;

import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseStatus extends ServiceStatus {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(LicenseStatus.class);
	private static final String DAM_PREFIX = "helix-dam";
	private static final String SEARCH_PREFIX = "helix-search";
	private static STATUS license = STATUS.FAIL;
	private static LicenseModel licenseModel;
	
	public LicenseStatus() {
		super("license", "Helix Core Search license");
		try (CloseableConnection admin = ConnectionSession.getIndexConnection()){
				Map<String,Object>[] resultMap = admin.execMapCmd("license", new String[] {"-u"}, null);
				licenseModel = LicenseModel.build(resultMap, 0L);
				validateLicense(licenseModel);
		} catch (Exception exc) {
			description = Message.decode(exc.getLocalizedMessage());
			status = STATUS.FAIL;
		} finally {
			// Runs on success and on failure, so the static state always mirrors this instance's
			// final status.
			license = status;
		}
	}

	public static STATUS getState() {
		return license;
	}
	
	public static LicenseModel getLicenseModel() {
		return licenseModel;
	}
	
	public static void setState(STATUS status) {
		license = status;
	}
	
	protected void validateLicense(LicenseModel licenseModel) {
		if (!licenseModel.isLicensed()) {
			// An unlicensed server with a file count of zero or more is allowed a basic index. A
			// negative count is treated as an exceeded demo.
			if (licenseModel.getFileCount() >= 0) {
				LOGGER.warn("Unlicensed server");
				description = "Unlicensed server: basic index only";
				status = STATUS.WARNING;
			} else {
				LOGGER.error("Demo exceeded limits.");
				description = "Demo exceeded limits.";
				status = STATUS.FAIL;
			}
			return;
		}
		// This is the default when no capability entry names DAM or Search. The loop below
		// overrides it for the first entry that does.
		description = "No valid Capability: basic index only";
		status = STATUS.WARNING;

		// ensure Helix DAM or Search is valid
		for (Map<String, Map<String, String>> map : licenseModel.getCapability()) {
			if (!map.containsKey(DAM_PREFIX) && !map.containsKey(SEARCH_PREFIX)) {
				continue;
			}
			// If one entry holds both keys, the DAM attributes are used.
			Map<String, String> attrs = map.containsKey(DAM_PREFIX) ? map.get(DAM_PREFIX) : map.get(SEARCH_PREFIX);
			String expire = attrs.get("licenseExpires");
			if (StringUtils.isEmpty(expire)) {
				description = "License valid (perpetual).";
				status = STATUS.SUCCESS;
			} else if (!checkTimeRemaining(expire)) {
				description = "License has expired.";
				status = STATUS.FAIL;
			} else {
				description = "License valid.";
				status = STATUS.SUCCESS;
			}
			break;
		}
	}
	
	private boolean checkTimeRemaining(String expire) {
		try {
			// The expiry is read as seconds and scaled to milliseconds to compare with the current
			// time, so "0" or any unparsable value counts as expired. This local variable shadows
			// the static license field.
			long license = Long.parseLong(expire) * 1000;
			long now = (new Date()).getTime();
			return license > now;
		} catch (NumberFormatException dex) {
			return false;
		}
	}
}
