/*
 * Keeps one trust store file and a map of server certificates waiting for approval. The
 * constructor loads the store from the configured location and password, or creates a new one when
 * no file exists. readCerts connects to an https server while accepting any chain and passes the
 * presented certificates to addPendingCerts, which keeps only those not already in the store,
 * keyed by lowercase subject name. trustPendingCert and trustAllCerts then move pending entries
 * into the store. Every call that changes the store rewrites the whole file through save.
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertManager {
	private static final Logger LOGGER = LoggerFactory.getLogger(CertManager.class);
	private static CertManager instance;
	/**
	 * Keys are lowercase subject names, and every alias passed in from outside is lowercased
	 * before lookup, so callers may use any case.
	 */
	private final Map<String, Certificate> pending;
	/**
	 * Stays null if create or load throws, because both only log their errors; later calls on the
	 * store would then fail.
	 */
	private KeyStore trustStore;
	private String location;
	private String password;

	private CertManager() {
		CertManager.LOGGER.info("Initialising TrustStore...");
		pending = new HashMap<>();

		location = ServiceConfiguration.getTrustLocation();
		password = ServiceConfiguration.getTrustPass();

		Path path = Paths.get(location);
		// A missing or empty location leads to a new store whose location and password replace the
		// configured ones.
		if (StringUtils.isEmpty(location) || Files.notExists(path)) {
			create();
		} else {
			load();
		}
	}

	/**
	 * Built on the first call; every later call returns that same instance and its pending map.
	 */
	public static CertManager getInstance() {
		if (instance == null) {
			instance = new CertManager();
		}
		return instance;
	}

	public KeyStore getTrustStore() {
		return trustStore;
	}

	/**
	 * Builds a fresh map on each call, so changing the result leaves the store untouched.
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
		// Lowercased to match the aliases set by trustPendingCert and
		// addX509CertificateToTrustStore.
		trustStore.deleteEntry(alias.toLowerCase());
		save();
	}

	public void trustPendingCert(String alias) throws KeyStoreException {
		// A missing alias or a non-X.509 entry makes the method do nothing.
		Certificate cert = pending.get(alias.toLowerCase());
		if (cert instanceof X509Certificate x509) {
			// Derived the same way as the pending key, so the store alias equals the lowercase key
			// the certificate was pending under.
			String certAlias = x509.getSubjectX500Principal().getName().toLowerCase();
			LOGGER.info("Trusting Certificate: " + certAlias);
			trustStore.setCertificateEntry(certAlias, cert);
			save();
			// Passes the caller's alias on; deletePendingCert lowercases it again.
			deletePendingCert(alias);
		}
	}

	public void trustAllCerts() throws KeyStoreException {
		// Iterate over a copy, as trusting a certificate removes it from the pending map
		for (String alias : new ArrayList<>(pending.keySet())) {
			trustPendingCert(alias);
		}
	}

	/**
	 * Parses the bytes as a single certificate; an existing entry with the same subject name is
	 * overwritten.
	 */
	public void addX509CertificateToTrustStore(byte[] bytes) throws KeyStoreException, CertificateException {
		InputStream stream = new ByteArrayInputStream(bytes);
		CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
		Certificate cert = certificateFactory.generateCertificate(stream);

		if (cert instanceof X509Certificate x509) {
			String certAlias = x509.getSubjectX500Principal().getName().toLowerCase();
			LOGGER.info("Adding Certificate: " + certAlias);
			trustStore.setCertificateEntry(certAlias, cert);
			save();
		}
	}

	/**
	 * Reads the certificates of an https server into the pending list. The connection trusts any certificate, so it
	 * carries no credentials; a server that asks for them (401) has shown its certificates all the same.
	 */
	public void readCerts(URL url) throws IOException, GeneralSecurityException, HSException {
		// A non-https URL returns without reading anything or throwing.
		if (url.openConnection() instanceof HttpsURLConnection httpsConnection) {
			// Accepts any host name so certificates can still be read when the name does not
			// match.
			httpsConnection.setHostnameVerifier((hostname, session) -> true);

			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, new TrustManager[]{new TrustAllManager()}, null);
			httpsConnection.setSSLSocketFactory(sslContext.getSocketFactory());

			// getResponseCode performs the request; 200 or 401 continue, while for example 404
			// throws with the server's message.
			if (httpsConnection.getResponseCode() != HttpURLConnection.HTTP_OK && httpsConnection.getResponseCode() != HttpURLConnection.HTTP_UNAUTHORIZED) {
				throw new HSException(httpsConnection.getResponseMessage());
			}

			Certificate[] certificates = httpsConnection.getServerCertificates();
			addPendingCerts(certificates);
		}
	}

	private void addPendingCerts(Certificate[] certs) throws KeyStoreException {
		for (Certificate cert : certs) {
			if (cert instanceof X509Certificate x509) {
				String certAlias = x509.getSubjectX500Principal().getName().toLowerCase();

				// A certificate seen again replaces the pending entry under the same key.
				if (untrustedCert(cert)) {
					LOGGER.info("Adding Pending Certificate: " + certAlias);
					pending.put(certAlias, cert);
				} else {
					LOGGER.info("Skipping; already trusted Certificate: " + certAlias);
				}
			}
		}
	}

	private boolean untrustedCert(Certificate cert) throws KeyStoreException {
		// getCertificateAlias gives null when no entry matches, which isEmpty treats as untrusted.
		String alias = trustStore.getCertificateAlias(cert);
		return StringUtils.isEmpty(alias);
	}

	public void clearPending() {
		pending.clear();
	}

	public Map<String, Certificate> listPendingCerts() {
		// Returns the live map, so changes by the caller alter the pending set itself.
		return pending;
	}

	public void deletePendingCert(String alias) {
		pending.remove(alias.toLowerCase());
	}

	/**
	 * Uses a fixed path relative to the working directory and a new 16-character password; both
	 * reach the configuration only after the empty store is written.
	 */
	private void create() {
		location = "./etc/truststore.jks";
		password = CertManager.generatePassword(16);

		try {
			File file = new File(location);
			LOGGER.info("Creating TrustStore: " + file.getAbsolutePath());
			// For this path the parent is "./etc".
			Files.createDirectories(Paths.get(location).getParent());
		} catch (IOException e) {
			LOGGER.error("Unable to create directory for TrustStore: " + e.getLocalizedMessage(), e);
		}

		try (FileOutputStream stream = new FileOutputStream(location)) {
			trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading from null initialises an empty store before it is written out.
			trustStore.load(null, password.toCharArray());
			trustStore.store(stream, password.toCharArray());

			ServiceConfiguration.setTrustLocation(location);
			ServiceConfiguration.setTrustPass(password);
		} catch (Exception e) {
			LOGGER.error("Unable to create TrustStore: " + e.getLocalizedMessage(), e);
		}
	}

	private void load() {
		LOGGER.info("Loading TrustStore: " + location);
		try (FileInputStream stream = new FileInputStream(location)) {
			trustStore = KeyStore.getInstance("JKS");
			trustStore.load(stream, password.toCharArray());
		} catch (Exception e) {
			LOGGER.error("Unable to load TrustStore: " + e.getLocalizedMessage(), e);
		}
	}

	private void save() {
		LOGGER.info("Saving TrustStore: " + location);
		// Truncates and rewrites the file under the same password on every change.
		try (FileOutputStream stream = new FileOutputStream(location)) {
			trustStore.store(stream, password.toCharArray());
		} catch (Exception e) {
			LOGGER.error("Unable to save TrustStore: " + e.getLocalizedMessage(), e);
		}
	}

	// Printable ASCII, without quotes, slash and backslash
	public static String generatePassword(int length) {
		// Collects 89 allowed characters from the ranges below.
		List<Character> characters = new ArrayList<>();

		characters.add((char) 33);

		for (int i = 35; i <= 38; i++) {
			characters.add((char) i);
		}

		for (int i = 40; i <= 46; i++) {
			characters.add((char) i);
		}

		for (int i = 48; i <= 91; i++) {
			characters.add((char) i);
		}

		for (int i = 93; i <= 95; i++) {
			characters.add((char) i);
		}

		for (int i = 97; i <= 126; i++) {
			characters.add((char) i);
		}

		String chars = characters.stream().map(String::valueOf).collect(Collectors.joining());
		// With start and end both 0, characters are drawn from the whole array, using
		// SecureRandom.
		return RandomStringUtils.random(length, 0, 0, false, false, chars.toCharArray(), new SecureRandom());
	}

	/**
	 * Throws from no check; the last server chain it sees becomes the accepted issuers, which stay
	 * null before any handshake.
	 */
	private static class TrustAllManager implements X509TrustManager {
		private X509Certificate[] accepted;

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
			// Do Nothing
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) {
			accepted = chain;
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return accepted;
		}
	}
}
