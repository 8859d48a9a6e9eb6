/*
 * Abstract type for step inputs that adds nothing to AbstractTask.
 */
package com.lanteno.tasks.api.workflow;

import com.lanteno.tasks.api.AbstractTask;

public abstract class WorkflowStepInput extends AbstractTask {
}
