/*
 * Data-cube step input that adds references to a feature cube and an isotope cube, plus two flags,
 * to the shared CreateDataCubesTask fields. Its constructor takes arguments in its own order and
 * rearranges them into the parent's order. It inherits the parent's equals and hashCode, so the
 * four fields added here don't affect equality. toString shows a subset of fields and leaves out
 * searchResultsRef, searchResultsCount and fixedModifications.
 */
package com.lanteno.tasks.api.workflow.input;

import com.google.common.base.MoreObjects;
import com.lanteno.tasks.api.workflow.model.FixedModification;
import com.lanteno.tasks.api.workflow.model.MsFunctionFileItem;
import com.lanteno.tasks.api.workflow.model.SearchParams;
import com.lanteno.tasks.api.workflow.output.ProteinSearchTaskResult;

import java.util.Collection;
import java.util.List;

public class CreateAllDataCubesTask extends CreateDataCubesTask {

    public String featureDataCubeRef;
    public String isotopeDataCubeRef;
    public boolean generateOneDatacube;
    public boolean shouldAnnotateWithSearchResults;

    public CreateAllDataCubesTask(long proteinSearch,
                                  String featureDataCubeRef,
                                  String isotopeDataCubeRef,
                                  String targetBucket,
                                  String coverageItemsRef,
                                  String qValuesItemRef,
                                  Collection<MsFunctionFileItem> fileItems,
                                  String searchResultsRef,
                                  int searchResultsCount,
                                  boolean generateOneDatacube,
                                  ProteinSearchTaskResult previousResult,
                                  SearchParams searchParams,
                                  long workflowStepType, String uploadKeyPrefix,
                                  List<FixedModification> fixedModifications,
                                  boolean shouldAnnotateWithSearchResults) {

        // The parent expects the five common search arguments first, then targetBucket through
        // fixedModifications. Several of these are Strings, so a misordered argument here, such as
        // coverageItemsRef swapped with qValuesItemRef, would compile and silently swap the
        // values.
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
        // Overwrites the CreateDataCubesTask name that the parent constructor has just stored.
        className = CreateAllDataCubesTask.class.getName();
        this.featureDataCubeRef = featureDataCubeRef;
        this.isotopeDataCubeRef = isotopeDataCubeRef;
        this.generateOneDatacube = generateOneDatacube;
        this.shouldAnnotateWithSearchResults = shouldAnnotateWithSearchResults;
    }

    @SuppressWarnings("UnusedDeclaration")
    CreateAllDataCubesTask() {
        className = CreateAllDataCubesTask.class.getName();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("featureDataCubeRef", featureDataCubeRef)
                .add("isotopeDataCubeRef", isotopeDataCubeRef)
                .add("proteinSearch", proteinSearch)
                .add("coverageItemsRef", coverageItemsRef)
                .add("qValuesItemRef", qValuesItemRef)
                .add("fileItems", fileItems)
                .add("targetBucket", targetBucket)
                .add("generateOneDatacube", generateOneDatacube)
                .add("shouldAnnotateWithSearchResults", shouldAnnotateWithSearchResults)
                .toString();
    }

    @Override
    public long getWeight() {
        return super.getWeight();
    }
}
