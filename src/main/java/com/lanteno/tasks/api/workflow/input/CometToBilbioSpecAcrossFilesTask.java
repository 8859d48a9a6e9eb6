/*
 * Input for an across-files step that receives Comet results for each file, as a list of
 * CometResultPerFile entries, plus a target bucket. Each entry pairs a file id and name with cloud
 * storage references to that file's MS2 data, sqt output, percXml output, percolator input and
 * output, and a scan-number-to-index mapping. The outer task adds only these two fields to the
 * ProteinSearchTask base.
 */
package com.lanteno.tasks.api.workflow.input;

import com.google.common.base.MoreObjects;
import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;
import com.lanteno.tasks.api.workflow.model.SearchParams;
import com.lanteno.tasks.api.workflow.output.ProteinSearchTaskResult;

import java.util.List;

public class CometToBilbioSpecAcrossFilesTask extends ProteinSearchTask {

    public String targetAmazonBucket;
    /**
     * One entry per input file, in whatever order the caller supplies.
     */
    public List<CometResultPerFile> cometResultPerFiles;

    /**
     * The wildcard on previousResult lets a result typed for any ProteinSearchTask subtype be
     * chained in.
     */
    public CometToBilbioSpecAcrossFilesTask(long proteinSearch,
                                            String targetAmazonBucket,
                                            List<CometResultPerFile> cometResultPerFiles,
                                            ProteinSearchTaskResult<? extends ProteinSearchTask> previousResult,
                                            SearchParams searchParams,
                                            long workflowStepType, String uploadKeyPrefix
    ) {
        super(proteinSearch, previousResult, searchParams, workflowStepType, uploadKeyPrefix);
        // Set after super(...), so it replaces the parent's value.
        className = CometToBilbioSpecAcrossFilesTask.class.getName();
        this.targetAmazonBucket = targetAmazonBucket;
        this.cometResultPerFiles = cometResultPerFiles;
    }

    @SuppressWarnings("UnusedDeclaration")
    CometToBilbioSpecAcrossFilesTask() {
        // Leaves targetAmazonBucket and cometResultPerFiles null and sets only className.
        className = CometToBilbioSpecAcrossFilesTask.class.getName();
    }

    @Override
    public String toString() {
        // Includes the parent's toString under the key parent.
        return MoreObjects.toStringHelper(this)
                .add("targetAmazonBucket", targetAmazonBucket)
                .add("cometResultPerFiles", cometResultPerFiles)
                .add("parent", super.toString())
                .toString();
    }

    /**
     * Static nested, so entries are built without an outer task instance.
     */
    public static class CometResultPerFile {
        public long fileId;
        public String fileName;

        /**
         * Each reference holds whatever the constructor is given, null included.
         */
        public CloudStorageItemReference ms2FileRef;
        public CloudStorageItemReference sqtFileRef;
        public CloudStorageItemReference percXmlFileRef;
        public CloudStorageItemReference percolatorInputFileRef;
        public CloudStorageItemReference percolatorOutputFileRef;
        public CloudStorageItemReference msScanNumberToIndexRef;

        /**
         * Arguments map one to one onto the fields in declaration order. The six reference
         * parameters share a type, so swapping two of them compiles without error.
         */
        public CometResultPerFile(long fileId, String fileName,
                                  CloudStorageItemReference ms2FileRef,
                                  CloudStorageItemReference sqtFileRef, CloudStorageItemReference percXmlFileRef,
                                  CloudStorageItemReference percolatorInputFileRef,
                                  CloudStorageItemReference percolatorOutputFileRef,
                                  CloudStorageItemReference msScanNumberToIndexRef
        ) {
            this.fileId = fileId;
            this.fileName = fileName;
            this.ms2FileRef = ms2FileRef;
            this.sqtFileRef = sqtFileRef;
            this.percXmlFileRef = percXmlFileRef;
            this.percolatorInputFileRef = percolatorInputFileRef;
            this.percolatorOutputFileRef = percolatorOutputFileRef;
            this.msScanNumberToIndexRef = msScanNumberToIndexRef;
        }

        @SuppressWarnings("UnusedDeclaration")
        public CometResultPerFile() {
        }
    }
}
