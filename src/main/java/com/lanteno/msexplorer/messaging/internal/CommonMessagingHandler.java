/*
 * Passes each received task to a registered Guava Function and returns its result. setCallback
 * must be called before the first message, or onMessage throws IllegalStateException naming the
 * handler's runtime class.
 */
package com.lanteno.msexplorer.messaging.internal;

import com.google.common.base.Function;
import com.lanteno.tasks.api.MessageHandlerWithCallback;

import org.apache.log4j.Logger;

public class CommonMessagingHandler<TASK, RESULT> implements MessageHandlerWithCallback<TASK, RESULT> {

    private final Logger logger = Logger.getLogger(getClass());
    private final Class handler = getClass();
    /**
     * Null until setCallback is first called; each later call replaces it.
     */
    private Function<TASK, RESULT> callback;

    @Override
    public RESULT onMessage(TASK task) {
        logger.debug("Received task: " + task);
        if (callback == null) {
            throw new IllegalStateException("No callback registered for handler: " + handler.getName());
        }
        return callback.apply(task);
    }

    @Override
    public void setCallback(Function<TASK, RESULT> callback) {
        this.callback = callback;
    }
}
