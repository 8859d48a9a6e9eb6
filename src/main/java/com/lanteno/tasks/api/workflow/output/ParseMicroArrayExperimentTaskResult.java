/*
 * Standalone result of parsing a microarray experiment, with no superclass and no duration or
 * price. It holds raw-file references and labels, the parsed experiment, a datacube reference,
 * species and vendor. The message constructor sets only errorMessage, and the six-argument
 * constructor sets everything except it.
 */
package com.lanteno.tasks.api.workflow.output;

import com.lanteno.ParsedExperiment;
import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;

import java.util.List;

public class ParseMicroArrayExperimentTaskResult {

    public List<CloudStorageItemReference> rawFilesRefs;
    public List<String> rawFilesLabels;
    public ParsedExperiment experiment;
    public CloudStorageItemReference dataCubeRef;
    public String species;
    public String vendor;
    public String errorMessage;

    public ParseMicroArrayExperimentTaskResult() {
    }

    /**
     * Error form, in which every other field stays null.
     */
    public ParseMicroArrayExperimentTaskResult(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Both lists are kept as the caller's own objects, not copies, and errorMessage stays null.
     */
    public ParseMicroArrayExperimentTaskResult(List<CloudStorageItemReference> rawFilesRefs, List<String> rawFilesLabels,
                                               ParsedExperiment experiment, CloudStorageItemReference dataCubeRef,String species,String vendor) {
        this.rawFilesRefs = rawFilesRefs;
        this.rawFilesLabels = rawFilesLabels;
        this.experiment = experiment;
        this.dataCubeRef = dataCubeRef;

        this.species = species;
        this.vendor=vendor;
    }
}
