/*
 * Supplies a workflow step executor health check request on each get call.
 */
package com.lanteno.tasks;

import com.lanteno.tasks.api.plugin.healthcheck.WorkflowStepExecutorHealthCheckRequest;

public interface WorkflowStepExecutorHealthCheckRequestObtainer {
    WorkflowStepExecutorHealthCheckRequest get();
}
