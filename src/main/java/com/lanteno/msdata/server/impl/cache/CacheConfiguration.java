/*
 * Singleton that loads cache.properties through the context class loader on first use and records
 * which cache provider to build. When the "type" property is "memcached", it also parses
 * comma-separated server URLs and a default expiration time. Any other value, or no value, keeps
 * the in-memory provider. Caches reads this object when it builds its provider.
 */
package com.lanteno.msdata.server.impl.cache;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

public class CacheConfiguration {

    /** A logger to use. */
    private static final Logger LOGGER = Logger.getLogger(CacheConfiguration.class);

    public static final String TAG = "[Cache Configuration]";

    /**
     * Built by the first getInstance call and reused after that.
     */
    private static CacheConfiguration _instance;

    public static final String CACHE_CONFIGURATION_FILENAME = "cache.properties";

    public static final String MEMCACHED_URLS = "memcached.urls";

    public static final String DEFAULT_EXPIRATION_TIME = "memcached.expiration.default";

    public static final String MEMCACHED_PROVIDER_TYPE_VALUE = "memcached";

    public static final String PROVIDER_TYPE = "type";

    public static final String SEPARATOR = ",";

    private List<String> memcachedClientAddresses = new LinkedList<>();

    /**
     * Stays IN_MEMORY unless the type property equals "memcached".
     */
    private CacheProviderType providerType = CacheProviderType.IN_MEMORY;

    /**
     * Used as the memcached default expiration unless memcached.expiration.default parses to an
     * integer.
     */
    private int defaultExpirationTime = 3600;

    private CacheConfiguration() {
        try {

            InputStream stream = Thread.currentThread().getContextClassLoader().getResourceAsStream(CACHE_CONFIGURATION_FILENAME);
            Properties properties = new Properties();
            // A missing resource yields a null stream, which Properties.load rejects with
            // NullPointerException; an IOException is wrapped, so getInstance fails either way.
            properties.load(stream);

            String type = properties.getProperty(PROVIDER_TYPE);

            if (MEMCACHED_PROVIDER_TYPE_VALUE.equals(type)) {
                initMemcachedProvider(properties);
            } else {
                providerType = CacheProviderType.IN_MEMORY;
            }

        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Synchronized so that concurrent first callers build only one instance.
     */
    public static synchronized CacheConfiguration getInstance() {
        if (_instance == null) {
            _instance = new CacheConfiguration();
        }
        return _instance;
    }

    public List<String> getMemcachedServerUrls() {
        return memcachedClientAddresses;
    }

    public CacheProviderType getCacheProviderType() {
        return providerType;
    }

    public int getDefaultExpirationTime() {
        return defaultExpirationTime;
    }

    private void initMemcachedProvider(final Properties properties) {

        // The type is set before parsing, so a parse failure below still leaves MEMCACHED selected
        // with whatever values were read up to that point.
        providerType = CacheProviderType.MEMCACHED;

        try {
            initMemcachedUrls(properties);
            initExpirationTime(properties);

        } catch (Exception e) {
            // For example, a missing memcached.urls makes split throw, leaving an empty address
            // list and 3600; bad expiration text keeps the parsed addresses and 3600.
            LOGGER.error("Cannot initialize memcached provider. Using defaults.", e);
        }
    }

    private void initMemcachedUrls(final Properties properties) {
        String memcachedUrls = properties.getProperty(MEMCACHED_URLS);

        // The text "h1:11211, h2:11211" becomes the entries "h1:11211" and "h2:11211" after
        // trimming.
        String[] rawAddresses = memcachedUrls.split(SEPARATOR);
        for (String address : rawAddresses) {
            memcachedClientAddresses.add(address.trim());
        }
    }

    private void initExpirationTime(final Properties properties) {
        String expTimeString = properties.getProperty(DEFAULT_EXPIRATION_TIME);
        defaultExpirationTime = Integer.parseInt(expTimeString);
    }

    @Override
    public String toString() {
        return "CacheConfiguration{" +
                "memcachedClientAddresses=" + memcachedClientAddresses +
                ", providerType=" + providerType +
                ", defaultExpirationTime=" + defaultExpirationTime +
                '}';
    }

}
