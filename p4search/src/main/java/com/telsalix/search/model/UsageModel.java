/*
 * Takes a snapshot, when constructed, of the product name and build version from
 * ServiceConfiguration, the operating system name, the machine's hardware serial number read
 * through OSHI, the license description and the licensed user count. getId always returns the
 * constant usage, so every instance has the same id.
 */
package com.telsalix.search.model;

import com.telsalix.search.configuration.LicenseStatus;
import com.telsalix.search.configuration.ServiceConfiguration;

import org.apache.commons.lang3.SystemUtils;

import oshi.SystemInfo;
import oshi.hardware.ComputerSystem;
import oshi.hardware.HardwareAbstractionLayer;

/**
 * The UsageModel holds product, system and license usage information
 */
@SuppressWarnings("unused")
public class UsageModel extends DefaultModel implements IDataModel {

    public static final String TYPE = "usage";
    private final String product;
    private final String version;
    private final String os;
    private final String uuid;
    private final String license;
    private final long users;

    public UsageModel() {
        product = ServiceConfiguration.getProduct();
        version = ServiceConfiguration.getBuildVersion();
        os = SystemUtils.OS_NAME;
        uuid = getSerialNumber();
        final LicenseStatus licenseStatus = new LicenseStatus();
        license = licenseStatus.getDescription();
        final LicenseModel licenseModel = LicenseStatus.getLicenseModel();
        // A missing license model counts as zero users rather than causing a failure.
        users = licenseModel == null ? 0 : licenseModel.getUserCount();
    }

    @Override
    public String getId() {
        return TYPE;
    }

    /**
     * Get serial number
     */
    private String getSerialNumber() {
        // Walks OSHI from SystemInfo to the hardware layer to the computer system and returns the
        // serial number that system reports.
        final SystemInfo systemInfo = new SystemInfo();
        final HardwareAbstractionLayer hardwareAbstractionLayer = systemInfo.getHardware();
        final ComputerSystem computerSystem = hardwareAbstractionLayer.getComputerSystem();
        return computerSystem.getSerialNumber();
    }
}
