/*
 * Removes queued tasks, either one RemoveFromQueueTask or a collection.
 */
package com.lanteno.tasks.api;

import java.util.Collection;

public interface TaskRemover {
    void removeTask(RemoveFromQueueTask task);
    void removeTask(Collection<RemoveFromQueueTask> task);
}
