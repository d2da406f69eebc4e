/*
 * Holds the service's settings in one static, process-wide properties object that every getter and
 * setter reads or writes. The class's static initializer locates the file (system property, then
 * environment variable, then config.properties in the working directory) and loads it. If the
 * stored version differs from the build version, it backs up the file, patches keys and saves.
 * Each save lays the values out with the bundled config.properties template and then reapplies the
 * Log4J setup. Getters parse strings on each call, and numeric ones fall back to fixed defaults
 * when a key is missing or malformed.
 */
package com.telsalix.search.configuration;

import com.telsalix.search.Main;
import com.telsalix.search.model.ValidateParams;
import com.telsalix.search.preview.PreviewTypes;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.PropertiesConfigurationLayout;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All members are static, so the whole process shares one configuration; nothing works until the
 * static initializer below has finished.
 */
public class ServiceConfiguration {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceConfiguration.class);

    /**
     * Used two ways: as the fallback file name relative to the working directory, and as the
     * classpath resource name of the layout template read by the private saveConfiguration.
     */
    private static final String LOCAL_CONFIG = "config.properties";

    /**
     * Prefix of every key read or written here, so a key in the file looks like
     * com.telsalix.p4search.service.port.
     */
    public static final String BASE = "com.telsalix.p4search";
    public static final String HS_PREFIX = "p4search";

    /**
     * Replaced wholesale by loadConfiguration and mutated in place by upgrade, renameProperties
     * and the setters; every getter reads it through getProperties.
     */
    private static PropertiesConfiguration properties;

    /**
     * Kept only in memory and never saved to the file; it stays null until updateLastIndexed is
     * first called.
     */
    private static Date lastIndexed;

    static {
        // Runs once, on first use of the class; any load or upgrade failure stops the JVM with
        // exit code -1 instead of letting the service run without settings.
        try {
            LOGGER.info("Loading configuration...");
            loadConfiguration();
        } catch (Exception e) {
            LOGGER.error("Configuration error", e);
            LOGGER.warn("Terminating");
            System.exit(-1);
        }
    }

    /**
     * The system property takes priority over an environment variable of the same name; with
     * neither set, the path is config.properties resolved against the working directory. The
     * result is canonical, so load, save and the upgrade backup all name the same file.
     */
    public static String findConfiguration() throws IOException {
        String configFile = System.getProperty("com.telsalix.search.config");
        if (configFile == null) {
            configFile = System.getenv("com.telsalix.search.config");
        }
        File file = (configFile == null) ? new File(LOCAL_CONFIG) : new File(configFile);
        return file.getCanonicalPath();
    }

    /**
     * Order matters here: read the file, upgrade it if its recorded version differs from the
     * build, then point Log4J at the log configuration path that the loaded or upgraded settings
     * name.
     */
    public static void loadConfiguration() throws IOException, ConfigurationException {
        properties = new PropertiesConfiguration();

        PropertiesConfigurationLayout layout = new PropertiesConfigurationLayout();
        // Makes the layout write key=value lines when saved, whatever separator the loaded file
        // used.
        layout.setGlobalSeparator("=");
        properties.setLayout(layout);

        String configFile = findConfiguration();
        LOGGER.info("Loading configuration from " + configFile);

        try (Reader fileReader = new FileReader(configFile)) {
            layout.load(properties, fileReader);
        }

        // Any mismatch triggers an upgrade, not just an older version; a build with no manifest
        // version reports "unspecified" and is compared the same way.
        String build = getBuildVersion();
        if (!build.equals(getConfigurationVersion())) {
            LOGGER.warn("Configuration file was generated with an older version of " + getProduct());
            upgrade(build);
        }

        // Done after the upgrade so that a log path written by the upgrade is already in place.
        refreshLog4J();
    }

    /**
     * Locks on the class object, as does the public overload, so two saves through these methods
     * cannot interleave their writes to the file.
     */
    private synchronized static void saveConfiguration() throws IOException, ConfigurationException {
        ClassLoader loader = ServiceConfiguration.class.getClassLoader();
        String configFile = findConfiguration();

        LOGGER.info("Saving configuration to " + configFile);

        try (InputStream stream = loader.getResourceAsStream(LOCAL_CONFIG);
             FileWriter writer = new FileWriter(configFile);) {
            PropertiesConfiguration defaultProperties = new PropertiesConfiguration();
            // The bundled template is loaded into a throwaway configuration only to capture its
            // layout (comments and key order), which is then used to write the live values.
            PropertiesConfigurationLayout layout = new PropertiesConfigurationLayout(defaultProperties.getLayout());
            layout.load(defaultProperties, new InputStreamReader(stream));

            // The live configuration takes the template's layout, so the saved file follows the
            // template's structure rather than the layout read from disk.
            properties.setLayout(layout);
            layout.save(properties, writer);
        }

        // Saved settings may include a new log configuration path, so Log4J is reconfigured after
        // each save.
        refreshLog4J();
    }

    /**
     * Uses the path in the .service.log key when that file exists; otherwise it warns and falls
     * back to log4j2.xml on the classpath. A URI conversion failure is only logged, and logging
     * keeps its current setup.
     */
    private static void refreshLog4J() {
        try {
            // Passing false asks Log4J for the current logger context rather than one tied to the
            // caller's class loader.
            LoggerContext context = (LoggerContext) LogManager.getContext(false);
            File file = new File(ServiceConfiguration.getLog4j2Config());

            if (file.exists()) {
                context.setConfigLocation(file.toURI());

            } else {
                LOGGER.warn("Log4J2 configuration not found: " + file);
                ClassLoader loader = ServiceConfiguration.class.getClassLoader();
                URL url = loader.getResource("log4j2.xml");
                context.setConfigLocation(url.toURI());
            }

        } catch (URISyntaxException e) {
            LOGGER.warn("Unable to refresh configuration: " + e.getLocalizedMessage());
        }
    }

    /**
     * Only keys present in the given configuration's layout are copied, each as a string, so keys
     * it lacks keep their current value. The merged result is then written to disk.
     */
    public static synchronized void saveConfiguration(PropertiesConfiguration props) throws IOException, ConfigurationException {
        PropertiesConfigurationLayout layout = props.getLayout();
        for (String key : layout.getKeys()) {
            String value = props.getString(key);
            properties.setProperty(key, value);
        }

        saveConfiguration();
    }

    /**
     * Brings an older file up to the build's key set. It copies the file aside first, then removes
     * retired keys, renames keys, and adds missing keys with defaults. Existing values mostly stay
     * as they are. Finally it records the new version and saves.
     */
    private static void upgrade(String version) throws IOException, ConfigurationException {
        String srcConfig = findConfiguration();
        File srcFile = new File(srcConfig);
        // With build version V, the backup sits next to the original as config.properties.pre.V;
        // FileUtils.copyFile overwrites an existing backup of the same name.
        File destFile = new File(srcFile.getCanonicalPath() + ".pre." + version);
        FileUtils.copyFile(srcFile, destFile);

        String current = getConfigurationVersion();
        LOGGER.info("Upgrading Configuration: " + current + " -> " + version);

        // patch the configuration
        properties.clearProperty(BASE + ".demo");
        // The value comes from getParseTimeout, which reads a different key and yields 20000 when
        // that key is missing or unparsable.
        properties.setProperty(BASE + ".timeout", String.valueOf(getParseTimeout()));
        properties.clearProperty(BASE + ".index.tag");

        // A help URL that is already set is kept; only a missing or empty one gets the default.
        if (StringUtils.isEmpty(getHelpUrl())) {
            properties.setProperty(BASE + ".service.help-url", "https://help.example/manuals/home.html");
        }

        properties.clearProperty(BASE + ".security.required");

        // move p4user and p4ticket
        renameProperties();
        // Runs after renameProperties so that an index user moved from an old key counts as set;
        // only an empty one is filled from the service user.
        if (StringUtils.isEmpty(properties.getString(BASE + ".core.index.p4user"))) {
            properties.setProperty(BASE + ".core.index.p4user", getServiceUser());
        }

        // Same rule for the ticket: copied from the service ticket only if still empty after
        // renaming.
        if (StringUtils.isEmpty(properties.getString(BASE + ".core.index.p4ticket"))) {
            properties.setProperty(BASE + ".core.index.p4ticket", getServiceTicket());
        }

        // unset the tags property
        properties.setProperty(BASE + ".index.tags", "");

        // external URL
        properties.setProperty(BASE + ".service.external-url", getExternalUrl());

        // image thumbnails
        if (!properties.containsKey(BASE + ".index.thumbnail"))
            properties.setProperty(BASE + ".index.thumbnail", true);

        // auto detection
        properties.setProperty(BASE + ".auto-detect.model", getAutoDetectModel());
        // Unlike the containsKey blocks, these auto-detect assignments always run. Threshold and
        // best pass through their getters, so a missing or unparsable value is written back as 0.1
        // or 10, and a missing language becomes "en".
        properties.setProperty(BASE + ".auto-detect.host", getAutoDetectHost());
        properties.setProperty(BASE + ".auto-detect.lang", getAutoDetectLang());
        properties.setProperty(BASE + ".auto-detect.key", getAutoDetectKey());
        properties.setProperty(BASE + ".auto-detect.threshold", getAutoThreshold());
        properties.setProperty(BASE + ".auto-detect.best", getAutoBest());

        // preview size
        properties.setProperty(BASE + ".index.preview-size", getPreviewSize());

        // ocr model
        properties.setProperty(BASE + ".auto-ocr.model", getOcrModel());

        // tesseract
        if (!properties.containsKey(BASE + ".index.tesseract"))
            properties.setProperty(BASE + ".index.tesseract", false);

        // preview format
        if (!properties.containsKey(BASE + ".index.preview-ext"))
            properties.setProperty(BASE + ".index.preview-ext", "jpg");

        // extension update
        if (!properties.containsKey(BASE + ".core.extension.auto-update"))
            properties.setProperty(BASE + ".core.extension.auto-update", true);

        // auto detection updates
        if (!properties.containsKey(BASE + ".auto-detect.service"))
            properties.setProperty(BASE + ".auto-detect.service", "");

        // The speech keys are created empty only when absent, so values a user already set survive
        // the upgrade.
        if (!properties.containsKey(BASE + ".auto-speech.model"))
            properties.setProperty(BASE + ".auto-speech.model", "");

        if (!properties.containsKey(BASE + ".auto-speech.host"))
            properties.setProperty(BASE + ".auto-speech.host", "");

        if (!properties.containsKey(BASE + ".auto-speech.lang"))
            properties.setProperty(BASE + ".auto-speech.lang", "");

        if (!properties.containsKey(BASE + ".auto-speech.key"))
            properties.setProperty(BASE + ".auto-speech.key", "");

        if (!properties.containsKey(BASE + ".auto-speech.threshold"))
            properties.setProperty(BASE + ".auto-speech.threshold", "");

        // The default of 60.0 matches the fallback in getAudioLimit.
        if (!properties.containsKey(BASE + ".auto-speech.short-audio"))
            properties.setProperty(BASE + ".auto-speech.short-audio", 60.0);

        // 300 matches the fallback in getLiveLogLimit, so adding the key does not change
        // behaviour.
        if (!properties.containsKey(BASE + ".service.live-log-limit"))
            properties.setProperty(BASE + ".service.live-log-limit", 300);

        // cloud speech configuration
        if (!properties.containsKey(BASE + ".auto-speech.bucket"))
            properties.setProperty(BASE + ".auto-speech.bucket", "p4search");

        // 1200 matches the fallback in getCloudTimeout.
        if (!properties.containsKey(BASE + ".auto-speech.timeout"))
            properties.setProperty(BASE + ".auto-speech.timeout", 1200);

        // security
        if (!properties.containsKey(BASE + ".elastic.insecure"))
            properties.setProperty(BASE + ".elastic.insecure", true);

        // An empty truststore and password are written only when the keys are missing;
        // setTrustLocation and setTrustPass overwrite them later.
        if (!properties.containsKey(BASE + ".service.truststore"))
            properties.setProperty(BASE + ".service.truststore", "");

        if (!properties.containsKey(BASE + ".service.trustpass"))
            properties.setProperty(BASE + ".service.trustpass", "");

        // 3d render service
        if (!properties.containsKey(BASE + ".render.service"))
            properties.setProperty(BASE + ".render.service", "");

        // The render host and key, like the render service, start empty and are filled through
        // their setters, which save immediately.
        if (!properties.containsKey(BASE + ".render.host"))
            properties.setProperty(BASE + ".render.host", "");

        if (!properties.containsKey(BASE + ".render.key"))
            properties.setProperty(BASE + ".render.key", "");

        // rate limiting
        if (!properties.containsKey(BASE + ".service.global-rate-limit"))
            properties.setProperty(BASE + ".service.global-rate-limit", 600);

        // Rate limit defaults of 600 and 5 equal the fallbacks in getGlobalRateLimit and
        // getLoginRateLimit.
        if (!properties.containsKey(BASE + ".service.login-rate-limit"))
            properties.setProperty(BASE + ".service.login-rate-limit", 5);

        // 3d render model format
        if (!properties.containsKey(BASE + ".render.model"))
            properties.setProperty(BASE + ".render.model", "GLB");

        // token time to live
        if (!properties.containsKey(BASE + ".service.access-token-ttl"))
            properties.setProperty(BASE + ".service.access-token-ttl", 600);

        // 3600 equals getRefreshTokenTTL's fallback, as 600 does for the access token.
        if (!properties.containsKey(BASE + ".service.refresh-token-ttl"))
            properties.setProperty(BASE + ".service.refresh-token-ttl", 3600);

        // Journal path and threshold (1000) are added only if absent; the threshold default
        // matches getJnlThreshold.
        if (!properties.containsKey(BASE + ".index.journal-path"))
            properties.setProperty(BASE + ".index.journal-path", "./jnl");

        if (!properties.containsKey(BASE + ".index.journal-threshold"))
            properties.setProperty(BASE + ".index.journal-threshold", 1000L);

        // remove anonymous users
        properties.clearProperty(BASE + ".core.anonymous.p4user");
        // Both anonymous user keys are removed unconditionally; clearing a key that is absent has
        // no effect.
        properties.clearProperty(BASE + ".core.anonymous.p4ticket");

        // configure nonce support
        if (!properties.containsKey(BASE + ".service.nonce"))
            properties.setProperty(BASE + ".service.nonce", false);

        // add dam_custom tag
        String indexTags = properties.getString(BASE + ".index.tags");
        if (indexTags.contains("dam") && !indexTags.contains("dam_custom")) {
            indexTags = indexTags + ",dam_custom";
            properties.setProperty(BASE + ".index.tags", indexTags);
        }

        // remove wildcard from access-control-allow-origin
        if (properties.containsKey(BASE + ".service.access-control-allow-origin")
                && properties.getString(BASE + ".service.access-control-allow-origin").equals("*")) {
            // Only an exact "*" is cleared; a list that contains "*" among other origins is left
            // alone. Once cleared, getAllowedOrigin returns an empty list.
            properties.setProperty(BASE + ".service.access-control-allow-origin", "");
        }

        // set core maxfilesize
        if (!properties.containsKey(BASE + ".core.maxfilesize"))
            properties.setProperty(BASE + ".core.maxfilesize", 1073741824L);  // 1GB

        // add scene statistics addon
        indexTags = properties.getString(BASE + ".index.tags");
        if (indexTags.contains("dam") && !indexTags.contains("dam_scene_stats")) {
            indexTags = indexTags + ",dam_scene_stats";
            properties.setProperty(BASE + ".index.tags", indexTags);
        }

        // remove the tags property
        properties.clearProperty(BASE + ".index.tags");

        // default DSL query
        if (!properties.containsKey(BASE + ".service.default-dsl-query"))
            properties.setProperty(BASE + ".service.default-dsl-query", "+date: pastMonth");

        // enable full text indexing
        if (!properties.containsKey(BASE + ".index.content"))
            properties.setProperty(BASE + ".index.content", true);

        // image ribbon default
        if (!properties.containsKey(BASE + ".index.ribbon"))
            properties.setProperty(BASE + ".index.ribbon", false);

        // number of image ribbon sprites
        if (!properties.containsKey(BASE + ".index.ribbon-sprites"))
            properties.setProperty(BASE + ".index.ribbon-sprites", 32);

        // limit maximum number of ribbon sprites
        if (ServiceConfiguration.getRibbonSprites() > 64) {
            // The ribbon sprite count is capped at 64. For example, a stored 100 is logged and
            // rewritten as 64, while an unparsable value reads as 32 and is left unchanged.
            LOGGER.warn("Limiting " + BASE + ".index.ribbon-sprites to maximum of 64 from " + ServiceConfiguration.getRibbonSprites());
            // Written as an integer; the getter later reads it back through getString and parses
            // it.
            properties.setProperty(BASE + ".index.ribbon-sprites", 64);
        }
        
        // always enable the ribbon
        properties.setProperty(BASE + ".index.ribbon", true);

        // ai query
        if (!properties.containsKey(BASE + ".auto-detect.query"))
            properties.setProperty(BASE + ".auto-detect.query", "");

        // ai accept usage key
        if (!properties.containsKey(BASE + ".auto-detect.accept-usage-key")) {
            // When the key is missing, configurations using one of the four listed models get
            // "legacy", which hasAcceptedAiTerms treats as accepted for those models. Any other
            // model gets an empty value, so its terms must be accepted explicitly.
            switch (ServiceConfiguration.getAutoDetectModel()) {
                case "AzureTagsModel":
                case "AzureObjectsModel":
                case "GoogleLabelModel":
                case "RekognitionLabelsModel":
                    properties.setProperty(BASE + ".auto-detect.accept-usage-key", "legacy");
                    break;
                default:
                    properties.setProperty(BASE + ".auto-detect.accept-usage-key", "");
            }
        }
        
        // update the version
        properties.setProperty(BASE + ".service.version", version);
        // The version is set last and then saved, so the next load finds it equal to the build
        // version and does not upgrade again.
        saveConfiguration();
    }

    /**
     * Reads config.rename.properties from the classpath. Each entry maps a new key to an old key.
     * If the new key already exists, the old key is dropped. Otherwise the old key's value is
     * moved to the new key, for example old=5 becomes new=5 with old removed. Entries with an
     * empty old key are ignored.
     */
    private static void renameProperties() throws IOException {
        LOGGER.info("Going to rename properties...");
        ClassLoader loader = ServiceConfiguration.class.getClassLoader();
        InputStream stream = loader.getResourceAsStream("config.rename.properties");
        Properties renameProperties = new Properties();
        renameProperties.load(stream);
        Enumeration<?> newKeys = renameProperties.propertyNames();
        while (newKeys.hasMoreElements()) {
            String key = (String) newKeys.nextElement();
            String oldKey = renameProperties.getProperty(key);
            // When the new key is present, the value under the old name is discarded rather than
            // copied, so the new key always wins.
            if (properties.containsKey(key)) {
                if (properties.containsKey(oldKey)) {
                    properties.clearProperty(oldKey);
                }

            } else if (!StringUtils.isEmpty(oldKey)) {
                // Read before the old key is cleared; the order matters, or the value would be
                // lost.
                String value = properties.getString(oldKey);
                properties.clearProperty(oldKey);
                properties.setProperty(key, value);
            }
        }
    }

    /**
     * Returns the live shared object, not a copy; changes made through it reach the file only when
     * a save method runs.
     */
    public static PropertiesConfiguration getProperties() {
        return properties;
    }

    /**
     * Every call rewrites the whole file and refreshes Log4J, so batch changes go through
     * saveConfiguration(PropertiesConfiguration) instead.
     */
    public static void setProperty(String key, String value) throws IOException, ConfigurationException {
        properties.setProperty(key, value);
        saveConfiguration();
    }

    public static String getProduct() {
        return getProperties().getString(BASE + ".service.product");
    }

    public static String getConfigurationVersion() {
        return getProperties().getString(BASE + ".service.version");
    }

    /**
     * Joins the uppercased product name, the literal "JAVA", and two parts that ValidateParams
     * derives from the build version, separated by slashes.
     */
    public static String getProductVersion() {
        String version = getBuildVersion();
        return getProduct().toUpperCase() + "/JAVA/" + ValidateParams.getProductVersion(version) + "/" +
                ValidateParams.getChangeVersion(version);
    }

    /**
     * Taken from the Specification-Version of the package holding Main, which is normally set in
     * the jar manifest. Without one, for example when run from unpacked classes, it is
     * "unspecified".
     */
    public static String getBuildVersion() {
        Package p = Main.class.getPackage();
        String version = p.getSpecificationVersion();

        return (version == null) ? "unspecified" : version;
    }

    public static String getP4Port() {
        return getProperties().getString(BASE + ".core.p4port");
    }

    public static String getP4Trust() {
        return getProperties().getString(BASE + ".core.p4trust");
    }

    public static String getServiceUser() {
        return getProperties().getString(BASE + ".core.service.p4user");
    }

    public static String getServiceTicket() {
        return getProperties().getString(BASE + ".core.service.p4ticket");
    }

    /**
     * Falls back to the service user when the index user is null or empty; upgrade fills this key
     * the same way.
     */
    public static String getIndexUser() {
        String value = getProperties().getString(BASE + ".core.index.p4user");
        if (StringUtils.isEmpty(value))
            return getServiceUser();

        return value;
    }

    public static String getIndexTicket() {
        String value = getProperties().getString(BASE + ".core.index.p4ticket");
        if (StringUtils.isEmpty(value))
            return getServiceTicket();

        return value;
    }

    public static String getIndexToken() {
        return getProperties().getString(BASE + ".service.token");
    }

    /**
     * Typical numeric getter: reparsed on every call, with 1 thread when the key is missing or not
     * an integer. Integer.parseInt(null) throws NumberFormatException, so both cases land in the
     * catch.
     */
    public static int getIndexThreadPool() {
        try {
            String value = getProperties().getString(BASE + ".index.threads");
            return Integer.parseInt(value);

        } catch (NullPointerException | NumberFormatException e) {
            return 1;
        }
    }

    /**
     * Unlike the "true".equals getters, this relies on the library's boolean conversion. It fails
     * when the key is absent, so it depends on upgrade having added it.
     */
    public static boolean getExtensionUpdate() {
        return getProperties().getBoolean(BASE + ".core.extension.auto-update");
    }

    /**
     * An exact, case-sensitive match: "TRUE" or a missing key both give false.
     */
    public static boolean getRestrictedChange() {
        String value = getProperties().getString(BASE + ".index.restricted");
        return "true".equals(value);
    }

    /**
     * The fallback is 10 * 1024 * 1024 = 10485760 bytes.
     */
    public static long getTikaMaxFileSize() {
        try {
            String value = getProperties().getString(BASE + ".tika.maxfilesize");
            return Long.parseLong(value);

        } catch (NullPointerException | NumberFormatException e) {
            return 10 * 1024 * 1024L; // 10MB default
        }
    }

    /**
     * The fallback of 1073741824 bytes equals the value upgrade writes when the key is missing.
     */
    public static long getSyncMaxFileSize() {
        try {
            String value = getProperties().getString(BASE + ".core.maxfilesize");
            return Long.parseLong(value);

        } catch (NullPointerException | NumberFormatException e) {
            return 1024 * 1024 * 1024L; // 1GB default
        }
    }

    /**
     * Falls back to 0 when the key is missing or unparsable; what 0 means is left to callers.
     */
    public static int getBulkSize() {
        try {
            String value = getProperties().getString(BASE + ".index.bulksize");
            return Integer.parseInt(value);

        } catch (NullPointerException | NumberFormatException e) {
            return 0;
        }
    }

    public static String getElasticHosts() {
        return getProperties().getString(BASE + ".elastic.hosts");
    }

    public static String getTrustedAddresses() {
        return getProperties().getString(BASE + ".core.allowed");
    }

    public static boolean getPermissionRequired() {
        String value = getProperties().getString(BASE + ".elastic.filter");
        return "true".equals(value);
    }

    /**
     * A null, empty or whitespace-only name all yield "empty".
     */
    public static String getIndex() {
        String indexId = getProperties().getString(BASE + ".index.name");
        return StringUtils.defaultIfBlank(indexId, "empty");
    }

    /**
     * Falls back to 10000 when the key is missing or unparsable.
     */
    public static int getTrackTotalHits() {
        try {
            String value = getProperties().getString(BASE + ".elastic.tracktotalhits");
            return Integer.parseInt(value);

        } catch (NullPointerException | NumberFormatException e) {
            return 10000;
        }
    }

    public static boolean getInsecure() {
        String value = getProperties().getString(BASE + ".elastic.insecure");
        return "true".equals(value);
    }

    public static String getElasticSearchUser() {
        return getProperties().getString(BASE + ".elastic.user");
    }

    public static String getElasticSearchPass() {
        return getProperties().getString(BASE + ".elastic.pass");
    }

    public static String getHost() {
        return getProperties().getString(BASE + ".service.host");
    }

    /**
     * Falls back to 1601, the same port used in getExternalUrl's default.
     */
    public static int getP4searchPort() {
        try {
            String value = getProperties().getString(BASE + ".service.port");
            return Integer.parseInt(value);

        } catch (NullPointerException | NumberFormatException e) {
            return 1601;
        }
    }

    public static String getProtocol() {
        return getProperties().getString(BASE + ".service.protocol");
    }

    public static String getKeystoreLocation() {
        return getProperties().getString(BASE + ".service.keystore");
    }

    public static String getKeystorePass() {
        return getProperties().getString(BASE + ".service.keypass");
    }

    public static String getTrustLocation() {
        return getProperties().getString(BASE + ".service.truststore");
    }
    
    /**
     * Updates the shared configuration and writes the file right away.
     */
    public static void setTrustLocation(String location) throws IOException, ConfigurationException {
        getProperties().setProperty(BASE + ".service.truststore", location);
        saveConfiguration();
    }

    public static String getTrustPass() {
        return getProperties().getString(BASE + ".service.trustpass");
    }

    public static void setTrustPass(String pass) throws IOException, ConfigurationException {
        getProperties().setProperty(BASE + ".service.trustpass", pass);
        saveConfiguration();
    }

    public static String getLog4j2Config() {
        return getProperties().getString(BASE + ".service.log");
    }

    /**
     * All whitespace is removed before splitting, so "x, y" gives ["x", "y"]. The result from
     * Arrays.asList is fixed-size, and a missing or empty value gives a new empty list.
     */
    public static List<String> getAllowedOrigin() {
        String value = getProperties().getString(BASE + ".service.access-control-allow-origin");

        if (StringUtils.isEmpty(value))
            return new ArrayList<>();

        value = StringUtils.deleteWhitespace(value);
        String[] origins = value.split(",");
        return Arrays.asList(origins);
    }

    /**
     * A fixed list, not read from the configuration; it is normalised the same way as the allowed
     * origins.
     */
    public static List<String> getExposedHeaders() {
        String value = "x-server, Origin, X-Requested-With, Content-Type, Accept, Authorization, withCredentials, X-Nonce-Token";

        value = StringUtils.deleteWhitespace(value);
        String[] headers = value.split(",");
        return Arrays.asList(headers);
    }

    /**
     * Stamps the current time in memory only; it is lost on restart.
     */
    public static void updateLastIndexed() {
        lastIndexed = new Date();
    }

    /**
     * Returns "Unavailable" until updateLastIndexed has run in this process; after that it returns
     * Date.toString() output.
     */
    public static String getLastIndexed() {
        if (lastIndexed == null)
            return "Unavailable";

        return lastIndexed.toString();
    }

    /**
     * Falls back to 30000 when the key is missing or unparsable.
     */
    public static long getSetupRetryInterval() {
        try {
            String value = getProperties().getString(BASE + ".service.startup-retry");
            return Long.parseLong(value);

        } catch (NullPointerException | NumberFormatException e) {
            return 30000L;
        }
    }

    /**
     * Falls back to 20000 when the key is missing or unparsable; upgrade copies the result into
     * the .timeout key.
     */
    public static long getParseTimeout() {
        try {
            String value = getProperties().getString(BASE + ".tika.timeout");
            return Long.parseLong(value);

        } catch (NullPointerException | NumberFormatException e) {
            return 20000L;
        }
    }

    public static String getHelpUrl() {
        return getProperties().getString(BASE + ".service.help-url");
    }

    /**
     * A fixed relative path, resolved against the working directory.
     */
    public static String getClientTempRoot() {
        return "./tmp";
    }

    /**
     * A null or empty setting falls back to the name hs.p4ignore.
     */
    public static String getP4IGNORE() {
        String p4ignore = getProperties().getString(BASE + ".core.p4ignore");
        if (StringUtils.isEmpty(p4ignore))
            return "hs.p4ignore";

        return p4ignore;
    }

    /**
     * A null or empty value gives the localhost default on port 1601; upgrade writes this result
     * back to the file.
     */
    public static String getExternalUrl() {
        String url = getProperties().getString(BASE + ".service.external-url");
        if (StringUtils.isEmpty(url))
            return "http://localhost:1601";

        return url;
    }

    public static boolean getImageThumbnail() {
        String value = getProperties().getString(BASE + ".index.thumbnail");
        return "true".equals(value);
    }

    public static boolean getTesseract() {
        String value = getProperties().getString(BASE + ".index.tesseract");
        return "true".equals(value);
    }

    /**
     * Null becomes "", so the string switches in upgrade and hasAcceptedAiTerms never receive
     * null, which a switch on a String would reject with a NullPointerException.
     */
    public static String getAutoDetectModel() {
        String value = getProperties().getString(BASE + ".auto-detect.model");
        return (value == null) ? "" : value;
    }

    public static String getOcrModel() {
        String value = getProperties().getString(BASE + ".auto-ocr.model");
        return (value == null) ? "" : value;
    }

    public static String getAutoDetectHost() {
        return getProperties().getString(BASE + ".auto-detect.host");
    }

    /**
     * Only null falls back to "en"; an empty string is returned as is.
     */
    public static String getAutoDetectLang() {
        String value = getProperties().getString(BASE + ".auto-detect.lang");
        return (value == null) ? "en" : value;
    }

    public static String getAutoDetectKey() {
        return getProperties().getString(BASE + ".auto-detect.key");
    }

    /**
     * Float.parseFloat(null) throws NullPointerException, unlike the integer parsers, which is why
     * both exception types are caught. A missing or bad value gives 0.10.
     */
    public static float getAutoThreshold() {
        try {
            String value = getProperties().getString(BASE + ".auto-detect.threshold");
            return Float.parseFloat(value);

        } catch (NullPointerException | NumberFormatException e) {
            return 0.10F;
        }
    }

    public static int getAutoBest() {
        try {
            String value = getProperties().getString(BASE + ".auto-detect.best");
            return Integer.parseInt(value);

        } catch (NullPointerException | NumberFormatException e) {
            return 10; // default is 10 tags
        }
    }

    public static String getAutoDetectService() {
        return getProperties().getString(BASE + ".auto-detect.service");
    }

    public static String getAutoDetectQuery() {
        return getProperties().getString(BASE + ".auto-detect.query");
    }

    public static int getPreviewSize() {
        try {
            String value = getProperties().getString(BASE + ".index.preview-size");
            return Integer.parseInt(value);

        } catch (NullPointerException | NumberFormatException e) {
            return 1440;
        }
    }

    /**
     * The raw string, possibly null when the key is absent, goes to PreviewTypes.parse; upgrade
     * ensures the key exists with "jpg".
     */
    public static PreviewTypes getPreviewFormat() {
        String format = getProperties().getString(BASE + ".index.preview-ext");
        return PreviewTypes.parse(format);
    }

    /**
     * Null becomes "", as with the detection and OCR model getters.
     */
    public static String getSpeechModel() {
        String value = getProperties().getString(BASE + ".auto-speech.model");
        return (value == null) ? "" : value;
    }

    public static String getSpeechHost() {
        return getProperties().getString(BASE + ".auto-speech.host");
    }

    public static String getSpeechLang() {
        return getProperties().getString(BASE + ".auto-speech.lang");
    }

    public static String getSpeechKey() {
        return getProperties().getString(BASE + ".auto-speech.key");
    }

    public static float getSpeechThreshold() {
        try {
            String value = getProperties().getString(BASE + ".auto-speech.threshold");
            return Float.parseFloat(value);

        } catch (NullPointerException | NumberFormatException e) {
            return 0.10F;
        }
    }

    /**
     * Falls back to 60.0 when the key is missing or not a float.
     */
    public static float getAudioLimit() {
        try {
            String value = getProperties().getString(BASE + ".auto-speech.short-audio");
            return Float.parseFloat(value);

        } catch (NullPointerException | NumberFormatException e) {
            return 60.0F; // default one minute
        }
    }

    public static String getCloudBucket() {
        return getProperties().getString(BASE + ".auto-speech.bucket");
    }

    public static int getLiveLogLimit() {
        try {
            String value = getProperties().getString(BASE + ".service.live-log-limit");
            return Integer.parseInt(value);

        } catch (NullPointerException | NumberFormatException e) {
            return 300;
        }
    }

    public static long getCloudTimeout() {
        try {
            String value = getProperties().getString(BASE + ".auto-speech.timeout");
            return Long.parseLong(value);

        } catch (NullPointerException | NumberFormatException e) {
            // Falls back to 1200 when the key is missing or unparsable.
            return 1200;
        }
    }

    public static String getRenderService() {
        return getProperties().getString(BASE + ".render.service");
    }

    /**
     * Goes through setProperty, so each render setter saves the whole file at once.
     */
    public static void setRenderService(String value) throws ConfigurationException, IOException {
        setProperty(BASE + ".render.service", value);
    }

    public static String getRenderHost() {
        return getProperties().getString(BASE + ".render.host");
    }

    public static void setRenderHost(String value) throws ConfigurationException, IOException {
        setProperty(BASE + ".render.host", value);
    }

    public static String getRenderKey() {
        return getProperties().getString(BASE + ".render.key");
    }

    public static void setRenderKey(String value) throws ConfigurationException, IOException {
        setProperty(BASE + ".render.key", value);
    }

    public static int getGlobalRateLimit() {
        try {
            String value = getProperties().getString(BASE + ".service.global-rate-limit");
            return Integer.parseInt(value);

        } catch (NullPointerException | NumberFormatException e) {
            return 600;
        }
    }

    public static int getLoginRateLimit() {
        try {
            String value = getProperties().getString(BASE + ".service.login-rate-limit");
            return Integer.parseInt(value);

        } catch (NullPointerException | NumberFormatException e) {
            return 5;
        }
    }

    public static String get3dModel() {
        return getProperties().getString(BASE + ".render.model");
    }

    /**
     * Falls back to 600 when the key is missing or unparsable.
     */
    public static int getAccessTokenTTL() {
        try {
            String value = getProperties().getString(BASE + ".service.access-token-ttl");
            return Integer.parseInt(value);

        } catch (NullPointerException | NumberFormatException e) {
            return 600;
        }
    }

    public static int getRefreshTokenTTL() {
        try {
            String value = getProperties().getString(BASE + ".service.refresh-token-ttl");
            return Integer.parseInt(value);

        } catch (NullPointerException | NumberFormatException e) {
            return 3600;
        }
    }

    public static boolean getNonce() {
        String value = getProperties().getString(BASE + ".service.nonce");
        return "true".equals(value);
    }

    public static String getJnlPath() {
        return getProperties().getString(BASE + ".index.journal-path");
    }

    /**
     * Falls back to 1000 when the key is missing or not a long.
     */
    public static long getJnlThreshold() {
        try {
            String value = getProperties().getString(BASE + ".index.journal-threshold");
            return Long.parseLong(value);

        } catch (NullPointerException | NumberFormatException e) {
            return 1000;
        }
    }

    public static String getDefaultDslQuery() {
        return getProperties().getString(BASE + ".service.default-dsl-query");
    }

    /**
     * Uses the library's boolean conversion like getExtensionUpdate, so it needs the key upgrade
     * adds.
     */
    public static boolean getIndexContent() {
        return getProperties().getBoolean(BASE + ".index.content");
    }

    public static boolean getImageRibbon() {
        String value = getProperties().getString(BASE + ".index.ribbon");
        return "true".equals(value);
    }

    /**
     * Falls back to 32; values above 64 are capped only during an upgrade, not when read here.
     */
    public static int getRibbonSprites() {
        try {
            String value = getProperties().getString(BASE + ".index.ribbon-sprites");
            return Integer.parseInt(value);

        } catch (NullPointerException | NumberFormatException e) {
            return 32;
        }
    }

    /**
     * For the four listed models either "legacy" or "i_accept_terms" counts as accepted; every
     * other model, including none, needs exactly "i_accept_terms". For example, a model outside
     * the list with "legacy" returns false.
     */
    public static boolean hasAcceptedAiTerms() {
        String value = getProperties().getString(BASE + ".auto-detect.accept-usage-key");
        switch (ServiceConfiguration.getAutoDetectModel()) {
            case "AzureTagsModel":
            case "AzureObjectsModel":
            case "GoogleLabelModel":
            case "RekognitionLabelsModel":
                return "legacy".equals(value) || "i_accept_terms".equals(value);

            default:
                return "i_accept_terms".equals(value);
        }
    }

}
