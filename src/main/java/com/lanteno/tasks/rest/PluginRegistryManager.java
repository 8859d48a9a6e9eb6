/*
 * Declares the plugin registry operations, each authenticated by an access key and secret, plus a
 * holder for the three queue connection settings returned on connection.
 * PluginRegistryRestServiceImpl calls these and turns their results or exceptions into responses.
 */
package com.lanteno.tasks.rest;

import com.lanteno.tasks.api.ConnectionSettings;

public interface PluginRegistryManager {
    PluginConnectionDetails getConnectionSettings(String accessKey, String accessSecret);

    void updatePlugin(String accessKey, String accessSecret, String pluginUserInterfaceDescription);

    void healthCheck(String accessKey, String accessSecret, String executorIp, int executorPid,
                     int taskQueueHandlersCount);


    /**
     * Immutable holder whose three fields are set once by the constructor without null checks. The
     * REST layer copies them into a PluginAuthResponse in the same order.
     */
    class PluginConnectionDetails {
        public final ConnectionSettings taskQueueSettings;
        public final ConnectionSettings taskRemoveQueueSettings;
        public final ConnectionSettings taskEstimateQueueSettings;

        public PluginConnectionDetails(ConnectionSettings taskQueueSettings,
                           ConnectionSettings taskRemoveQueueSettings,
                           ConnectionSettings taskEstimateQueueSettings) {
            this.taskQueueSettings = taskQueueSettings;
            this.taskRemoveQueueSettings = taskRemoveQueueSettings;
            this.taskEstimateQueueSettings = taskEstimateQueueSettings;
        }
    }

}
