/*
 * Unchecked exception carrying a message and the cause of a failed save.
 */
package com.lanteno.analysis.storage.cloud;

public class FileNotSavedException extends RuntimeException {
    public FileNotSavedException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
