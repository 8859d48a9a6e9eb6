/*
 * Unchecked exception for a string that could not be read as a cloud reference. Its message is
 * always built from the stored raw string and ignores the cause's message.
 */
package com.lanteno.analysis.storage.cloud;

public class WrongCloudReferenceException extends RuntimeException {
    private final String rawReference;

    public WrongCloudReferenceException(Throwable cause, String rawReference) {
        super(cause);
        this.rawReference = rawReference;
    }

    public String getRawReference() {
        return rawReference;
    }

    @Override
    public String getMessage() {
        return "Raw string passed cannot be treated as cloud object reference: " + rawReference;
    }
}
