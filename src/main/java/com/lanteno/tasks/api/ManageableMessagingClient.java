package com.lanteno.tasks.api;

/**
 * Interface to send task from your service to a remote worker on which this task is executed.
 *
 *
 * @see com.lanteno.tasks.api.workflow.input.ProteinSearchTask
 * @see AbstractTask
 * @see WorkflowWorkerOperations
 */
public interface ManageableMessagingClient<TASK extends AbstractTask, RESULT> {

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


    /**
     * Removes task from the queue.
     */
    void removeTask(TASK task);

    /**
     * Receive single message.
     * Read from the queue and return RESULTS to the caller.
     */
    RESULT receive();
}
