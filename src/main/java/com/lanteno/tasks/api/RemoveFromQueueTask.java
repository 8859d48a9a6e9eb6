package com.lanteno.tasks.api;

/**
 * Asks a worker listening on a removal queue to drop the task with the given unique id from the
 * named queue.
 */
public class RemoveFromQueueTask {

    /**
     * These are public and non-final so a deserializer can fill them after calling the
     * package-private empty constructor.
     */
    public long taskUniqueId;
    public String queueName;

    //required for deserialization
    @SuppressWarnings("unused")
    RemoveFromQueueTask() {
    }

    /**
     * Neither value is checked here; a null queue name is stored as given.
     */
    public RemoveFromQueueTask(long taskUniqueId, String queueName) {
        this.taskUniqueId = taskUniqueId;
        this.queueName = queueName;
    }

    @Override
    public String toString() {
        return "RemoveFromQueueTask{" +
                "taskUniqueId=" + taskUniqueId +
                ", queueName='" + queueName + '\'' +
                '}';
    }
}
