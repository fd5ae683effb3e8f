/*
 * Loads a license from a fixed path and prints the absolute path, the license object and its
 * validate result, for manual checking.
 */
package de.fenreren.opcdaproxy.license;

import java.nio.file.Path;

public class TestLicense {


    public static void main(String[] args) {
        Path lPath = Path.of("/AA/AA");
        System.out.println(lPath.toAbsolutePath());

        License license = LicenseUtils.getLicense(lPath);
        System.out.println(license);
        System.out.println(license.validate());
    }
}
