package com.lanteno.tasks.api;

/**
 * Asks a worker listening on a removal queue to drop the task with the given unique id from the
 * named queue.
 */
public class RemoveFromQueueTask {

    private long taskUniqueId;
    private String queueName;

    //required for deserialization
    @SuppressWarnings("unused")
    RemoveFromQueueTask() {
    }

    public RemoveFromQueueTask(long taskUniqueId, String queueName) {
        this.taskUniqueId = taskUniqueId;
        this.queueName = queueName;
    }

    public long getTaskUniqueId() {
        return taskUniqueId;
    }

    public String getQueueName() {
        return queueName;
    }

    @Override
    public String toString() {
        return "RemoveFromQueueTask{" +
                "taskUniqueId=" + taskUniqueId +
                ", queueName='" + queueName + '\'' +
                '}';
    }
}
