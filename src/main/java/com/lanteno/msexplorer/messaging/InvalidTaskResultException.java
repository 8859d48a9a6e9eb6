/*
 * Unchecked exception for a messaging reply that is null or of an unexpected class;
 * CommonMessagingClient throws it after request-reply sends.
 */
package com.lanteno.msexplorer.messaging;

public class InvalidTaskResultException extends IllegalStateException {

    public InvalidTaskResultException() {
    }

    public InvalidTaskResultException(String s) {
        super(s);
    }

    public InvalidTaskResultException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidTaskResultException(Throwable cause) {
        super(cause);
    }
}
