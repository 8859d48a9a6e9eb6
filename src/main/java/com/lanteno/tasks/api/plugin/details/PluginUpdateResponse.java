package com.lanteno.tasks.api.plugin.details;

/**
 * An error message, or null when the update succeeded; serializers need the no-argument
 * constructor below.
 */
public class PluginUpdateResponse {

    /**
     * Null means success, so a response built with the empty constructor reports success until the
     * message is set.
     */
    private String errorMessage;

    public PluginUpdateResponse(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public PluginUpdateResponse() {
        // used in serialization
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

}
