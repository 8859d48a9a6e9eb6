/*
 * Maps task classes to HTML template paths on the classpath and reads the template for a class
 * into a string on request. getUI looks up the exact class in the map and then loads that resource
 * as UTF-8; an unmapped class and a failed read both yield null. The map is filled when the
 * provider is built and is not changed afterwards.
 */
package com.lanteno.tasks.api;

import com.google.common.io.Resources;
import com.lanteno.tasks.api.workflow.input.ImageProcessingTask;
import com.lanteno.tasks.api.workflow.input.IsotopeGroupMergeTask;
import com.lanteno.tasks.api.workflow.input.MascotProteinSearchEnginePerFileTask;
import com.lanteno.tasks.api.workflow.input.MatchMsContentPerFileTask;
import com.lanteno.tasks.api.workflow.input.MaxQuantCustomSearchEngineTask;
import com.lanteno.tasks.api.workflow.input.MaxQuantExternalDataTask;
import com.lanteno.tasks.api.workflow.input.MaxQuantSearchEngineTask;
import com.lanteno.tasks.api.workflow.input.MgfFileGeneratorTask;
import com.lanteno.tasks.api.workflow.input.Ms2FileGeneratorTask;
import com.lanteno.tasks.api.workflow.input.MzmlFileGeneratorTask;
import com.lanteno.tasks.api.workflow.input.PecanBLIBExportTask;
import com.lanteno.tasks.api.workflow.input.PecanProteinSearchEnginePerFileTask;
import com.lanteno.tasks.api.workflow.input.ProteinSearchEnginePerFileTask;
import com.lanteno.tasks.api.workflow.input.ProteinSearchTask;
import com.lanteno.tasks.api.workflow.output.AffinityImageProcessingTask;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Retrieves UI template to use for worker tasks configuration.
 */
public class WorkersUIProvider {

    /**
     * Used only to report template read failures in getUI.
     */
    private static final Logger LOG = Logger.getLogger(WorkersUIProvider.class);

    // Store and retrieve mapping from ClassName to the template
    private final Map<Class<? extends ProteinSearchTask>, String> uiTemplates = new HashMap<Class<? extends ProteinSearchTask>, String>() {{
        // Double-brace initialization: an anonymous HashMap subclass whose initializer fills the
        // map once per provider instance, keyed by exact class.
        put(MaxQuantSearchEngineTask.class, "maxquant/ui.html");
        put(MaxQuantExternalDataTask.class, "maxquant/ex-ui.html");
        put(MaxQuantCustomSearchEngineTask.class, "maxquant/cust-ui.html");

        put(ImageProcessingTask.class, "thermo/ui.html");
        put(AffinityImageProcessingTask.class, "affinity/ui.html");

        put(ProteinSearchEnginePerFileTask.class, "comet_search/ui.html");
        put(MatchMsContentPerFileTask.class, "match_ms2_content_per_file/ui.html");
        put(PecanProteinSearchEnginePerFileTask.class, "pecan/ui.html");
        put(PecanBLIBExportTask.class, "pecan_blib/ui.html");

        // Three generator tasks share one template path, so getUI returns the same HTML for each
        // of them.
        put(MgfFileGeneratorTask.class, "input_file_generator/ui.html");
        put(Ms2FileGeneratorTask.class, "input_file_generator/ui.html");
        put(MzmlFileGeneratorTask.class, "input_file_generator/ui.html");

        put(MascotProteinSearchEnginePerFileTask.class, "mascot/ui.html");

        put(IsotopeGroupMergeTask.class, "shotgun-ig-merge/ui.html");
    }};

    /**
     * Retrieves UI template by search task class name.
     *
     * @param task Search task class.
     * @return UI template.
     */
    public String getUI(Class<? extends ProteinSearchTask> task) {
        // HashMap lookup uses the exact Class, so a subclass of a mapped task is not found and
        // gets null.
        String templateName = uiTemplates.get(task);
        if (templateName == null) {
            return null;
        } else {
            try {
                // Resources.getResource throws IllegalArgumentException when the path is absent,
                // which the catch below handles; the whole file is read into memory.
                return Resources.asCharSource(Resources.getResource(templateName), StandardCharsets.UTF_8).read();
            } catch (Exception e) {
                // Every failure is logged and turned into null, so callers cannot tell an
                // unreadable template from an unmapped class.
                LOG.error("Error: can't read worker UI " + templateName + " from resource.", e);
                return null;
            }
        }
    }
}
