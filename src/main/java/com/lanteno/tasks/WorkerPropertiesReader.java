/*
 * Provides messaging settings as string properties, loaded lazily on the first lookup into one
 * shared static Properties object. Values come first from messaging.properties on the classpath,
 * then from files of that name in the user's home and in the working directory. Each later load
 * overrides keys from the earlier ones.
 */
package com.lanteno.tasks;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.annotation.Nullable;

import org.apache.log4j.Logger;

public class WorkerPropertiesReader {

    private static final Logger LOG = Logger.getLogger(WorkerPropertiesReader.class);

    private static final Properties workerProperties = new Properties();
    private static final String PROPS_FILE = "messaging.properties";

    @Nullable
    public static String getProp(String propKey) {
        // An empty set triggers loading, so if no source yields any entry, every call tries to
        // load again.
        if (workerProperties.isEmpty()) {
            specifyWorkerProperties();
        }
        if (workerProperties.getProperty(propKey) != null) {
            return workerProperties.getProperty(propKey);
        }
        return null;
    }

    private static void specifyWorkerProperties() {
        try {
            InputStream resourceAsStream = WorkerPropertiesReader.class.getClassLoader().getResourceAsStream(PROPS_FILE);
            // A missing resource makes checkNotNull throw NullPointerException. The catch below
            // logs it, so the user files are still read.
            Preconditions.checkNotNull(resourceAsStream, "No " + PROPS_FILE + " in the package");
            workerProperties.load(resourceAsStream);
        } catch (IOException | NullPointerException e) {
            LOG.error("Can't inject worker properties {" + PROPS_FILE + "}", e);
        }
        //override properties by user files
        try {
            String userHomePropertiesFileName = System.getProperty("user.home")
                    + System.getProperty("file.separator")
                    + PROPS_FILE;
            String workingDir = System.getProperty("user.dir")
                    + System.getProperty("file.separator")
                    + PROPS_FILE;
            // Home is loaded before the working directory, so a key found in both takes the
            // working-directory value. An IOException on the home file skips the working-directory
            // file.
            specifyPropertiesFromFile(new File(userHomePropertiesFileName));
            specifyPropertiesFromFile(new File(workingDir));
        } catch (IOException e) {
            LOG.warn("Can't inject worker properties {" + PROPS_FILE + "}, error message:" + e.getMessage(), e);
        }
    }

    private static void specifyPropertiesFromFile(File propertiesFile) throws IOException {
        if (propertiesFile.exists()) {
            try (FileReader reader = new FileReader(propertiesFile)) {
                workerProperties.load(reader);
            }
            LOG.info("Worker properties {" + PROPS_FILE + "} file has been injected from " + propertiesFile);
        } else {
            LOG.warn("Can't inject worker properties {" + PROPS_FILE + "} from " + propertiesFile);
        }
    }
}
