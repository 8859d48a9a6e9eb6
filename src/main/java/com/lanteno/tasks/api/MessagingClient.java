package com.lanteno.tasks.api;

/**
 * Interface to send task from your service to a remote worker on which this task is executed.
 *
 * @see com.lanteno.tasks.api.workflow.input.ImageProcessingTask
 * @see AbstractTask
 * @see WorkflowWorkerOperations
 */
@Deprecated
public interface MessagingClient<TASK, RESULT> {

    /**
     * Sends a task to be processed to default queue configured during instantiation of this class.
     *
     * @return identifier of the task
     */
    RESULT send(TASK task);

    /**
     * Sends a task to be processed to a custom queue.
     *
     * @param queueName - custom queue
     * @return identifier of the task
     */
    RESULT send(TASK task, String queueName);

    /**
     * Sends a task to be processed to default queue configured during instantiation of this class.
     */
    void sendTask(TASK task);

    /**
     * Sends a task to be processed to a custom queue.
     *
     * @param queueName - in a broker
     */
    void sendTask(TASK task, String queueName);
}
