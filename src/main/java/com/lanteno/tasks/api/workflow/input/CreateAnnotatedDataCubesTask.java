/*
 * Data-cube step input that adds no fields to CreateDataCubesTask. It differs from the parent only
 * in the className it records and in its toString. Because the parent's equals compares
 * getClass(), an instance never equals a CreateAllDataCubesTask that carries identical shared
 * fields.
 */
package com.lanteno.tasks.api.workflow.input;

import com.google.common.base.MoreObjects;
import com.lanteno.tasks.api.workflow.model.FixedModification;
import com.lanteno.tasks.api.workflow.model.MsFunctionFileItem;
import com.lanteno.tasks.api.workflow.model.SearchParams;
import com.lanteno.tasks.api.workflow.output.ProteinSearchTaskResult;

import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

public class CreateAnnotatedDataCubesTask extends CreateDataCubesTask {

    private static final Logger LOG = Logger.getLogger(CreateAnnotatedDataCubesTask.class);

    public CreateAnnotatedDataCubesTask(long proteinSearch,
                                        String targetBucket,
                                        String coverageItemsRef,
                                        String qValuesItemRef,
                                        Collection<MsFunctionFileItem> fileItems,
                                        String searchResultsRef,
                                        int searchResultsCount,
                                        ProteinSearchTaskResult previousResult,
                                        SearchParams searchParams,
                                        long workflowStepType,
                                        String uploadKeyPrefix, List<FixedModification> fixedModifications) {

        // Rearranges the constructor's arguments into the parent's order: the common search fields
        // first, then targetBucket through fixedModifications.
        super(proteinSearch,
                previousResult,
                searchParams,
                workflowStepType,
                uploadKeyPrefix,
                targetBucket,
                coverageItemsRef,
                qValuesItemRef,
                fileItems,
                searchResultsRef,
                searchResultsCount,
                fixedModifications);
        // Replaces the className that super(...) has already set to CreateDataCubesTask.
        className = CreateAnnotatedDataCubesTask.class.getName();
    }

    @SuppressWarnings("UnusedDeclaration")
    CreateAnnotatedDataCubesTask() {
        className = CreateAnnotatedDataCubesTask.class.getName();
    }

    @Override
    public long getWeight() {
        return super.getWeight();
    }

    @Override
    public String toString() {
        // Omits proteinSearch and fixedModifications from the printed fields.
        return MoreObjects.toStringHelper(this)
                .add("targetBucket", targetBucket)
                .add("coverageItemsRef", coverageItemsRef)
                .add("qValuesItemRef", qValuesItemRef)
                .add("searchResultsRef", searchResultsRef)
                .add("searchResultsCount", searchResultsCount)
                .add("fileItems", fileItems)
                .toString();
    }
}
