/*
 * Carries the result of a plugin authentication: three queue connection settings, an error message
 * and an optional workflow step ID. Callers build it either with the five-argument constructor,
 * which sets the ID, or with the four-argument one, which leaves the ID at -1. Equality, hashing
 * and the string form are derived from the fields. The ID is left out of equality and hashing.
 */
package com.lanteno.tasks.api.plugin.auth;

import com.lanteno.tasks.api.ConnectionSettings;

public class PluginAuthResponse {
    private static final long serialVersionUID = 1L;
    /**
     * -1 marks a response built without a step ID; it stays -1 unless the five-argument
     * constructor or setWorkflowStepID changes it.
     */
    private long workflowStepID = -1;

    private ConnectionSettings taskQueueSettings;
    private ConnectionSettings taskRemoveQueueSettings;
    private ConnectionSettings taskEstimateQueueSettings;
    private String errorMessage;

    /**
     * Leaves every settings field and errorMessage null and the ID at -1.
     */
    @SuppressWarnings("UnusedDeclaration")
    PluginAuthResponse() {
    }

    public PluginAuthResponse(long workflowStepID, ConnectionSettings taskQueueSettings,
                              ConnectionSettings taskRemoveQueueSettings,
                              ConnectionSettings taskEstimateQueueSettings, String errorMessage)  {
        // Delegates to the four-argument constructor first, because Java requires this(...) to be
        // the first statement, then overwrites the -1 default with the given ID.
        this(taskQueueSettings, taskRemoveQueueSettings, taskEstimateQueueSettings, errorMessage);
        this.workflowStepID = workflowStepID;
    }

    /**
     * Stores the references as given; nulls are accepted, and equals, hashCode and toString handle
     * them.
     */
    public PluginAuthResponse(ConnectionSettings taskQueueSettings, ConnectionSettings taskRemoveQueueSettings,
            ConnectionSettings taskEstimateQueueSettings, String errorMessage)  {
        this.taskQueueSettings = taskQueueSettings;
        this.taskRemoveQueueSettings = taskRemoveQueueSettings;
        this.taskEstimateQueueSettings = taskEstimateQueueSettings;
        this.errorMessage = errorMessage;
    }

    public ConnectionSettings getTaskQueueSettings() {
        return taskQueueSettings;
    }

    public void setTaskQueueSettings(ConnectionSettings taskQueueSettings) {
        this.taskQueueSettings = taskQueueSettings;
    }

    public ConnectionSettings getTaskRemoveQueueSettings() {
        return taskRemoveQueueSettings;
    }

    public void setTaskRemoveQueueSettings(ConnectionSettings taskRemoveQueueSettings) {
        this.taskRemoveQueueSettings = taskRemoveQueueSettings;
    }

    public ConnectionSettings getTaskEstimateQueueSettings() {
        return taskEstimateQueueSettings;
    }

    public void setTaskEstimateQueueSettings(ConnectionSettings taskEstimateQueueSettings) {
        this.taskEstimateQueueSettings = taskEstimateQueueSettings;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public long getWorkflowStepID() {
        return workflowStepID;
    }

    public void setWorkflowStepID(long workflowStepID) {
        this.workflowStepID = workflowStepID;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PluginAuthResponse that = (PluginAuthResponse) o;

        // Compares the four non-ID fields with null-safe checks in which two nulls count as equal;
        // workflowStepID is not compared, so responses that differ only in ID are equal.
        if (errorMessage != null ? !errorMessage.equals(that.errorMessage) : that.errorMessage != null) return false;
        if (taskRemoveQueueSettings != null ? !taskRemoveQueueSettings.equals(that.taskRemoveQueueSettings) : that.taskRemoveQueueSettings != null)
            return false;
        if (taskEstimateQueueSettings != null ? !taskEstimateQueueSettings.equals(that.taskEstimateQueueSettings) : that.taskEstimateQueueSettings != null)
            return false;
        if (taskQueueSettings != null ? !taskQueueSettings.equals(that.taskQueueSettings) : that.taskQueueSettings != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same four fields as equals using the 31-multiplier pattern, with null
        // counting as 0, so equal objects get equal hashes whatever their IDs.
        int result = taskQueueSettings != null ? taskQueueSettings.hashCode() : 0;
        result = 31 * result + (taskRemoveQueueSettings != null ? taskRemoveQueueSettings.hashCode() : 0);
        result = 31 * result + (taskEstimateQueueSettings != null ? taskEstimateQueueSettings.hashCode() : 0);
        result = 31 * result + (errorMessage != null ? errorMessage.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "PluginAuthResponse{" +
                "workflowStepID=" + workflowStepID +
                "taskQueueSettings=" + taskQueueSettings +
                ", taskRemoveQueueSettings=" + taskRemoveQueueSettings +
                ", taskEstimateQueueSettings=" + taskEstimateQueueSettings +
                ", errorMessage='" + errorMessage + '\'' +
                '}';
    }
}
