/*
 * Holds the two length-prefixed byte blocks of a version-2 license: the JSON payload and its
 * signature. It checks the signature against the payload using a Signature that the caller has
 * already initialized for verification.
 */
package de.fenreren.opcdaproxy.license;

import java.io.DataInputStream;
import java.io.IOException;
import java.security.Signature;
import java.security.SignatureException;

public class LicenseV1File {
    private final byte[] licenseBytes;
    private final byte[] licenseSignature;

    LicenseV1File(byte[] licenseBytes, byte[] licenseSignature) {
        this.licenseBytes = licenseBytes;
        this.licenseSignature = licenseSignature;
    }

    /**
     * Reads an int length and then that many bytes, twice. A truncated stream throws EOFException,
     * and a negative length throws NegativeArraySizeException.
     */
    static LicenseV1File fromStream(DataInputStream licenseStream) throws IOException {
        byte[] license = new byte[licenseStream.readInt()];
        licenseStream.readFully(license);
        byte[] licenseSignature = new byte[licenseStream.readInt()];
        licenseStream.readFully(licenseSignature);

        return new LicenseV1File(license, licenseSignature);
    }


    boolean verify(Signature sign) throws SignatureException {
        sign.update(licenseBytes);
        return sign.verify(licenseSignature);
    }

    public byte[] getLicenseBytes() {
        return licenseBytes;
    }

    public byte[] getLicenseSignature() {
        return licenseSignature;
    }
}
