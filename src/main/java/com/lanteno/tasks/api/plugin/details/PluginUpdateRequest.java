/*
 * A serializable request that carries a plugin's access key, secret and user interface
 * description. A serializer can build an empty instance with the no-argument constructor and fill
 * it through the setters, while a sender can set all three fields at once with the three-argument
 * constructor.
 */
package com.lanteno.tasks.api.plugin.details;

import java.io.Serializable;

/**
 * Sent by a plugin, with its access key and secret, to store its user interface description in the
 * registry.
 */
public class PluginUpdateRequest implements Serializable {
    /**
     * Fixed serialization version: if it changes, instances serialized under the old value fail to
     * deserialize with an InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private String accessKey;

    private String accessSecret;

    /**
     * Held as an opaque string, which nothing in this class parses or checks.
     */
    private String pluginUserInterfaceDescription;

    public PluginUpdateRequest() {
        // Used in serialization
    }

    public PluginUpdateRequest(String accessKey, String accessSecret, String pluginUserInterfaceDescription) {
        this.accessKey = accessKey;
        this.accessSecret = accessSecret;
        this.pluginUserInterfaceDescription = pluginUserInterfaceDescription;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getAccessSecret() {
        return accessSecret;
    }

    public void setAccessSecret(String accessSecret) {
        this.accessSecret = accessSecret;
    }

    public String getPluginUserInterfaceDescription() {
        return pluginUserInterfaceDescription;
    }

    public void setPluginUserInterfaceDescription(String pluginUserInterfaceDescription) {
        this.pluginUserInterfaceDescription = pluginUserInterfaceDescription;
    }
}
