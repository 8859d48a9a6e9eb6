/*
 * Describes one MS data file for processing: its id and name, references to its MS, MS2 and raw
 * data, its fraction number, its prepared sample, a dia flag and an optional range from lowMz to
 * highMz. ByonicSearchPerFileResult and PercolatorSearchPerFileResult each keep one of these to
 * tie their output files back to this input file.
 */
package com.lanteno.tasks.api.workflow.model;

import com.google.common.base.MoreObjects;

import javax.annotation.Nullable;

public class MsFunctionFileItem {

    public long fileId;

    public String fileName;

    public String msRef;

    public String ms2Ref;

    public String rawFileReference;

    /**
     * A byte, so fraction numbers run from -128 through 127, and a larger int cast to it wraps:
     * (byte) 200 is -56.
     */
    public byte fraction;

    public ExperimentPreparedSampleItem preparedSample;

    public Integer lowMz;

    public Integer highMz;

    public boolean dia;

    public MsFunctionFileItem() {
    }

    public MsFunctionFileItem(long id, String fileName, String msRef, String ms2Ref,
                              String rawFileReference, byte fraction,
                              ExperimentPreparedSampleItem preparedSample, boolean dia) {
        this.fileId = id;
        this.fileName = fileName;
        this.msRef = msRef;
        this.ms2Ref = ms2Ref;
        this.rawFileReference = rawFileReference;
        this.fraction = fraction;
        this.preparedSample = preparedSample;
        this.dia = dia;
    }

    public MsFunctionFileItem(long id, String fileName, String msRef, String ms2Ref,
                              String rawFileReference, byte fraction,
                              ExperimentPreparedSampleItem preparedSample,
                              boolean dia, @Nullable Integer lowMz, @Nullable Integer highMz) {
        // Reuses the eight-argument constructor and adds the range. With that constructor alone,
        // lowMz and highMz remain null.
        this(id, fileName, msRef, ms2Ref, rawFileReference, fraction, preparedSample, dia);
        this.lowMz = lowMz;
        this.highMz = highMz;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("fileId", fileId)
                .add("fileName", fileName)
                .add("dia", dia)
                .add("msRef", msRef)
                .add("ms2Ref", ms2Ref)
                .add("rawFileReference", rawFileReference)
                .add("fraction", fraction)
                .add("preparedSample", preparedSample)
                .add("lowMz", lowMz)
                .add("highMz", highMz)
                .toString();
    }
}
