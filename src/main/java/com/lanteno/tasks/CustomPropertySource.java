/*
 * Exposes five connection settings (queue, host, port, user and password) to Spring as properties
 * under fixed connection.* keys. Each lookup reads the value from the wrapped ConnectionSettings
 * at that moment.
 */
package com.lanteno.tasks;

import com.lanteno.tasks.api.ConnectionSettings;

import org.springframework.core.env.PropertySource;

/**
 * A static {@link org.springframework.core.env.PropertySource} to provide
 * user-defined properties to the Spring Java Configuration mechanism.
 * <p/>
 * It provides an advanced hook to configure the <code>@Configuration</code> classes.
 */
class CustomPropertySource extends PropertySource<String> {
    public static final String QUEUE = "connection.queue";
    public static final String HOSTNAME = "connection.hostname";
    public static final String PORT = "connection.port";
    public static final String USERNAME = "connection.username";
    public static final String PASSWORD = "connection.password";

    private final ConnectionSettings connectionSettings;

    CustomPropertySource(ConnectionSettings connectionSettings, String name) {
        super(name);
        this.connectionSettings = connectionSettings;
    }

    @Override
    public String getProperty(String key) {
        // A switch on a String throws NullPointerException when the key is null.
        switch (key) {
            case QUEUE:
                return connectionSettings.getQueueName();
            case HOSTNAME:
                return connectionSettings.getRabbitHost();
            case PORT:
                return connectionSettings.getRabbitPort();
            case USERNAME:
                return connectionSettings.getRabbitUser();
            case PASSWORD:
                return connectionSettings.getRabbitPassword();
            default:
                // Unknown keys yield an empty string, not null. Spring's default containsProperty
                // tests getProperty for non-null, so it reports every key as present in this
                // source.
                return "";
        }
    }
}
