/*
 * Manages a keystore file used as the service's truststore, together with an in-memory map of
 * server certificates waiting to be trusted. The lazily created single instance loads the
 * configured store, or creates a new one with a random password at a fixed path when no location
 * is configured or the file does not exist. readCerts collects an HTTPS server's untrusted X.509
 * certificates into the pending map, keyed by the lowercased subject name, and trustPendingCert or
 * trustAllCerts moves them into the store. Every change to the store is written back to disk
 * through save.
 */
package com.telsalix.search.security;

import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
    In reference to SSL certificates:

    CN = Common Name
    DC = Domain Component
 */
public class CertManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(CertManager.class);
    /**
     * Set on the first getInstance call and reused for every later call.
     */
    private static CertManager INSTANCE;

    private String location;
    private String password;
    private KeyStore trustStore;
    /**
     * Certificates collected by readCerts that are not yet trusted, keyed by lowercased subject
     * name.
     */
    private final Map<String, Certificate> pending;

    private CertManager() {
        LOGGER.info("Initialising TrustStore...");
        this.pending = new HashMap<>();
        this.location = ServiceConfiguration.getTrustLocation();
        this.password = ServiceConfiguration.getTrustPass();
        Path path = Paths.get(this.location);
        if (StringUtils.isEmpty(this.location) || Files.notExists(path)) {
            create();
        } else {
            load();
        }
    }

    public static CertManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CertManager();
        }
        return INSTANCE;
    }

    public KeyStore getTrustStore() {
        return this.trustStore;
    }

    /**
     * Builds a new alias-to-certificate map from the store each time it is called.
     */
    public Map<String, Certificate> getCerts() throws KeyStoreException {
        List<String> aliases = Collections.list(trustStore.aliases());
        Map<String, Certificate> certificates = new HashMap<>();
        for (String alias : aliases) {
            Certificate cert = trustStore.getCertificate(alias);
            certificates.put(alias, cert);
        }
        return certificates;
    }

    public void deleteCert(String alias) throws KeyStoreException {
        // Aliases are lowercased to match how this class stores entries.
        this.trustStore.deleteEntry(alias.toLowerCase());
        save();
    }

    public void trustPendingCert(String alias) throws KeyStoreException {
        Certificate cert = this.pending.get(alias.toLowerCase());
        // An unknown alias returns null, which fails the instanceof test, so nothing happens.
        if (cert instanceof X509Certificate x509) {
            // The store alias is the lowercased subject name, e.g. "cn=build,dc=example,dc=com".
            String certAlias = x509.getSubjectX500Principal().getName().toLowerCase();
            LOGGER.info("Trusting Certificate: " + certAlias);
            this.trustStore.setCertificateEntry(certAlias, cert);
            save();
            // The certificate leaves pending only after it has been stored and saved.
            deletePendingCert(alias);
        }
    }

    public void trustAllCerts() throws KeyStoreException {
        // Iterate over a copy, as trusting a certificate removes it from pending
        for (Map.Entry<String, Certificate> entry : new HashMap<>(pending).entrySet()) {
            trustPendingCert(entry.getKey());
        }
    }

    public void addX509CertificateToTrustStore(byte[] bytes) throws KeyStoreException, CertificateException {
        InputStream stream = new ByteArrayInputStream(bytes);
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        Certificate cert = certificateFactory.generateCertificate(stream);
        // A certificate that is not X.509 is ignored without an error.
        if (cert instanceof X509Certificate x509) {
            String certAlias = x509.getSubjectX500Principal().getName().toLowerCase();
            LOGGER.info("Adding Certificate: " + certAlias);
            // setCertificateEntry replaces any existing entry with the same alias.
            this.trustStore.setCertificateEntry(certAlias, cert);
            save();
        }
    }

    /**
     * Reads the certificates of an https server into the pending list. The connection trusts any certificate, so it
     * carries no credentials; a server that asks for them (401) has shown its certificates all the same.
     */
    public void readCerts(URL url) throws IOException, GeneralSecurityException, HSException {
        // A URL that does not open an HttpsURLConnection does nothing.
        if (url.openConnection() instanceof HttpsURLConnection httpsConnection) {
            httpsConnection.setHostnameVerifier((hostname, session) -> true);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{new CertManager.TrustAllManager()}, null);
            httpsConnection.setSSLSocketFactory(sslContext.getSocketFactory());
            // Reading the response code makes the connection and the TLS handshake; only 200 and
            // 401 go on to read certificates.
            if (httpsConnection.getResponseCode() != HttpURLConnection.HTTP_OK && httpsConnection.getResponseCode() != HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new HSException(httpsConnection.getResponseMessage());
            } else {
                // getServerCertificates returns the chain the server presented during the
                // handshake.
                Certificate[] certificates = httpsConnection.getServerCertificates();
                addPendingCerts(certificates);
            }
        }
    }

    private void addPendingCerts(Certificate[] certs) throws KeyStoreException {
        for (Certificate cert : certs) {
            if (cert instanceof X509Certificate x509) {
                String certAlias = x509.getSubjectX500Principal().getName().toLowerCase();
                // Certificates already in the store are skipped, so pending only holds new ones.
                if (untrustedCert(cert)) {
                    LOGGER.info("Adding Pending Certificate: " + certAlias);
                    // A later certificate with the same subject name replaces an earlier pending
                    // one.
                    this.pending.put(certAlias, cert);
                } else {
                    LOGGER.info("Skipping; already trusted Certificate: " + certAlias);
                }
            }
        }
    }

    private boolean untrustedCert(Certificate cert) throws KeyStoreException {
        String alias = trustStore.getCertificateAlias(cert);
        // getCertificateAlias returns null when no entry matches, and isEmpty treats null as
        // empty.
        return StringUtils.isEmpty(alias);
    }

    public void clearPending() {
        pending.clear();
    }

    public Map<String, Certificate> listPendingCerts() {
        // The live map is returned, so changes made by the caller affect pending directly.
        return this.pending;
    }

    public void deletePendingCert(String alias) {
        pending.remove(alias.toLowerCase());
    }

    private void create() {
        // A new store always goes to this relative path with a fresh 16-character password,
        // replacing a configured location that did not exist.
        location = "./etc/truststore.jks";
        password = generatePassword(16);
        try {
            File file = new File(location);
            LOGGER.info("Creating TrustStore: " + file.getAbsolutePath());
            Files.createDirectories(Paths.get(location).getParent());
        } catch (IOException e) {
            // A failure here is only logged, and the code still tries to write the store.
            LOGGER.error("Unable to create directory for TrustStore: " + e.getLocalizedMessage(), e);
        }
        try (FileOutputStream stream = new FileOutputStream(location)) {
            this.trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading from a null stream initialises an empty keystore, which is then written to
            // disk.
            this.trustStore.load(null, password.toCharArray());
            this.trustStore.store(stream, password.toCharArray());
            // The new location and password are saved to configuration so that later starts load
            // this file instead of creating another one.
            ServiceConfiguration.setTrustLocation(location);
            ServiceConfiguration.setTrustPass(password);
        } catch (Exception e) {
            LOGGER.error("Unable to create TrustStore: " + e.getLocalizedMessage(), e);
        }
    }

    private void load() {
        LOGGER.info("Loading TrustStore: " + location);
        try (FileInputStream stream = new FileInputStream(location)) {
            this.trustStore = KeyStore.getInstance("JKS");
            this.trustStore.load(stream, password.toCharArray());
        } catch (Exception e) {
            LOGGER.error("Unable to load TrustStore: " + e.getLocalizedMessage(), e);
        }
    }

    private void save() {
        LOGGER.info("Saving TrustStore: " + location);
        // The whole store is rewritten to the file on each save.
        try (FileOutputStream stream = new FileOutputStream(location)) {
            trustStore.store(stream, password.toCharArray());
        } catch (Exception e) {
            LOGGER.error("Unable to save TrustStore: " + e.getLocalizedMessage(), e);
        }
    }

    public static String generatePassword(int length) {
        final String PASS_CHARS = "!#$%&()*+,-.0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[]^_abcdefghijklmnopqrstuvwxyz{|}~";
        char[] chars = PASS_CHARS.toCharArray();
        // Characters are picked by index from the set above using SecureRandom.
        return RandomStringUtils.random(length, 0, chars.length - 1, false, false, chars, new SecureRandom());
    }

    /**
     * Accepts any server or client chain; used only by readCerts so a handshake can finish and the
     * certificates can be read.
     */
    private static class TrustAllManager implements X509TrustManager {

        private X509Certificate[] accepted;

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
            // Do nothing
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
            // The last server chain seen is kept and reported as the accepted issuers.
            this.accepted = chain;
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return this.accepted;
        }

    }
}
