/*
 * Task input that carries a datacube reference and a tree of pipeline nodes to run. Each
 * PipelineNodeDto holds its plugin name, parameters, node type, its own datacube and extra-content
 * references, optional save settings and a list of child nodes. The whole pipeline is therefore
 * one recursive value rooted at pipelineToExecute. toString prints only the datacube reference,
 * never the tree.
 */
package com.lanteno.tasks.api.workflow.input;

import com.google.common.base.MoreObjects;
import com.lanteno.analysis.pipeline.PipelineNode;
import com.lanteno.tasks.api.AbstractTask;

import java.util.List;
import java.util.Map;

/**
 * Task for processing of a tree of analysis plugins.
 */
public class ProcessAnalysisTask extends AbstractTask {

    public String dataCubeReference;

    /**
     * Root of the node tree; deeper nodes are reached through each node's children list.
     */
    public PipelineNodeDto pipelineToExecute;

    ProcessAnalysisTask() {
    }

    public ProcessAnalysisTask(String dataCubeReference, PipelineNodeDto pipelineToExecute) {
        this.dataCubeReference = dataCubeReference;
        this.pipelineToExecute = pipelineToExecute;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("dataCubeReference", dataCubeReference)
                .toString();
    }

    /**
     * One node of the pipeline tree. Child nodes are the same type, so a tree of any depth nests
     * through the children field.
     */
    public static class PipelineNodeDto {

        public Long id;

        public String pluginName;

        public Map<String, Object> params;

        public List<PipelineNodeDto> children;

        public PipelineNode.Type type;

        public String dataCubeReference;
        public String extraContentReference;

        public String savedName;
        public boolean saveWhenProcessed;

        /**
         * The shorter form leaves savedName null and saveWhenProcessed false. Its last parameter,
         * named extraResultsReference, is stored in extraContentReference.
         */
        public PipelineNodeDto(Long id, String pluginName, Map<String, Object> params, List<PipelineNodeDto> children, PipelineNode.Type type,
                               String dataCubeReference, String extraResultsReference) {
            this.id = id;
            this.pluginName = pluginName;
            this.params = params;
            this.children = children;
            this.type = type;
            this.dataCubeReference = dataCubeReference;
            this.extraContentReference = extraResultsReference;
        }

        /**
         * The full form also sets savedName and saveWhenProcessed; apart from that its assignments
         * match the shorter constructor.
         */
        public PipelineNodeDto(
                Long id,
                String pluginName,
                Map<String, Object> params,
                List<PipelineNodeDto> children,
                PipelineNode.Type type,
                String dataCubeReference,
                String extraContentReference,
                String savedName,
                boolean saveWhenProcessed) {
            this.id = id;
            this.pluginName = pluginName;
            this.params = params;
            this.children = children;
            this.type = type;
            this.dataCubeReference = dataCubeReference;
            this.savedName = savedName;
            this.saveWhenProcessed = saveWhenProcessed;
            this.extraContentReference = extraContentReference;

        }

        /**
         * The package-private no-argument constructor leaves every field at its default, with null
         * references and saveWhenProcessed false.
         */
        PipelineNodeDto() {
        }
    }
}
