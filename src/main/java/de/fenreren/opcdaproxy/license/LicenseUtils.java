/*
 * Loads and verifies license files and gathers this machine's MAC addresses for hardware binding.
 * getLicense reads a file and passes its text to readLicense, which Base64-decodes it, reads a
 * version int, parses a signed payload through LicenseV1File and checks it with the bundled EC
 * public key before building a LicenseV1. collectHardwareAddresses and filterMacs bring MACs from
 * the system and from a license into the same 12-digit lower-case hex form, so LicenseV1 can
 * intersect the two. Hex handles the byte-to-hex conversion.
 */
package de.fenreren.opcdaproxy.license;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for license processing.
 */
public class LicenseUtils {

    private static final Logger LOG = LoggerFactory.getLogger(LicenseUtils.class);

    /**
     * Accepts exactly 12 lower-case hex digits, the normalized MAC form, so input must already be
     * lower-cased and free of delimiters.
     */
    private static final Predicate<String> MAC_PATTERN = Pattern.compile("^[0-9a-f]{12}$").asPredicate();


    /**
     * Normalizes each entry through filterMac, drops those that fail, and collects the rest into a
     * Set. A delimited entry and its undelimited, upper-case twin therefore collapse into one
     * entry.
     */
    static Collection<String> filterMacs(Collection<String> macs) {
        return macs.stream().map(LicenseUtils::filterMac).filter(Optional::isPresent).map(Optional::get)
                .collect(Collectors.toSet());
    }

    /**
     * The third character is taken as the delimiter only when the trimmed value is 17 characters
     * long, so colon- or dash-separated forms become 12 hex digits. Any other length is tested as
     * is, and anything not matching MAC_PATTERN afterwards yields empty.
     */
    private static Optional<String> filterMac(String mac) {
        mac = mac.trim().toLowerCase();
        // a delimited MAC has length 17
        if (mac.length() == 17) {
            // extract the delimiter
            String delimiter = mac.charAt(2) + "";
            mac = mac.replace(delimiter, "");
        }
        // check allowed characters
        if (MAC_PATTERN.test(mac)) {
            return Optional.of(mac);
        } else {
            return Optional.empty();
        }
    }



    /**
     * Collects the MACs from hardware addresses and normalizes them. The MACs are stored in
     * lower case hexadecimal format without delimiters.
     *
     * @return a list of MAC addresses collected from all of this device's hardware addresses
     */
    public static Collection<String> collectHardwareAddresses() {
        // A Set, so a MAC found both under /sys/class/net and through NetworkInterface is counted
        // once.
        Set<String> addresses = new HashSet<>();

        // read the address files of the network interfaces first
        final Path devNet = Paths.get("/sys/class/net");
        // This sysfs directory exists on Linux; elsewhere the block is skipped and the
        // NetworkInterface pass alone supplies addresses.
        if (devNet.toFile().isDirectory()) {
            String[] addList = devNet.toFile().list();
            if (addList != null) {
                for (String iface : addList) {
                    // Errors are swallowed per interface, so one unreadable address file does not
                    // stop the scan of the others.
                    try {
                        Path ifAddrPath = devNet.resolve(iface).resolve("address");
                        if (ifAddrPath.toFile().isFile()) {
                            // Each line goes through filterMac, so delimited text is normalized
                            // and blank or malformed lines are dropped.
                            for (String addr: Files.readAllLines(ifAddrPath)) {
                                filterMac(addr).ifPresent(addresses::add);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }

        // This second source is Java's own interface list. A failure to enumerate is ignored and
        // leaves whatever the sysfs pass already collected.
        try {
            for (NetworkInterface net : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                try {
                    byte[] macAddress = net.getHardwareAddress();

                    // skip interfaces without hardware address
                    if (macAddress == null) {
                        continue;
                    }

                    // Encoded directly rather than through filterMac, so hardware addresses of any
                    // byte length are kept, not only 6-byte ones.
                    addresses.add(Hex.encode(macAddress).toLowerCase());
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            // ignore
        }

        // Removes the all-zero and all-ones values, so neither can count as a licensed hardware
        // address in LicenseV1's intersection.
        addresses.remove("000000000000");
        addresses.remove("ffffffffffff");

        return addresses;
    }

    /**
     * Reads the license from the given file.
     *
     * @return the license itself
     */
    public static License getLicense(Path licensePath) {
        // Every failure path ends in an InvalidLicense, so callers never receive null. This covers
        // a missing file, unreadable data, a bad signature and an unknown version.
        try {
            // try to load license from file
            if(Files.isRegularFile(licensePath)) {
                LOG.debug("Checking license file {} for valid license", licensePath.toAbsolutePath());
                try {
                    String licenseData = Files.readString(licensePath);
                    Optional<License> license = readLicense(licenseData);
                    if (license.isPresent()) {
                        LOG.debug("Using license from file {}", licensePath.toAbsolutePath());
                        return license.get();
                    }
                } catch (Exception e) {
                    LOG.warn("Error loading license from file {}: {}", licensePath.toAbsolutePath(), e.getMessage());
                }
            }
            LOG.error("Found no license file");
            return new InvalidLicense();
        } catch (Exception e) {
            LOG.error("License error: ", e);
            return new InvalidLicense();
        }
    }

    /**
     * Reads the license from the data
     *
     * @return the license itself
     */
    public static Optional<License> readLicense(String data) throws Exception {
        // All whitespace is stripped first so line-wrapped Base64 text still decodes. Invalid
        // Base64 throws IllegalArgumentException, which reaches the caller.
        byte[] decoded = Base64.getDecoder().decode(data.trim().replaceAll("\\s+",""));

        DataInputStream licenseStream = new DataInputStream(new ByteArrayInputStream(decoded));
        // The verifier is initialized here but fed only inside LicenseV1File.verify, which
        // supplies the payload bytes.
        PublicKey publicKey = readPublicKey();
        Signature sign = Signature.getInstance("SHA256withECDSA");
        sign.initVerify(publicKey);

        License license = null;

        // The leading big-endian int selects the format. 1 is rejected with an exception, 2 is
        // read as a LicenseV1File, and any other value returns empty.
        final int version = licenseStream.readInt();
        if (version == 1){
            throw new RuntimeException("INVALID VERSION");
        } else if (version == 2) {
            LicenseV1File licenseFile = LicenseV1File.fromStream(licenseStream);
            // Only a verified signature produces a LicenseV1; a failed check is logged and yields
            // empty.
            if (licenseFile.verify(sign)){
                license = LicenseV1.fromLicenseFile(licenseFile);
            } else {
                LOG.error("Could not verify signature of licence");
            }
        }

        return Optional.ofNullable(license);
    }

    public void saveLicense(Path dataDirectory, String content) {
        try {
            Files.writeString(Paths.get("license"), content);
        } catch (IOException e) {
            LOG.error("failed to store license to disk", e);
        }
    }

    /**
     * Loads the X.509-encoded EC public key from the classpath; this one key verifies every
     * license read by readLicense.
     */
    private static PublicKey readPublicKey() throws Exception {
        InputStream resourceAsStream = LicenseUtils.class.getResourceAsStream("/publicKey.key");
        return KeyFactory.getInstance("EC")
                .generatePublic(new X509EncodedKeySpec(bufferedInputStreamToByteArray(resourceAsStream)));
    }


    /**
     * Reads in 1024-byte chunks until read returns -1 and returns every byte read. A null stream
     * throws NullPointerException.
     */
    public static byte[] bufferedInputStreamToByteArray(InputStream inputStream) throws IOException {

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        byte[] data = new byte[1024];
        int nRead;
        while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, nRead);
        }

        buffer.flush();

        return buffer.toByteArray();
    }


    /**
     * Lower case base16 encoding and decoding of binary data.
     */
    class Hex {

        private static final char[] HEX_LOOKUP = "0123456789abcdef".toCharArray();

        /**
         * Each byte becomes two characters, high nibble first. Masking with 0xFF keeps negative
         * bytes in 0..255, so byte -1 becomes 255, nibbles 15 and 15, giving "ff".
         */
        public static String encode(byte[] data) {
            char[] hexChars = new char[data.length * 2];
            for (int j = 0; j < data.length; j++) {
                int v = data[j] & 0xFF;
                hexChars[j * 2] = HEX_LOOKUP[v >>> 4];
                hexChars[j * 2 + 1] = HEX_LOOKUP[v & 0x0F];
            }
            return new String(hexChars);
        }


        /**
         * Hex-encodes the UTF-8 bytes of the text, so each ASCII character yields two hex digits.
         */
        public static String encodeUtf8(String data) {
            return encode(data.getBytes(StandardCharsets.UTF_8));
        }


        /**
         * Accepts upper- or lower-case digits: "0aFf" gives bytes 10 and 255, stored as -1. Odd
         * length or a non-hex character throws IllegalArgumentException.
         */
        public static byte[] decode(String hexString) {
            int len = hexString.length();
            if (len % 2 != 0) {
                throw new IllegalArgumentException("hex input needs to be even-length: " + len);
            }
            byte[] out = new byte[len / 2];
            for (int i = 0; i < len; i += 2) {
                int h = hexToBin(hexString.charAt(i));
                int l = hexToBin(hexString.charAt(i + 1));
                out[i / 2] = (byte) ((h << 4) | l);
            }
            return out;
        }


        private static int hexToBin(char ch) {
            if ('0' <= ch && ch <= '9') {
                return ch - '0';
            }
            if ('A' <= ch && ch <= 'F') {
                return ch - 'A' + 10;
            }
            if ('a' <= ch && ch <= 'f') {
                return ch - 'a' + 10;
            }
            throw new IllegalArgumentException("illegal character for hex encoding: " + ch);
        }
    }
}
