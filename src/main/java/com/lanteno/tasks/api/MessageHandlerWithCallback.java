package com.lanteno.tasks.api;

import com.google.common.base.Function;

/**
 * A {@link MessageHandler} that also accepts a callback function.
 *
 * @param <TASK> RabbitMQ task body.
 * @param <RESULT> RabbitMQ task result body.
 */
public interface MessageHandlerWithCallback<TASK, RESULT> extends MessageHandler<TASK, RESULT> {
    /**
     * Sets the function that the handler's processing may use; only the setter is part of this
     * interface.
     */
    void setCallback(Function<TASK, RESULT> function);
}
