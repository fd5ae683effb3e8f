/*
 * A License that always fails validation with a fixed reason text. Its other accessors return
 * empty strings, zero and no expiration date, so LicenseUtils.getLicense can hand one back instead
 * of null when no license can be loaded.
 */
package de.fenreren.opcdaproxy.license;

import java.util.Optional;

public class InvalidLicense implements License {

    private final String reason;

    public InvalidLicense(String reason) {
        this.reason = reason;
    }

    /**
     * LicenseUtils.getLicense uses this default reason when no file or no verified license is
     * found.
     */
    public InvalidLicense() {
        this.reason = "Invalid license";
    }

    @Override
    public LicenseValidationResult validate() {
        return new LicenseValidationResult(false, reason, Optional.empty());
    }

    @Override
    public LicenseValidationResult isValidForCurrentInstance() {
        return validate();
    }

    @Override
    public boolean hasExpirationDate() {
        return false;
    }

    @Override
    public long getExpirationDate() {
        return 0;
    }

    @Override
    public String getLicenseId() {
        return "";
    }

    @Override
    public String getLicensee() {
        return "";
    }

    @Override
    public String getLicensePurpose() {
        return "";
    }

    @Override
    public int getMajorVersionLicensed() {
        return 0;
    }

}
