/*
 * Carries the per-file data cube references for a merge step, alongside the search arguments
 * handed to ProteinSearchTask. Each FileDataCube pairs a reference string with its
 * MsFunctionFileItem. Both constructors set className to this class's name.
 */
package com.lanteno.tasks.api.workflow.input;

import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;
import com.lanteno.tasks.api.workflow.model.MsFunctionFileItem;
import com.lanteno.tasks.api.workflow.model.SearchParams;
import com.lanteno.tasks.api.workflow.output.ProteinSearchTaskResult;

import java.util.List;

public class RMergeDataCubesAcrossFilesTask extends ProteinSearchTask {

    /**
     * Starts as an empty linked list for the package-private constructor. The public constructor
     * replaces it with the caller's list as given, so passing null leaves it null.
     */
    public List<FileDataCube> dataCubes = Lists.newLinkedList();

    public RMergeDataCubesAcrossFilesTask(long proteinSearch,List<FileDataCube> dataCubes,ProteinSearchTaskResult<? extends ProteinSearchTask> previousResult, SearchParams searchParams, long workflowStepType,
                                          String uploadKeyPrefix) {
        super(proteinSearch, previousResult, searchParams, workflowStepType, uploadKeyPrefix);
        this.dataCubes = dataCubes;
        className = RMergeDataCubesAcrossFilesTask.class.getName();
    }

    RMergeDataCubesAcrossFilesTask() {
        className = RMergeDataCubesAcrossFilesTask.class.getName();
    }

    @Override
    public String toString() {
        // Only the superclass's string is printed; dataCubes does not appear in the output.
        return MoreObjects.toStringHelper(this).add(ProteinSearchTask.class.getName(), super.toString()).toString();
    }


    public static class FileDataCube {
        public String dataCubeRef;
        public MsFunctionFileItem file;

        public FileDataCube(String dataCubeRef, MsFunctionFileItem file) {
            this.dataCubeRef = dataCubeRef;
            this.file = file;
        }

        /**
         * Leaves both dataCubeRef and file null.
         */
        FileDataCube() {

        }
    }

}
