/*
 * Builds a small pipeline tree from execution nodes and one extension node, then puts it through
 * the static PipelineNodeOperations edits: adding, inserting, lookups, cloning, swapping and
 * removing. The assertions fix where each edit places a node among its parent's children and which
 * parent links it rewrites. A change to how children are ordered will therefore make this test
 * fail.
 */
package com.lanteno.analysis.pipeline;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.lanteno.analysis.pipeline.plugin.PluginDescription;

import org.junit.jupiter.api.Test;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.*;

class PipelineNodeOperationsTest {

    /**
     * Every node made here carries the same params, level 1, so only the plugin name tells the
     * steps apart.
     */
    static PipelineExecutionNode step(String plugin) {
        PluginDescription description = new PluginDescription();
        description.setUniquePluginName(plugin);
        return PipelineNodeFactory.create(description, new PluginParams(ImmutableMap.<String, Object>of("level", 1)));
    }

    @Test
    void editsAPipelineTree() {
        PipelineExecutionNode root = step("load");
        PipelineExecutionNode filter = step("filter");
        PipelineExecutionNode plot = step("plot");
        PipelineNodeOperations.addAfter(filter, root);
        PipelineNodeOperations.addAfter(plot, root);
        PipelineExtensionNode extension = (PipelineExtensionNode) PipelineNodeFactory.create(ImmutableSet.of("normalize"));
        // The extension does not take the filter's old first slot: root's children go from
        // [filter, plot] to [plot, extension].
        PipelineNodeOperations.insertBefore(extension, filter);
        // root -> [plot, extension -> [filter]]
        assertEquals(asList(plot, extension), root.getChildren());
        assertEquals(singletonList(filter), extension.getChildren());
        assertSame(root, PipelineNodeOperations.getRoot(filter));
        assertSame(filter, PipelineNodeOperations.getNodeById(filter.getId(), root));
        assertNull(PipelineNodeOperations.getNodeById(-1, root));

        PipelineExecutionNode normalize = step("normalize");
        extension.setAssignedStep(normalize);
        assertSame(normalize, PipelineNodeOperations.getPipelineExecutionNode(extension));
        // The copy gets a new id but keeps the tags and a copy of the assigned step, and it comes
        // out detached from the tree.
        PipelineExtensionNode copy = (PipelineExtensionNode) PipelineNodeOperations.clone((PipelineNode) extension);
        assertNotEquals(extension.getId(), copy.getId());
        assertEquals(extension.getTags(), copy.getTags());
        assertEquals(normalize.getPlugin(), ((PipelineExecutionNode) copy.getAssignedStep()).getPlugin());
        assertEquals(normalize.getParams(), ((PipelineExecutionNode) copy.getAssignedStep()).getParams());
        assertTrue(copy.getChildren().isEmpty());
        assertNull(copy.getParent());

        PipelineExecutionNode plot2 = step("plot2");
        // plot2 replaces plot under root but lands after extension rather than in plot's first
        // slot.
        PipelineNodeOperations.swap(plot, plot2);
        assertEquals(asList(extension, plot2), root.getChildren());
        assertSame(root, plot2.getParent());

        // Removing the extension hands back its child, filter, which is reattached to root at the
        // end of its children.
        assertSame(filter, PipelineNodeOperations.remove(extension));
        assertEquals(asList(plot2, filter), root.getChildren());
        assertSame(root, filter.getParent());

        // Unlike remove, which kept the extension's child in the tree, removeSub detaches filter
        // itself and leaves root with plot2 only.
        PipelineNodeOperations.removeSub(filter);
        assertEquals(singletonList(plot2), root.getChildren());
        assertNull(filter.getParent());
    }
}
