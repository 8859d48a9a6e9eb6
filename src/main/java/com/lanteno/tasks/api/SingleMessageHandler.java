package com.lanteno.tasks.api;

/**
 * Fire-and-forget counterpart of MessageHandler: the callback returns nothing.
 */
public interface SingleMessageHandler<T> {
    /**
     * Callback of RabbitMQ task processor.
     */
    void onMessage(T message);
}
