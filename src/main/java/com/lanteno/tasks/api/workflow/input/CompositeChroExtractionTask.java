/*
 * Groups chromatogram extraction tasks under one AbstractTask. The list starts empty and has no
 * setter, so callers add tasks through the live list that the getter returns.
 */
package com.lanteno.tasks.api.workflow.input;

import com.lanteno.tasks.api.AbstractTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Several chromatogram extraction tasks sent as one request.
 */
public class CompositeChroExtractionTask extends AbstractTask {

    private List<ChroExtractionTask> tasks = new ArrayList<>();

    public List<ChroExtractionTask> getTasks() {
        return tasks;
    }

    @Override
    public String toString() {
        return "CompositeChroExtractionTask{" +
                "tasks=" + tasks +
                '}';
    }
}
