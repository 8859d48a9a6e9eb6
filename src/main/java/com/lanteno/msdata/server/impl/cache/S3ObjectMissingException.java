/*
 * Unchecked exception whose message is built from the requested path each time getMessage is
 * called, rather than stored in the superclass.
 */
package com.lanteno.msdata.server.impl.cache;

public class S3ObjectMissingException extends RuntimeException {

    private final String requestedPath;

    public S3ObjectMissingException(String requestedPath) {
        this.requestedPath = requestedPath;
    }

    @Override
    public String getMessage() {
        return "Object is missing at " + requestedPath;
    }
}
