/*
 * Produces a TaskPrice estimate for one task of type TASK.
 */
package com.lanteno.tasks.api;

public interface TaskPriceEstimate<TASK> {

    TaskPrice estimateTask(TASK task);
}
