/*
 * Wraps a task's unique id as an immutable value whose equality and hash depend only on that id,
 * so instances can serve as map keys or set members.
 */
package com.lanteno.tasks.api.workflow;

import java.io.Serializable;

/**
 * Names one extraction task of a composite request by the task's unique id.
 */
public class ChroExtractionTaskId implements Serializable {

    private final long taskId;

    public ChroExtractionTaskId(long taskId) {
        this.taskId = taskId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        return taskId == ((ChroExtractionTaskId) o).taskId;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits into the low 32, as Long.hashCode does, so equal ids always give
        // equal hashes.
        return (int) (taskId ^ (taskId >>> 32));
    }

    @Override
    public String toString() {
        return "ChroExtractionTaskId{" +
                "taskId=" + taskId +
                '}';
    }
}
