/*
 * Keeps the OPC UA server's certificates in a PKCS12 keystore that holds one RSA key pair and any
 * number of self-signed certificates for that key. The constructor loads or creates the keystore,
 * then indexes its usable certificates into a date-sorted list and a Milo
 * DefaultCertificateManager. ensureCertificatesExistForHostnames adds and saves a certificate when
 * no unexpired one covers a set of hostnames. The lookup methods choose from the list, and the
 * CertificateManager methods answer thumbprint queries from the Milo manager.
 */
package de.fenreren.opcdaproxy.ua;

import de.fenreren.opcdaproxy.config.FileTool;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;
import org.eclipse.milo.opcua.stack.core.security.CertificateManager;
import org.eclipse.milo.opcua.stack.core.security.DefaultCertificateManager;
import org.eclipse.milo.opcua.stack.core.types.builtin.ByteString;
import org.eclipse.milo.opcua.stack.core.util.DigestUtil;
import org.eclipse.milo.opcua.stack.core.util.NonceUtil;
import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateBuilder;
import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerCertificateLoader implements CertificateManager {
    private static final Logger LOG;

    /**
     * fingerprint is the keystore alias: "key_pair" for the private-key entry, otherwise the hex
     * SHA-1 of the encoded certificate. creationDate is the notBefore for certificates read at
     * startup, but the keystore entry date for ones added later.
     */
    public record CertRecord(String fingerprint, X509Certificate certificate,
                             X509Certificate[] certificateChain, Set<String> hostnames, Date creationDate) {

    }

    static {
        // Registered once, when the class loads, before any certificate is built or parsed.
        Security.addProvider(new BouncyCastleProvider());

        try {
            // Waits up to ten seconds for Milo's secure random source to be seeded; failure or
            // timeout terminates the JVM with status -1.
            NonceUtil.blockUntilSecureRandomSeeded(10, TimeUnit.SECONDS);
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            e.printStackTrace();
            System.exit(-1);
        }

        LOG = LoggerFactory.getLogger(ServerCertificateLoader.class);
        IP_ADDR_PATTERN = Pattern.compile("^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");
    }

    private static final String KEY_ALIAS = "key_pair";

    private final String applicationUri;
    private final String serverName;
    private final String manufacturer;

    private final Path keystorePath;
    private final String keystorePassword;
    private final KeyStore keyStore;
    private final KeyPair keyPair;
    /**
     * Indexed certificates, sorted ascending by creationDate again after every addition.
     */
    private final List<CertRecord> certificates;

    /**
     * Mirrors the list, with each certificate paired with keyPair, for the thumbprint lookups.
     */
    private final DefaultCertificateManager miloCertificateManager;

    private static final Pattern IP_ADDR_PATTERN;

    public ServerCertificateLoader(
            String applicationUri,
            String serverName,
            String manufacturer,
            Iterable<String> hostnames,
            Path keystorePath,
            String keystorePassword) throws Exception {
        this.applicationUri = applicationUri;
        this.serverName = serverName;
        this.manufacturer = manufacturer;
        this.keystorePath = keystorePath;
        this.keystorePassword = keystorePassword;

        certificates = new ArrayList<>();
        miloCertificateManager = new DefaultCertificateManager();
        keyStore = KeyStore.getInstance("PKCS12");

        // Remove bogus file if it exists and is empty
        if (Files.isReadable(this.keystorePath) && Files.size(this.keystorePath) == 0) {
            Files.delete(this.keystorePath);
        }

        if (Files.isReadable(this.keystorePath)) {
            try (InputStream inputStream = Files.newInputStream(this.keystorePath)) {
                keyStore.load(inputStream, keystorePassword.toCharArray());
            }

            // Only the KEY_ALIAS entry holds a private key, so this one key pair serves every
            // certificate.
            PrivateKey privateKey = (PrivateKey) keyStore.getKey(KEY_ALIAS, keystorePassword.toCharArray());
            PublicKey publicKey = keyStore.getCertificate(KEY_ALIAS).getPublicKey();
            this.keyPair = new KeyPair(publicKey, privateKey);
        } else {
            keyStore.load(null, keystorePassword.toCharArray());
            // this.keyPair must be set before makeCertificate, which builds the certificate from
            // it.
            KeyPair keyPair = SelfSignedCertificateGenerator.generateRsaKeyPair(2048);
            this.keyPair = keyPair;
            X509Certificate x509Certificate = makeCertificate(hostnames);

            keyStore.setKeyEntry(KEY_ALIAS, keyPair.getPrivate(), keystorePassword.toCharArray(),
                    new Certificate[]{x509Certificate});

            // Saved before indexing, so a restart reloads this key instead of generating another.
            saveKeyStore();
        }

        loadCertsFromKeyStore(hostnames);
    }

    /**
     * Each SAN is a two-element list of type tag and value. A URI SAN other than applicationUri
     * drops the whole certificate, DNS and IP SANs are collected, and other types are ignored. A
     * certificate with no DNS or IP name is neither listed nor registered.
     */
    private void loadCertsFromKeyStore(Iterable<String> hostnames) throws Exception {
        // load all SANs
        certLoop: for (String alias : Collections.list(keyStore.aliases())) {
            Certificate certificate = keyStore.getCertificate(alias);
            if (certificate instanceof X509Certificate x509Certificate) {
                List<String> certHostnames = new ArrayList<>();
                for (List<?> alternativeName : x509Certificate.getSubjectAlternativeNames()) {
                    if (alternativeName == null || alternativeName.size() != 2) continue;

                    String altNameValue = String.valueOf(alternativeName.get(1));
                    if (Objects.equals(alternativeName.get(0), GeneralName.uniformResourceIdentifier)) {
                        if (!applicationUri.equals(altNameValue)) {
                            LOG.info("Found certificate with application URI mismatch: {} instead of expected {}",
                                    altNameValue, applicationUri);
                            continue certLoop;
                        }
                    } else if (Objects.equals(alternativeName.get(0), GeneralName.dNSName)) {
                        certHostnames.add(altNameValue);
                    } else if (Objects.equals(alternativeName.get(0), GeneralName.iPAddress)) {
                        certHostnames.add(altNameValue);
                    }
                }

                if (!certHostnames.isEmpty()) {
                    certificates.add(
                            new CertRecord(
                                    alias,
                                    x509Certificate,
                                    new X509Certificate[]{x509Certificate},
                                    Set.copyOf(certHostnames),
                                    x509Certificate.getNotBefore()
                            )
                    );

                    // Every certificate is paired with the one shared key pair.
                    miloCertificateManager.add(keyPair, x509Certificate);
                }
            }
        }

        certificates.sort(Comparator.comparing(CertRecord::creationDate));
    }

    private void saveKeyStore() throws Exception {
        FileTool.atomicReplaceOutputStream(keystorePath,outputStream -> keyStore.store(outputStream, keystorePassword.toCharArray()));
    }

    public void ensureCertificatesExistForHostnames(Collection<String> hostnames) throws Exception {
        Date now = new Date();
        boolean foundCoveringCert = certificates.stream()
                .filter(cr -> cr.certificate().getNotAfter().after(now))
                .anyMatch(c -> c.hostnames().containsAll(hostnames));

        if (!foundCoveringCert) {
            LOG.info("Available Certificates are missing some endpoint names of {}, generating additional cert", hostnames);

            X509Certificate x509Certificate = makeCertificate(hostnames);
            String fingerprint = Hex.toHexString(ByteString.of(DigestUtil.sha1(
                    x509Certificate.getEncoded())).bytesOrEmpty());

            // Stored as a certificate-only entry under its fingerprint; the private key stays
            // under KEY_ALIAS.
            keyStore.setCertificateEntry(fingerprint, x509Certificate);

            // If saving throws, the list and the Milo manager are left unchanged.
            saveKeyStore();

            Date creationDate = keyStore.getCreationDate(fingerprint);

            certificates.add(
                    new CertRecord(fingerprint, x509Certificate, new X509Certificate[]{x509Certificate}, Set.copyOf(hostnames), creationDate)
            );
            certificates.sort(Comparator.comparing(CertRecord::creationDate));

            miloCertificateManager.add(keyPair, x509Certificate);
        }
    }

    /**
     * Among unexpired certificates that list every name, returns the one with the latest notAfter.
     * With the 100-year validity used here, that is usually the newest certificate. Throws
     * IllegalArgumentException if none qualifies.
     */
    public CertRecord getNewestCertificateCoveringAllHostnames(Collection<String> hostnames) {
        return certificates.stream()
                .filter(cr -> cr.hostnames().containsAll(hostnames))
                .filter(cr -> cr.certificate().getNotAfter().after(new Date()))
                .max(Comparator.comparingLong(cr -> cr.certificate().getNotAfter().getTime()))
                .orElseThrow(IllegalArgumentException::new);
    }

    /**
     * Uses the same filter for a single name, but picks the earliest notAfter and returns empty
     * rather than throwing.
     */
    public Optional<CertRecord> getOldestCertificateWithHostname(String hostname) {
        return certificates.stream()
                .filter(cr -> cr.hostnames().contains(hostname))
                .filter(cr -> cr.certificate().getNotAfter().after(new Date()))
                .min(Comparator.comparingLong(cr -> cr.certificate().getNotAfter().getTime()));
    }

    /**
     * Each hostname becomes an IP SAN if IP_ADDR_PATTERN matches it whole, otherwise a DNS SAN.
     * The result is not stored here; callers add it to the keystore.
     */
    private X509Certificate makeCertificate(Iterable<String> hostnames) throws Exception {
        SelfSignedCertificateBuilder builder = new SelfSignedCertificateBuilder(keyPair)
                .setCommonName(serverName)
                .setOrganization(manufacturer)
                .setApplicationUri(applicationUri)
                .setValidityPeriod(Period.ofYears(100));

        for(String hostname : hostnames) {
            if(IP_ADDR_PATTERN.asMatchPredicate().test(hostname)) {
                builder.addIpAddress(hostname);
            } else {
                builder.addDnsName(hostname);
            }
        }

        X509Certificate certificate = builder.build();
        // The fingerprint serves only the log line.
        String alias = Hex.toHexString(ByteString.of(DigestUtil.sha1(
                certificate.getEncoded())).bytesOrEmpty());
        LOG.info("Generated Certificate {} for Endpoints {}", alias, hostnames);

        return certificate;
    }

    /**
     * Makes the same choice as getOldestCertificateWithHostname, but throws
     * IllegalArgumentException when nothing matches and logs the certificate it picks.
     */
    public CertRecord getCertificateForHostname(String hostname) {
        CertRecord cert = certificates.stream()
                .filter(cr -> cr.hostnames().contains(hostname))
                .filter(cr -> cr.certificate().getNotAfter().after(new Date()))
                .min(Comparator.comparingLong(cr -> cr.certificate().getNotAfter().getTime()))
                .orElseThrow(IllegalArgumentException::new);

        LOG.info("Using cert {} for hostname {} generated on {}",
                cert.fingerprint(), hostname, cert.creationDate());
        return cert;
    }

    /**
     * The Milo manager knows only the certificates indexed at startup or added at runtime.
     */
    @Override
    public Optional<KeyPair> getKeyPair(ByteString thumbprint) {
        return miloCertificateManager.getKeyPair(thumbprint);
    }

    @Override
    public Optional<X509Certificate> getCertificate(ByteString thumbprint) {
        return miloCertificateManager.getCertificate(thumbprint);
    }

    @Override
    public Optional<X509Certificate[]> getCertificateChain(ByteString thumbprint) {
        return miloCertificateManager.getCertificateChain(thumbprint);
    }

    @Override
    public Set<KeyPair> getKeyPairs() {
        return miloCertificateManager.getKeyPairs();
    }

    @Override
    public Set<X509Certificate> getCertificates() {
        return miloCertificateManager.getCertificates();
    }

    public KeyPair getKeyPair() {
        return keyPair;
    }

    public String getApplicationUri() {
        return applicationUri;
    }
}
