package de.fenreren.opcdaproxy.license;

import java.util.ArrayList;
import java.util.List;

public interface License {
    LicenseValidationResult validate();


    boolean hasExpirationDate();
    long getExpirationDate();

    String getLicenseId();
    String getLicensee();
    String getLicensePurpose();
    int getMajorVersionLicensed();

    /**
     * Default means no hardware binding; each call returns a new, empty, mutable list.
     */
    default List<String> getMacAddresses() {
        return new ArrayList<>();
    }
    /**
     * Validates the license against this machine and its expiration date
     * @return validation result
     */
    LicenseValidationResult isValidForCurrentInstance();

    /**
     * Default accepts only CONNECT_GATEWAY (case-insensitive, trimmed) at exactly major version 2;
     * a null productCode throws.
     */
    default boolean isLicenseValidForProduct(String productCode, int majorVersion) {
        // default implementation only valid for CONNECT_GATEWAY at major version 2
        if (productCode.trim().equalsIgnoreCase("CONNECT_GATEWAY") && majorVersion == 2) {
            return true;
        }
        return false;
    }
}
