/*
 * The outcome of a license check: validity, a reason text and an optional expiry instant.
 */
package de.fenreren.opcdaproxy.license;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Optional;

public record LicenseValidationResult(boolean isValid, String reason,  Optional<Instant> expiration) {
    public long getExpiryInDays() {
        // Counts whole days from now, truncated. It is 0 without an expiry and negative once the
        // expiry has passed.
        return expiration.map(e->ChronoUnit.DAYS.between(Instant.now(), e)).orElse(0L);
    }

    public boolean hasExpiration() {
        return expiration.isPresent();
    }
}
