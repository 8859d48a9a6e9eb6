package com.lanteno.tasks.api.plugin.auth;

import java.io.Serializable;

/**
 * Sent by a plugin to the registry to exchange its access key and secret for queue connection
 * settings.
 */
public class PluginAuthRequest implements Serializable {
    /**
     * Changing this makes requests serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private String accessKey;

    private String accessSecret;

    /**
     * The public empty constructor and the setters let serializers build the object and fill both
     * fields afterwards.
     */
    public PluginAuthRequest() {
        // Used in serialization
    }

    /**
     * Neither argument is checked; nulls and empty strings are stored as given.
     */
    public PluginAuthRequest(String accessKey, String accessSecret) {
        this.accessKey = accessKey;
        this.accessSecret = accessSecret;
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
}
