/*
 * Carries the local files needed for one Ig merge: the IgMergeReadyFile, the isotope group table,
 * the MS1, peaks and feature table files, and a maxRt value. It has the same shape as
 * MatchedMS2FileRefItem but holds File handles instead of storage references and adds an MS1 file.
 * Fields are private and set only in the constructor, and only getters are exposed, so the object
 * cannot change after it is built.
 */
package com.lanteno.tasks.api.workflow.model;

import java.io.File;

public class FilesForIgMerge {

    private IgMergeReadyFile igMergeReadyFile;
    private File isotopeGroupTable;
    private int maxRt;
    private File ms1File;
    private File peaksFile;
    private File featureTableFile;

    public FilesForIgMerge(IgMergeReadyFile igMergeReadyFile, File isotopeGroupTable,
                           int maxRt, File ms1File, File peaksFile, File featureTableFile) {

        this.igMergeReadyFile = igMergeReadyFile;
        this.isotopeGroupTable = isotopeGroupTable;
        this.maxRt = maxRt;
        this.ms1File = ms1File;
        this.peaksFile = peaksFile;
        this.featureTableFile = featureTableFile;
    }

    public IgMergeReadyFile getIgMergeReadyFile() {
        return igMergeReadyFile;
    }

    public File getIsotopeGroupTable() {
        return isotopeGroupTable;
    }

    public int getMaxRt() {
        return maxRt;
    }

    public File getMs1File() {
        return ms1File;
    }

    public File getPeaksFile() {
        return peaksFile;
    }

    public File getFeatureTableFile() {
        return featureTableFile;
    }

}
