/*
 * Holds S3 settings loaded once, when the class loads, from three copies of messaging.properties:
 * a classpath resource, one in the user home directory and one in the working directory. getProp
 * looks a key up across all three, with later sources overriding earlier ones. A missing or
 * unreadable source is logged and left empty, and class loading carries on.
 */
package com.lanteno.common.io.impl;

import java.io.File;
import java.io.FileReader;
import java.util.Properties;

import org.apache.log4j.Logger;

public final class S3PropertiesReader {

    public static final String ACCESS_KEY = "amazon.accessKey";
    public static final String SECRET_KEY = "amazon.secretKey";
    public static final String PROXY_HOST = "amazon.proxy.host";
    public static final String PROXY_PORT = "amazon.proxy.port";
    public static final String PROXY_USERNAME = "amazon.proxy.username";
    public static final String PROXY_PASSWORD = "amazon.proxy.password";
    public static final String USE_IAM_ROLES = "amazon.iam.useRoles";
    public static final String DEFAULT_BUCKET = "amazon.default-bucket";
    public static final String ENCRYPTION = "amazon.serverside.encryption";
    public static final String PROTOCOL = "amazon.protocol";
    public static final String ENDPOINT = "amazon.endpoint";

    private static final Logger LOG = Logger.getLogger(S3PropertiesReader.class);

    private static final Properties userDirProperties = new Properties();
    private static final Properties userHomeProperties = new Properties();

    private static final Properties commonProperties = new Properties();

    private static final String PROPS_FILE = "messaging.properties";

    static {
        try {
            // If the resource is absent, getResourceAsStream returns null and load fails. The
            // catch logs this, and commonProperties stays empty.
            commonProperties.load(S3PropertiesReader.class.getClassLoader().getResourceAsStream(PROPS_FILE));
        } catch (Exception e) {
            LOG.error("Can't inject Amazon S3 properties {" + PROPS_FILE + "}", e);
        }
        String fileSeparator = System.getProperty("file.separator");
        loadPropertiesFromFile(System.getProperty("user.home") + fileSeparator + PROPS_FILE, userHomeProperties);
        loadPropertiesFromFile(System.getProperty("user.dir") + fileSeparator + PROPS_FILE, userDirProperties);
    }

    private static void loadPropertiesFromFile(String propertiesFileName, Properties propertiesTarget) {
        try {
            if (new File(propertiesFileName).exists()) {
                // Try-with-resources closes the reader. FileReader decodes the file with the
                // platform default charset.
                try (FileReader reader = new FileReader(propertiesFileName)) {
                    propertiesTarget.load(reader);
                }
                LOG.info("Amazon S3 properties {" + PROPS_FILE + "} file has been injected from " + propertiesFileName);
            } else {
                LOG.warn("Can't inject Amazon S3 properties {" + PROPS_FILE + "} from " + propertiesFileName);
            }
        } catch (Exception e) {
            LOG.warn("Can't inject Amazon S3 properties {" + PROPS_FILE + "} from " + propertiesFileName, e);
        }
    }

    /**
     * The working directory wins over user home, which wins over the classpath: a key set in both
     * the classpath and home files resolves to the home value. Returns null when no source has the
     * key.
     */
    public static String getProp(String propKey) {
        String propertyValue = commonProperties.getProperty(propKey);
        if (userHomeProperties.getProperty(propKey) != null) {
            propertyValue = userHomeProperties.getProperty(propKey);
        }
        if (userDirProperties.getProperty(propKey) != null) {
            propertyValue = userDirProperties.getProperty(propKey);
        }
        return propertyValue;
    }

    /**
     * The class has only static members; the private constructor blocks instances.
     */
    private S3PropertiesReader() {
    }
}
