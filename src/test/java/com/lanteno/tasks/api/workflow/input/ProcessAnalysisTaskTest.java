/*
 * Builds a two-node pipeline: an execution node with a child extension node. toDto turns it into a
 * PipelineNodeDto tree. The test then sends a ProcessAnalysisTask holding that tree through
 * JsonMessageConverter and back. It checks that ids, plugin name, params, node types, saved name,
 * the save flag and the child list all survive the JSON round trip.
 */
package com.lanteno.tasks.api.workflow.input;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.lanteno.analysis.pipeline.PipelineExecutionNode;
import com.lanteno.analysis.pipeline.PipelineNode;
import com.lanteno.analysis.pipeline.PipelineNodeFactory;
import com.lanteno.analysis.pipeline.PipelineNodeOperations;
import com.lanteno.analysis.pipeline.PluginParams;
import com.lanteno.analysis.pipeline.plugin.PluginDescription;
import com.lanteno.tasks.api.workflow.input.ProcessAnalysisTask.PipelineNodeDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.support.converter.JsonMessageConverter;

import static org.junit.jupiter.api.Assertions.*;

class ProcessAnalysisTaskTest {

    /**
     * Converts the tree depth first, converting children before their parent. A node with no
     * execution step, such as the extension, gets null for both plugin name and params. An
     * execution node gets the fixed params {"level": 2} rather than the params stored in its
     * plugin. The node's name is carried as savedName, and the last argument sets
     * saveWhenProcessed to true.
     */
    static PipelineNodeDto toDto(PipelineNode node) {
        List<PipelineNodeDto> children = new ArrayList<>();
        for (PipelineNode child : node.getChildren()) {
            children.add(toDto(child));
        }
        PipelineExecutionNode step = PipelineNodeOperations.getPipelineExecutionNode(node);
        return new PipelineNodeDto(node.getId(), step == null ? null : step.getPlugin().getUniquePluginName(),
                step == null ? null : ImmutableMap.<String, Object>of("level", 2), children, node.getType(), null, null, node.getName(), true);
    }

    @Test
    void carriesThePipelineTreeThroughTheJsonConverter() {
        PluginDescription normalize = new PluginDescription();
        normalize.setUniquePluginName("normalize");
        // The root is an execution node for the plugin named "normalize".
        PipelineExecutionNode root = PipelineNodeFactory.create(normalize, new PluginParams(ImmutableMap.<String, Object>of("level", 2)));
        PipelineNode extension = PipelineNodeFactory.create(ImmutableSet.of("plot"));
        extension.setName("plots");
        // This makes the extension node a child of root, as the check on rootDto.children.get(0)
        // below confirms.
        PipelineNodeOperations.addAfter(extension, root);

        JsonMessageConverter converter = new JsonMessageConverter();
        ProcessAnalysisTask sent = new ProcessAnalysisTask("LOCAL:://cube|||REF_TYPE=FOLDER", toDto(root));
        // toMessage writes the object as JSON along with a type header; fromMessage uses that
        // header to rebuild a ProcessAnalysisTask.
        ProcessAnalysisTask received = (ProcessAnalysisTask) converter.fromMessage(converter.toMessage(sent, new MessageProperties()));

        assertEquals(sent.dataCubeReference, received.dataCubeReference);
        PipelineNodeDto rootDto = received.pipelineToExecute;
        // The id is boxed to a Long so the comparison is Long to Long.
        assertEquals(Long.valueOf(root.getId()), rootDto.id);
        assertEquals("normalize", rootDto.pluginName);
        // The JSON number 2 comes back as an Integer, so it is compared with the int 2.
        assertEquals(2, ((Map) rootDto.params).get("level"));
        assertEquals(PipelineNode.Type.EXECUTION, rootDto.type);
        PipelineNodeDto child = rootDto.children.get(0);
        assertEquals(Long.valueOf(extension.getId()), child.id);
        assertEquals(PipelineNode.Type.EXTENSION, child.type);
        assertEquals("plots", child.savedName);
        assertTrue(child.saveWhenProcessed);
        assertTrue(child.children.isEmpty());
    }
}
