/*
 * Single callback that receives a collection of tasks to analyze.
 */
package com.lanteno.tasks.api;

import java.util.Collection;

public interface TaskAnalyzer {
    void analyzeTasks(Collection<AbstractTask> tasks);
}
