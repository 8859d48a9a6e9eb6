/*
 * Protein search task with no fields of its own; it relies only on the shared ProteinSearchTask
 * inputs. Both constructors set className to this class's name. toString reports only the
 * proteinSearch value, and getWeight returns the inherited weight unchanged.
 */
package com.lanteno.tasks.api.workflow.input;

import com.lanteno.tasks.api.workflow.model.SearchParams;
import com.lanteno.tasks.api.workflow.output.ProteinSearchTaskResult;

import org.apache.log4j.Logger;

public class PersistProteinDatabaseTask extends ProteinSearchTask {


    private static final Logger LOG = Logger.getLogger(PersistProteinDatabaseTask.class);

    public PersistProteinDatabaseTask(long proteinSearch, ProteinSearchTaskResult previousResult, SearchParams searchParams,
                                      long workflowStepType, String uploadKeyPrefix) {
        super(proteinSearch, previousResult, searchParams, workflowStepType, uploadKeyPrefix);
        // Set after super(...) so that it replaces the default class name assigned in
        // ProteinSearchTask.
        this.className = PersistProteinDatabaseTask.class.getName();
    }


    PersistProteinDatabaseTask() {
        this.className = PersistProteinDatabaseTask.class.getName();
    }

    @Override
    public String toString() {
        return "PersistProteinDatabaseTask{" +
                "proteinSearch=" + proteinSearch +
                '}';
    }

    @Override
    public long getWeight() {
        return super.getWeight();
    }
}
