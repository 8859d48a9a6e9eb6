/*
 * Serves the plugin registry REST endpoints by unpacking each request, passing its fields to the
 * injected PluginRegistryManager and wrapping the outcome in a response. All three methods follow
 * the same pattern. On success the response's message is null. Any Exception is caught, logged
 * with its stack trace and returned as a message, so failures reach the caller in the response
 * body rather than as thrown exceptions.
 */
package com.lanteno.tasks.rest.impl;

import com.lanteno.tasks.api.plugin.auth.PluginAuthRequest;
import com.lanteno.tasks.api.plugin.auth.PluginAuthResponse;
import com.lanteno.tasks.api.plugin.details.PluginUpdateRequest;
import com.lanteno.tasks.api.plugin.details.PluginUpdateResponse;
import com.lanteno.tasks.api.plugin.healthcheck.WorkflowStepExecutorHealthCheckRequest;
import com.lanteno.tasks.api.plugin.healthcheck.WorkflowStepExecutorHealthCheckResponse;
import com.lanteno.tasks.rest.PluginRegistryManager;
import com.lanteno.tasks.rest.PluginRegistryRestService;

import javax.inject.Inject;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.Logger;

public class PluginRegistryRestServiceImpl implements PluginRegistryRestService {
    private static final Logger LOGGER = Logger.getLogger(PluginRegistryRestServiceImpl.class);

    /**
     * Filled in by dependency injection; the methods below use it without a null check, so it must
     * be set before any request is served.
     */
    @Inject
    private PluginRegistryManager pluginRegistryManager;

    @Override
    public PluginAuthResponse getConnection(PluginAuthRequest authRequest) {
        try {
            // A null request also ends in the catch block, because the getter call throws a
            // NullPointerException that becomes an error response.
            final PluginRegistryManager.PluginConnectionDetails connSettings = pluginRegistryManager.getConnectionSettings(authRequest.getAccessKey(), authRequest.getAccessSecret());
            return new PluginAuthResponse(connSettings.taskQueueSettings, connSettings.taskRemoveQueueSettings, connSettings.taskEstimateQueueSettings, null);
        } catch (Exception e) {
            // The full stack trace goes into the log; the caller gets only the exception
            // message.
            final String message = "Failed to get connection:" + e.getMessage();
            LOGGER.error(message + ". Exception: " + ExceptionUtils.getStackTrace(e));
            // On failure all three settings are null and only the message is set.
            return new PluginAuthResponse(null, null, null, message);
        }
    }

    @Override
    public PluginUpdateResponse updateDetails(PluginUpdateRequest updateRequest) {
        try {
            pluginRegistryManager.updatePlugin(updateRequest.getAccessKey(), updateRequest.getAccessSecret(), updateRequest.getPluginUserInterfaceDescription());
            return new PluginUpdateResponse(null);
        } catch (Exception e) {
            // If the exception has no message, getMessage() returns null and the text ends in
            // "null".
            final String message = "Failed to update details:" + e.getMessage();
            LOGGER.error(message + ". Exception: " + ExceptionUtils.getStackTrace(e));
            return new PluginUpdateResponse(message);
        }
    }

    @Override
    public WorkflowStepExecutorHealthCheckResponse healthCheck(WorkflowStepExecutorHealthCheckRequest healthCheckRequest) {
        try {
            // Success is signalled only by the manager call returning normally; the response then
            // carries a null message.
            pluginRegistryManager.healthCheck(healthCheckRequest.getAccessKey(), healthCheckRequest.getAccessSecret(),
                    healthCheckRequest.getExecutorIp(), healthCheckRequest.getExecutorPid(),
                    healthCheckRequest.getTaskQueueHandlersCount());
            return new WorkflowStepExecutorHealthCheckResponse(null);
        } catch (Exception e) {
            final String message = "Failed to make a health check: " + e.getMessage();
            LOGGER.error(message + ". Exception: " + ExceptionUtils.getStackTrace(e));
            return new WorkflowStepExecutorHealthCheckResponse(message);
        }
    }
}
