package com.lanteno.analysis.pipeline;

import com.lanteno.analysis.datacube.DataCube;
import com.lanteno.analysis.datacube.api.DataCubeReference;

import java.util.List;
import java.util.UUID;

public interface PipelineRunner {
    /**
     * Runs pipeline starting with initial data cube.
     *
     * @return id of pipeline run
     * @see PipelineRunId
     */
    PipelineRunId run(DataCube dataCube, PipelineNode pipeline);

    /**
     * Runs pipeline starting with the given list of data cube references.
     *
     * @return id of pipeline run
     * @see PipelineRunId
     */
    PipelineRunId run(List<DataCubeReference> references, PipelineNode pipeline);

    /**
     * Registers a handler for pipeline events raised by runs of this runner.
     */
    void addEventListener(PipelineEventHandler handler);

    void removeEventListener(PipelineEventHandler handler);

    /**
     * Simple class to hold data about pipeline run
     * Now it holds only id of run.
     */
    public static class PipelineRunId {
        /**
         * A fresh random UUID per instance, so two ids are equal only when they are the same
         * object's value.
         */
        private final UUID uuid = UUID.randomUUID();

        public UUID getUuid() {
            return uuid;
        }

        @Override
        public String toString() {
            return uuid.toString();
        }
    }
}
