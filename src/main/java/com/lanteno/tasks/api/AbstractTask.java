package com.lanteno.tasks.api;

import java.util.UUID;

public abstract class AbstractTask {

    /**
     * Unique identifier of the task.
     */
    public long uniqueID = UUID.randomUUID().getMostSignificantBits();

    public long getUniqueId() {
        return uniqueID;
    }

    /**
     * By default - Each task counted as 1 task
     *
     * @return Weight of task in terms of estimation mechanism.
     */
    public long getWeight() {
        return 1;
    }
}
