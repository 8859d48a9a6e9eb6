/*
 * Holds what an executor reports in a health check: an access key and secret, its IP address, its
 * process ID and its number of task queue handlers. It is a plain Serializable bean whose fields
 * are set either all at once by the full constructor or one by one through setters after the
 * no-argument constructor.
 */
package com.lanteno.tasks.api.plugin.healthcheck;

import java.io.Serializable;

public class WorkflowStepExecutorHealthCheckRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    private String accessKey;

    /**
     * Stored as a plain String and serialized along with the other fields.
     */
    private String accessSecret;

    private String executorIp;
    /**
     * Stays 0 after the no-argument constructor until it is set, and so does
     * taskQueueHandlersCount.
     */
    private int executorPid;
    private int taskQueueHandlersCount;

    public WorkflowStepExecutorHealthCheckRequest() {
        // Used in serialization
    }

    public WorkflowStepExecutorHealthCheckRequest(String accessKey, String accessSecret, String executorIp, int executorPid, int taskQueueHandlersCount) {
        this.accessKey = accessKey;
        this.accessSecret = accessSecret;
        this.executorIp = executorIp;
        this.executorPid = executorPid;
        this.taskQueueHandlersCount = taskQueueHandlersCount;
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

    public String getExecutorIp() {
        return executorIp;
    }

    public void setExecutorIp(String executorIp) {
        this.executorIp = executorIp;
    }

    public int getExecutorPid() {
        return executorPid;
    }

    public void setExecutorPid(int executorPid) {
        this.executorPid = executorPid;
    }

    public int getTaskQueueHandlersCount() {
        return taskQueueHandlersCount;
    }

    public void setTaskQueueHandlersCount(int taskQueueHandlersCount) {
        this.taskQueueHandlersCount = taskQueueHandlersCount;
    }
}
