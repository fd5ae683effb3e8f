/*
 * A license built from a verified JSON payload, in which Gson fills the MAC list and a string
 * parameter map keyed by LicenseParameter values. validate runs a fixed chain of checks: product
 * and version, presence of MACs or a licensee entry, deadline, then hardware. It returns the first
 * failing LicenseValidationResult, or the hardware result when all pass. isValidForCurrentInstance
 * runs only the hardware and deadline checks. The deadline parameter holds epoch seconds and is
 * parsed again by each check that reports an expiration.
 */
package de.fenreren.opcdaproxy.license;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class LicenseV1 implements License {
    /**
     * Assumed when the payload has no product.code entry, and also the code that
     * validateLicenseForCurrentProduct checks against.
     */
    private static final String PRODUCT_CODE =  "CONNECT_OPC_GATEWAY";
    private List<String> macAddresses;
    private Map<String, String> parameters;

    /**
     * transient keeps Gson from reading or writing this field; fromLicenseFile sets it after
     * parsing, from the file's signature bytes.
     */
    private transient String licenseSignature;

    /**
     * Empty defaults leave non-null collections for the checks when the JSON omits either field.
     */
    public LicenseV1() {
        macAddresses = Collections.emptyList();
        parameters = Collections.emptyMap();
    }

    private LicenseV1(
            List<String> macAddresses,
            Map<String, String> parameters,
            String licenseSignature,
            long expiration
    ) {
        this.macAddresses = macAddresses;
        this.parameters = parameters;
        this.licenseSignature = licenseSignature;
    }

    static LicenseV1 fromLicenseFile(LicenseV1File licenseV1File) {
        // The payload bytes are decoded as UTF-8 JSON. Malformed JSON makes Gson throw, and the
        // exception passes up through readLicense.
        LicenseV1 licenseV1 = new Gson().fromJson(new String(licenseV1File.getLicenseBytes(), StandardCharsets.UTF_8), LicenseV1.class);
        licenseV1.checkFitsMachine();
        // getLicenseId falls back to this value, "@" followed by the Base64 signature, when the
        // payload has no license.id.
        licenseV1.setLicenseSignature("@" + Base64.getEncoder().encodeToString(licenseV1File.getLicenseSignature()));
        return licenseV1;
    }

    @Override
    public LicenseValidationResult validate() {
        // Each step returns early on failure, so the reported reason comes from the first check
        // that failed.
        LicenseValidationResult licenseValidForCurrentProduct = validateLicenseForCurrentProduct();
        if (!licenseValidForCurrentProduct.isValid()) {
            return licenseValidForCurrentProduct;
        }

        LicenseValidationResult licenseHasEitherMacOrExpiration = checkHasEitherMacOrExpiration();
        if (!licenseHasEitherMacOrExpiration.isValid()) {
            return licenseHasEitherMacOrExpiration;
        }

        LicenseValidationResult expirationResult = checkExpiration();
        if (!expirationResult.isValid()) {
            return expirationResult;
        }
        return checkFitsMachine();
    }

    /**
     * Fails only when the MAC list is empty and there is no licensee.name entry. Otherwise it
     * passes and attaches the deadline as an Instant when one is present.
     */
    private LicenseValidationResult checkHasEitherMacOrExpiration() {
        if (macAddresses.isEmpty() && !parameters.containsKey(LicenseParameter.LICENSEE.getKey()))
            return new LicenseValidationResult(false, "License has neither expiration date nor specifies MAC-Addresses nor Config-Hash.", Optional.empty());

        if (parameters.containsKey(LicenseParameter.DEADLINE.getKey()))
            return new LicenseValidationResult(true, "License has expiration date and either specifies MAC-Addresses or Config-Hash or is Unlimited for customer.", Optional.of(Instant.ofEpochSecond(Long.parseLong(parameters.get(LicenseParameter.DEADLINE.getKey())))));
        else
            return new LicenseValidationResult(true, "License has either specifies MAC-Addresses or Config-Hash or is Unlimited for customer.", Optional.empty());
    }

    @Override
    public List<String> getMacAddresses() {
        return macAddresses;
    }

    public void setMacAddresses(List<String> macAddresses) {
        this.macAddresses = macAddresses;
    }

    /**
     * isAfter is strict, so a deadline equal to the current epoch second already counts as
     * expired.
     */
    private LicenseValidationResult checkExpiration() {
        // without deadline the license never expires
        if (!parameters.containsKey(LicenseParameter.DEADLINE.getKey())) {
            return new LicenseValidationResult(true, "License has no expiration date.", Optional.empty());
        }
        // A non-numeric deadline throws NumberFormatException here, and the exception passes out
        // of validate.
        Instant expirationDate = Instant.ofEpochSecond(Long.parseLong(parameters.get(LicenseParameter.DEADLINE.getKey())));
        if (expirationDate.isAfter(Instant.now()))
            return new LicenseValidationResult(true, "License is not yet expired.", Optional.of(expirationDate));

        return new LicenseValidationResult(false, "License is expired.", Optional.empty());
    }

    /**
     * An empty MAC list skips hardware binding entirely. Otherwise one address shared between the
     * host and the license is enough to pass.
     */
    private LicenseValidationResult checkFitsMachine() {
        // no allowed mac addresses; do not check these
        if (macAddresses.isEmpty()) {
            // check if it has expiration date
            if (parameters.containsKey(LicenseParameter.DEADLINE.getKey())) {
                return new LicenseValidationResult(true, "OK", Optional.of(Instant.ofEpochSecond(Long.parseLong(parameters.get(LicenseParameter.DEADLINE.getKey())))));
            }

            return new LicenseValidationResult(true, "OK", Optional.empty());
        }

        // filter the addresses on the current host
        Collection<String> hardwareMacAddresses = LicenseUtils.collectHardwareAddresses();
        // retainAll trims the set freshly built by collectHardwareAddresses. filterMacs normalizes
        // the license entries first, so delimited or upper-case MACs in the payload still match.
        hardwareMacAddresses.retainAll(LicenseUtils.filterMacs(macAddresses));

        if (hardwareMacAddresses.isEmpty()){
            return new LicenseValidationResult(false, "Hardware not licensed", Optional.empty());
        }

        // check if it has expiration date
        if (parameters.containsKey(LicenseParameter.DEADLINE.getKey())) {
            return new LicenseValidationResult(true, "OK", Optional.of(Instant.ofEpochSecond(Long.parseLong(parameters.get(LicenseParameter.DEADLINE.getKey())))));
        }
        return new LicenseValidationResult(true, "OK", Optional.empty());
    }

    /**
     * Unlike validate, this skips the product check and the MAC-or-licensee check.
     */
    @Override
    public LicenseValidationResult isValidForCurrentInstance() {
        // check for valid hardware
        LicenseValidationResult licenseValidationResult = checkFitsMachine();
        if (!licenseValidationResult.isValid()) {
            return licenseValidationResult;
        }
        // check for valid expiration date
        return checkExpiration();
    }
    @Override
    public boolean hasExpirationDate() {
        return parameters.containsKey(LicenseParameter.DEADLINE.getKey());
    }

    @Override
    public long getExpirationDate() {
        if (hasExpirationDate()) {
            return Long.parseLong(parameters.get(LicenseParameter.DEADLINE.getKey()));
        } else {
            return 0;
        }
    }

    /**
     * Passes when the payload's product code matches PRODUCT_CODE and its licensed major version
     * is at least 1. The deadline is attached when present.
     */
    public LicenseValidationResult validateLicenseForCurrentProduct() {
        boolean licenseValidForProduct = isLicenseValidForProduct(PRODUCT_CODE, 1);
        if (!licenseValidForProduct) {
            return new LicenseValidationResult(false, "License not valid for " + PRODUCT_CODE + " at version 2", Optional.empty());
        }
        // check if it has expiration date
        if (parameters.containsKey(LicenseParameter.DEADLINE.getKey())) {
            return new LicenseValidationResult(true, "OK", Optional.of(Instant.ofEpochSecond(Long.parseLong(parameters.get(LicenseParameter.DEADLINE.getKey())))));
        }
        return new LicenseValidationResult(true, "OK", Optional.empty());
    }

    @Override
    public boolean isLicenseValidForProduct(String productCode, int majorVersion) {
        // Missing entries default to PRODUCT_CODE and major version 1. A payload with
        // product.version.major 3 passes a request for 2 but not for 4, because only a licensed
        // version below the requested one fails. A non-numeric version throws
        // NumberFormatException.
        String productCodeLicensed = parameters.getOrDefault(LicenseParameter.PRODUCT_CODE.getKey(), PRODUCT_CODE);
        int majorVersionLicensed = Integer.parseInt(parameters.getOrDefault(LicenseParameter.PRODUCT_MAJOR_VERSION.getKey(), "1"));
        if (majorVersionLicensed<majorVersion) return false;
        if (!productCode.trim().equalsIgnoreCase(productCodeLicensed)) return false;
        return true;
    }

    @Override
    public String getLicenseId() {
        // Prefers the payload's license.id and falls back to the signature-derived value set in
        // fromLicenseFile.
        return parameters.getOrDefault(LicenseParameter.LICENSE_ID.getKey(), licenseSignature);
    }

    @Override
    public String getLicensee() {
        return parameters.getOrDefault(LicenseParameter.LICENSEE.getKey(), "");
    }
    @Override
    public String getLicensePurpose() {
        return parameters.getOrDefault(LicenseParameter.LICENSEE_PURPOSE.getKey(), "");
    }

    @Override
    public int getMajorVersionLicensed() {
        // Defaults to 2 when the payload has no product.version.major entry.
        return Integer.parseInt(parameters.getOrDefault(LicenseParameter.PRODUCT_MAJOR_VERSION.getKey(), "2"));
    }

    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    public void setLicenseSignature(String licenseSignature) {
        this.licenseSignature = licenseSignature;
    }
}
