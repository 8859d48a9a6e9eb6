/*
 * Holds the five broker connection values (host, port, user, password, queue name) as strings set
 * once through the constructor, with no setters. It is Serializable, and equals and hashCode both
 * cover all five fields null-safely, so instances can serve as map keys or set members.
 */
package com.lanteno.tasks.api;

import java.io.Serializable;

/**
 *
 * Settings for the connection with a broker.
 */
public class ConnectionSettings  implements Serializable {

    /**
     * A fixed version keeps serialized forms compatible while the field set stays unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Package-private; it leaves every field null, which equals, hashCode and toString all
     * tolerate.
     */
    ConnectionSettings() {
    }

    /**
     * Stores the values as given with no validation; the port stays a string and is never parsed.
     */
    public ConnectionSettings(String rabbitHost, String rabbitPort, String rabbitUser, String rabbitPassword, String queueName) {
        this.rabbitHost = rabbitHost;
        this.rabbitPort = rabbitPort;
        this.rabbitUser = rabbitUser;
        this.rabbitPassword = rabbitPassword;
        this.queueName = queueName;
    }

    private String rabbitHost;
    private String rabbitPort;
    private String rabbitUser;
    private String rabbitPassword;
    private String queueName;

    public String getRabbitHost() {
        return rabbitHost;
    }

    public String getRabbitPort() {
        return rabbitPort;
    }

    public String getRabbitUser() {
        return rabbitUser;
    }

    public String getRabbitPassword() {
        return rabbitPassword;
    }

    public String getQueueName() {
        return queueName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because getClass is compared, a subclass instance never equals a plain
        // ConnectionSettings, even with identical fields.
        if (o == null || getClass() != o.getClass()) return false;

        ConnectionSettings that = (ConnectionSettings) o;

        // For each field, two nulls match, null against non-null does not, and otherwise
        // String.equals decides.
        if (queueName != null ? !queueName.equals(that.queueName) : that.queueName != null) return false;
        if (rabbitHost != null ? !rabbitHost.equals(that.rabbitHost) : that.rabbitHost != null) return false;
        if (rabbitPassword != null ? !rabbitPassword.equals(that.rabbitPassword) : that.rabbitPassword != null)
            return false;
        if (rabbitPort != null ? !rabbitPort.equals(that.rabbitPort) : that.rabbitPort != null) return false;
        if (rabbitUser != null ? !rabbitUser.equals(that.rabbitUser) : that.rabbitUser != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Null fields contribute 0, and results fold with 31 in the order host, port, user,
        // password, queue; all fields null gives 0.
        int result = rabbitHost != null ? rabbitHost.hashCode() : 0;
        result = 31 * result + (rabbitPort != null ? rabbitPort.hashCode() : 0);
        result = 31 * result + (rabbitUser != null ? rabbitUser.hashCode() : 0);
        result = 31 * result + (rabbitPassword != null ? rabbitPassword.hashCode() : 0);
        result = 31 * result + (queueName != null ? queueName.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("ConnectionSettings");
        sb.append("{rabbitHost='").append(rabbitHost).append('\'');
        sb.append(", rabbitPort='").append(rabbitPort).append('\'');
        sb.append(", rabbitUser='").append(rabbitUser).append('\'');
        sb.append(", rabbitPassword='").append(rabbitPassword).append('\'');
        sb.append(", queueName='").append(queueName).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
