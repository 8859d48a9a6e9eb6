/*
 * Serializable map from ChroExtractionTaskId to a result kept as a String. The map begins as an
 * empty HashMap, so lookups depend on ChroExtractionTaskId's equals and hashCode, and putting a
 * result under an existing id replaces the earlier one. equals and hashCode look only at this map,
 * so two composites match when their entries match.
 */
package com.lanteno.tasks.api.workflow.output;

import com.lanteno.tasks.api.workflow.ChroExtractionTaskId;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class CompositeRawChroExtractionResult implements Serializable {

    private Map<ChroExtractionTaskId, String> taskIdToSerializedResult = new HashMap<ChroExtractionTaskId, String>();

    public Map<ChroExtractionTaskId, String> getTaskIdToSerializedResult() {
        return taskIdToSerializedResult;
    }

    /**
     * The given map is kept by reference; a null map is allowed, and equals, hashCode and toString
     * all handle it.
     */
    public void setTaskIdToSerializedResult(Map<ChroExtractionTaskId, String> taskIdToSerializedResult) {
        this.taskIdToSerializedResult = taskIdToSerializedResult;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        CompositeRawChroExtractionResult that = (CompositeRawChroExtractionResult) o;

        return taskIdToSerializedResult != null ? taskIdToSerializedResult.equals(that.taskIdToSerializedResult) : that.taskIdToSerializedResult == null;
    }

    @Override
    public int hashCode() {
        return taskIdToSerializedResult != null ? taskIdToSerializedResult.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "CompositeRawChroExtractionResult{" +
                "taskIdToSerializedResult=" + taskIdToSerializedResult +
                '}';
    }
}
