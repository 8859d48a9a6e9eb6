/*
 * Describes a translation job over several raw files: source list, destination bucket and key
 * prefix, vendor, experiment type and name, retention-time and m/z bounds, chunk size, overlap,
 * three flags and lock masses. It has only the default constructor; callers add to the list
 * returned by getSourceFiles and set everything else through setters. equals and hashCode cover
 * every field. paramsUniqueId writes them into a semicolon-separated string and returns that
 * string's hash.
 */
package com.lanteno.tasks.api.workflow.input;

import com.lanteno.msexplorer.messaging.api.ExperimentWorkflowType;
import com.lanteno.msexplorer.messaging.api.InstrumentVendorType;
import com.lanteno.tasks.api.workflow.RawFile;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class TranslationTask {
    private final static Logger LOG = Logger.getLogger(TranslationTask.class);

    /**
     * Final and created once, with no setter. getSourceFiles returns this live list, so callers
     * add files to it directly. List order affects equals, hashCode and paramsUniqueId.
     */
    private final List<RawFile> sourceFiles = new LinkedList<>();
    private String targetAmazonBucket;
    private String targetAmazonKeyPrefix;
    private InstrumentVendorType instrumentVendor;
    private ExperimentWorkflowType experimentType;
    private String experimentName;
    private int startRt;
    /**
     * endRt, startMz and endMz are public as well as having accessors, so code can change them
     * without going through the setters.
     */
    public int endRt;
    public int startMz;
    public int endMz;
    private int chunkSize;
    private double overlapSize;
    /**
     * The flags start as false, false and true, so a fresh instance differs from one with all
     * flags false, both in equals and in the id string.
     */
    private boolean chemicalNoiseFlag = false;
    private boolean backgroundFlag = false;
    private boolean dtcFlag = true;
    /**
     * Starts as an empty array rather than null. setLockMasses can still store null;
     * Arrays.toString prints that as null, Arrays.equals treats two nulls as equal, and hashCode
     * guards against it.
     */
    private double[] lockMasses = new double[0];

    public List<RawFile> getSourceFiles() {
        return sourceFiles;
    }

    public String getTargetAmazonKeyPrefix() {
        return targetAmazonKeyPrefix;
    }

    public void setTargetAmazonKeyPrefix(String targetAmazonKeyPrefix) {
        this.targetAmazonKeyPrefix = targetAmazonKeyPrefix;
    }

    public String getTargetAmazonBucket() {
        return targetAmazonBucket;
    }

    public void setTargetAmazonBucket(String targetAmazonBucket) {
        this.targetAmazonBucket = targetAmazonBucket;
    }

    public InstrumentVendorType getInstrumentVendor() {
        return instrumentVendor;
    }

    public void setInstrumentVendor(InstrumentVendorType instrumentVendor) {
        this.instrumentVendor = instrumentVendor;
    }

    public ExperimentWorkflowType getExperimentType() {
        return experimentType;
    }

    public void setExperimentType(ExperimentWorkflowType experimentType) {
        this.experimentType = experimentType;
    }

    public String getExperimentName() {
        return experimentName;
    }

    public void setExperimentName(String experimentName) {
        this.experimentName = experimentName;
    }

    public int getStartRt() {
        return startRt;
    }

    public void setStartRt(int startRt) {
        this.startRt = startRt;
    }

    public int getEndRt() {
        return endRt;
    }

    public void setEndRt(int endRt) {
        this.endRt = endRt;
    }

    public int getStartMz() {
        return startMz;
    }

    public void setStartMz(int startMz) {
        this.startMz = startMz;
    }

    public int getEndMz() {
        return endMz;
    }

    public void setEndMz(int endMz) {
        this.endMz = endMz;
    }

    public int getChunkSize() {
        return chunkSize;
    }

    public void setChunkSize(int chunkSize) {
        this.chunkSize = chunkSize;
    }

    public double getOverlapSize() {
        return overlapSize;
    }

    public void setOverlapSize(double overlapSize) {
        this.overlapSize = overlapSize;
    }

    public boolean isChemicalNoiseFlag() {
        return chemicalNoiseFlag;
    }

    public void setChemicalNoiseFlag(boolean chemicalNoiseFlag) {
        this.chemicalNoiseFlag = chemicalNoiseFlag;
    }

    public boolean isBackgroundFlag() {
        return backgroundFlag;
    }

    public void setBackgroundFlag(boolean backgroundFlag) {
        this.backgroundFlag = backgroundFlag;
    }

    public boolean isDtcFlag() {
        return dtcFlag;
    }

    public void setDtcFlag(boolean dtcFlag) {
        this.dtcFlag = dtcFlag;
    }

    public double[] getLockMasses() {
        return lockMasses;
    }

    public void setLockMasses(double[] lockMasses) {
        this.lockMasses = lockMasses;
    }

    @Override
    public String toString() {
        return "TranslationTask{" +
                "sourceFiles=" + Arrays.toString(sourceFiles.toArray()) +
                ", targetAmazonBucket='" + targetAmazonBucket + '\'' +
                ", targetAmazonKeyPrefix='" + targetAmazonKeyPrefix + '\'' +
                ", instrumentVendor=" + instrumentVendor +
                ", experimentType=" + experimentType +
                ", experimentName='" + experimentName + '\'' +
                ", startRt=" + startRt +
                ", endRt=" + endRt +
                ", startMz=" + startMz +
                ", endMz=" + endMz +
                ", chunkSize=" + chunkSize +
                ", overlapSize=" + overlapSize +
                ", chemicalNoiseFlag=" + chemicalNoiseFlag +
                ", backgroundFlag=" + backgroundFlag +
                ", dtcFlag=" + dtcFlag +
                ", lockMasses=" + Arrays.toString(lockMasses) +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The exact class match keeps subclass instances from comparing equal to this class.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        TranslationTask that = (TranslationTask) o;

        if (backgroundFlag != that.backgroundFlag) {
            return false;
        }
        if (chemicalNoiseFlag != that.chemicalNoiseFlag) {
            return false;
        }
        if (chunkSize != that.chunkSize) {
            return false;
        }
        if (dtcFlag != that.dtcFlag) {
            return false;
        }
        if (endMz != that.endMz) {
            return false;
        }
        if (endRt != that.endRt) {
            return false;
        }
        // Double.compare treats NaN as equal to itself and -0.0 as different from 0.0, unlike ==.
        if (Double.compare(that.overlapSize, overlapSize) != 0) {
            return false;
        }
        if (startMz != that.startMz) {
            return false;
        }
        if (startRt != that.startRt) {
            return false;
        }
        if (experimentName != null ? !experimentName.equals(that.experimentName) : that.experimentName != null) {
            return false;
        }
        if (experimentType != that.experimentType) {
            return false;
        }
        if (instrumentVendor != that.instrumentVendor) {
            return false;
        }
        if (!Arrays.equals(lockMasses, that.lockMasses)) {
            return false;
        }
        if (sourceFiles != null ? !sourceFiles.equals(that.sourceFiles) : that.sourceFiles != null) {
            return false;
        }
        if (targetAmazonBucket != null ? !targetAmazonBucket.equals(that.targetAmazonBucket) :
                that.targetAmazonBucket != null) {
            return false;
        }
        if (targetAmazonKeyPrefix != null ? !targetAmazonKeyPrefix.equals(that.targetAmazonKeyPrefix) :
                that.targetAmazonKeyPrefix != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        result = (sourceFiles != null ? sourceFiles.hashCode() : 0);
        result = 31 * result + (targetAmazonBucket != null ? targetAmazonBucket.hashCode() : 0);
        result = 31 * result + (targetAmazonKeyPrefix != null ? targetAmazonKeyPrefix.hashCode() : 0);
        result = 31 * result + (instrumentVendor != null ? instrumentVendor.hashCode() : 0);
        result = 31 * result + (experimentType != null ? experimentType.hashCode() : 0);
        result = 31 * result + (experimentName != null ? experimentName.hashCode() : 0);
        result = 31 * result + startRt;
        result = 31 * result + endRt;
        result = 31 * result + startMz;
        result = 31 * result + endMz;
        result = 31 * result + chunkSize;
        // Both 0.0 and -0.0 map to 0 here, because -0.0 != +0.0 is false. equals still tells them
        // apart, and that is allowed because unequal objects may share a hash.
        temp = overlapSize != +0.0d ? Double.doubleToLongBits(overlapSize) : 0L;
        // Folds the 64-bit pattern into 32 bits by XORing its high and low halves.
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (chemicalNoiseFlag ? 1 : 0);
        result = 31 * result + (backgroundFlag ? 1 : 0);
        result = 31 * result + (dtcFlag ? 1 : 0);
        // Arrays.hashCode hashes the contents, matching the content comparison by Arrays.equals in
        // equals.
        result = 31 * result + (lockMasses != null ? Arrays.hashCode(lockMasses) : 0);
        return result;
    }

    /**
     * Appends every field in a fixed order and returns the hash of the result. Reordering the
     * appends or changing how any field prints changes the ids produced for otherwise identical
     * parameters.
     */
    public int paramsUniqueId() {
        final StringBuilder idBuilder = new StringBuilder();
        for (RawFile sourceFile : sourceFiles) {
            // Each file contributes its toString, so the id depends on how RawFile prints itself;
            // a null entry throws NullPointerException here.
            idBuilder.append(sourceFile.toString()).append(";");
        }
        // Null strings and null enums are appended as the text null.
        idBuilder.append(targetAmazonBucket).append(";");
        idBuilder.append(targetAmazonKeyPrefix).append(";");
        idBuilder.append(instrumentVendor).append(";");
        idBuilder.append(experimentType).append(";");
        idBuilder.append(experimentName).append(";");
        idBuilder.append(startRt).append(";");
        idBuilder.append(endRt).append(";");
        idBuilder.append(startMz).append(";");
        idBuilder.append(endMz).append(";");
        idBuilder.append(chunkSize).append(";");
        // A double prints in Java's default form: 0.5 gives 0.5, and 2 gives 2.0.
        idBuilder.append(overlapSize).append(";");
        idBuilder.append(chemicalNoiseFlag).append(";");
        idBuilder.append(backgroundFlag).append(";");
        idBuilder.append(dtcFlag).append(";");
        // Arrays.toString gives, for example, [400.1, 500.2]; an empty array gives [] and a null
        // array gives null.
        idBuilder.append(Arrays.toString(lockMasses)).append(";");
        final String paramString = idBuilder.toString();
        LOG.debug("Params unique ID string is " + paramString);
        // The result is an int string hash, so different parameter sets can map to the same id.
        return paramString.hashCode();
    }
}
