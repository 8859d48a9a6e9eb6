package com.lanteno.tasks.api;

/**
 * @param <TASK> RabbitMQ task body.
 * @param <RESULT> RabbitMQ task result body.
 */
public interface MessageHandler<TASK, RESULT> {
    /**
     * Callback of RabbitMQ task processor.
     */
    RESULT onMessage(TASK message);
}
