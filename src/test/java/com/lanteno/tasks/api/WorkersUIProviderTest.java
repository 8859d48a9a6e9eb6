/*
 * Checks that WorkersUIProvider returns an HTML form for each of the listed task classes. Every
 * input name found in a form must match a public instance field of its task. A task class with no
 * mapping, MaxQuantTask, must get null.
 */
package com.lanteno.tasks.api;

import com.lanteno.tasks.api.workflow.input.ImageProcessingTask;
import com.lanteno.tasks.api.workflow.input.IsotopeGroupMergeTask;
import com.lanteno.tasks.api.workflow.input.MascotProteinSearchEnginePerFileTask;
import com.lanteno.tasks.api.workflow.input.MatchMsContentPerFileTask;
import com.lanteno.tasks.api.workflow.input.MaxQuantCustomSearchEngineTask;
import com.lanteno.tasks.api.workflow.input.MaxQuantExternalDataTask;
import com.lanteno.tasks.api.workflow.input.MaxQuantSearchEngineTask;
import com.lanteno.tasks.api.workflow.input.MaxQuantTask;
import com.lanteno.tasks.api.workflow.input.MgfFileGeneratorTask;
import com.lanteno.tasks.api.workflow.input.Ms2FileGeneratorTask;
import com.lanteno.tasks.api.workflow.input.MzmlFileGeneratorTask;
import com.lanteno.tasks.api.workflow.input.PecanBLIBExportTask;
import com.lanteno.tasks.api.workflow.input.PecanProteinSearchEnginePerFileTask;
import com.lanteno.tasks.api.workflow.input.ProteinSearchEnginePerFileTask;
import com.lanteno.tasks.api.workflow.input.ProteinSearchTask;
import com.lanteno.tasks.api.workflow.output.AffinityImageProcessingTask;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class WorkersUIProviderTest {

    @Test
    void eachMappedTaskGetsAFormOverItsParameters() {
        WorkersUIProvider provider = new WorkersUIProvider();
        // These are the task classes the provider is expected to map to a form.
        List<Class<? extends ProteinSearchTask>> mapped = Arrays.asList(MaxQuantSearchEngineTask.class,
                MaxQuantExternalDataTask.class, MaxQuantCustomSearchEngineTask.class, ImageProcessingTask.class,
                AffinityImageProcessingTask.class, ProteinSearchEnginePerFileTask.class, MatchMsContentPerFileTask.class,
                PecanProteinSearchEnginePerFileTask.class, PecanBLIBExportTask.class, MgfFileGeneratorTask.class,
                Ms2FileGeneratorTask.class, MzmlFileGeneratorTask.class, MascotProteinSearchEnginePerFileTask.class,
                IsotopeGroupMergeTask.class);
        for (Class<? extends ProteinSearchTask> task : mapped) {
            String ui = provider.getUI(task);
            // The task's class name is the failure message, so a failed assertion shows which form
            // is wrong.
            assertNotNull(ui, task.getName());
            assertTrue(ui.contains("<form"), task.getName());
            // every input is named after a public field of the task
            Matcher input = Pattern.compile("name=\"(\\w+)\"").matcher(ui);
            while (input.find()) {
                assertTrue(hasPublicField(task, input.group(1)), task.getName() + " has no field " + input.group(1));
            }
        }
        // MaxQuantTask has no form, so the provider returns null for it.
        assertNull(provider.getUI(MaxQuantTask.class));
    }

    /**
     * Class.getField also finds public fields declared in superclasses and interfaces, so an
     * inherited field counts; static fields and non-public fields give false.
     */
    static boolean hasPublicField(Class<?> type, String name) {
        try {
            Field field = type.getField(name);
            return !Modifier.isStatic(field.getModifiers());
        } catch (NoSuchFieldException e) {
            return false;
        }
    }
}
