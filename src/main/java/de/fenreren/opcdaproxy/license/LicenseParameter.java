/*
 * Names the keys of a license's parameter map by their string form. It also maps a raw key back to
 * its constant, falling back to UNDEFINED for anything it does not know.
 */
package de.fenreren.opcdaproxy.license;

public enum LicenseParameter {
    FINGERPRINT("fingerprint"),
    LICENSE_ID("license.id"),
    LICENSE_CREATED("license.created"),
    SERIAL("serial"),
    LAST_VALIDATION("validation.last"),
    TRIAL("feature.trial"),
    UNDEFINED("feature.undefined"),
    DEADLINE("deadline"),
    LICENSEE("licensee.name"),
    PRODUCT_MAJOR_VERSION("product.version.major"),
    PRODUCT_CODE("product.code"),
    LICENSEE_PURPOSE("licensee.purpose");

    private final String value;


    LicenseParameter(String value) {
        this.value = value;
    }

    /**
     * The match ignores case after trimming, so " License.ID " resolves to LICENSE_ID. A null
     * feature throws from trim.
     */
    public static LicenseParameter get(String feature) {
        for (LicenseParameter v : values()) {
            if (v.getValue().equalsIgnoreCase(feature.trim())) {
                return v;
            }
        }
        return UNDEFINED;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns the same string as getValue; LicenseV1 uses getKey for its parameter map lookups.
     */
    public String getKey() {
        return value;
    }
}
