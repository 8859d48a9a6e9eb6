/*
 * Lazily builds one process-wide CloudStorageService from the class named by the storage.impl
 * property in a classpath properties file, then returns that same instance on later calls. Every
 * failure (missing or unreadable file, unloadable or wrong-typed class, failed construction) is
 * raised as a RuntimeException. In each of those cases the cached field stays null, so the next
 * call tries again.
 */
package com.lanteno.analysis.storage.cloud;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class CloudStorageFactory {
    private static final Logger LOGGER = Logger.getLogger(CloudStorageFactory.class);

    public static final String PLATFORM_STORAGE_PROPERTIES_FILEPATH = "/platform-storage.properties";

    /**
     * Assigned only after construction succeeds, so a non-null value is always a fully built
     * service.
     */
    private static CloudStorageService storageService;

    public static CloudStorageService service() {

        if (storageService == null) {
            LOGGER.info(" --- Initializing cloud storage instance basing on the provided configuration at '" +
                    PLATFORM_STORAGE_PROPERTIES_FILEPATH + "'...");

            // The leading slash resolves the name from the classpath root rather than from this
            // class's package.
            InputStream is = CloudStorageFactory.class.getResourceAsStream(PLATFORM_STORAGE_PROPERTIES_FILEPATH);

            if (is == null) {
                throw new RuntimeException("Platform configuration file not found in the root of classpath at " +
                        PLATFORM_STORAGE_PROPERTIES_FILEPATH);
            }

            Properties properties = new Properties();
            try {
                properties.load(is);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            String storageImplemenationClassname = properties.getProperty("storage.impl");

            Class<?> implClass;
            try {
                implClass = CloudStorageFactory.class.getClassLoader().loadClass(storageImplemenationClassname);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException("Cannot load storage implementation class for the specified name: "
                        + storageImplemenationClassname, e);
            }

            // Checked before instantiation so a class that does not implement the interface fails
            // with this message instead of a ClassCastException at the cast below.
            if (!CloudStorageService.class.isAssignableFrom(implClass)) {
                throw new RuntimeException("Provided storage implementation [" + implClass.getName() + "] is of not a "
                        + CloudStorageService.class.getName() + " type.");
            }

            try {
                // Requires an accessible no-argument constructor; anything the constructor throws
                // is caught and wrapped.
                storageService = (CloudStorageService) implClass.newInstance();
            } catch (Exception e) {
                throw new RuntimeException("Cannot instantiate the cloud storage object" , e);
            }

            LOGGER.info(" --- Storage initialization complete. Exact type is " + storageImplemenationClassname + ".");
        }
        return storageService;
    }
}
