/*
 * Carries the reply to an executor health check as a single error message, which stays null when
 * the no-argument constructor is used and nothing is set.
 */
package com.lanteno.tasks.api.plugin.healthcheck;

public class WorkflowStepExecutorHealthCheckResponse {

    private String errorMessage;

    public WorkflowStepExecutorHealthCheckResponse(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public WorkflowStepExecutorHealthCheckResponse() {
        // used in serialization
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

}
