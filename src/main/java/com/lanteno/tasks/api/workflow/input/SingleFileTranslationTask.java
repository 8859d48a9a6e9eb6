/*
 * Holds the parameters for translating one raw file: ids, source file, destination bucket and key,
 * vendor and instrument, chunk size, m/z and retention-time bounds, lock masses and size. Its
 * weight is whole gigabytes of fileSize, set in the full constructor and again in setFileSize;
 * getWeight reports it, and setWeight can replace it until the next setFileSize. getUniqueId
 * writes every field except weight into a semicolon-separated string and returns that string's
 * hash, while equals and hashCode compare those same fields directly.
 */
package com.lanteno.tasks.api.workflow.input;

import com.google.common.base.Joiner;
import com.lanteno.msexplorer.messaging.api.InstrumentVendorType;
import com.lanteno.tasks.api.AbstractTask;
import com.lanteno.tasks.api.workflow.RawFile;

import java.util.List;

import org.apache.log4j.Logger;

public class SingleFileTranslationTask extends AbstractTask {
    private final static Logger LOG = Logger.getLogger(SingleFileTranslationTask.class);

    private long fileId;
    private long userLabFileDataId;
    private RawFile file;
    private String targetAmazonBucket;
    private InstrumentVendorType instrumentVendor;
    private long instrument;
    private int chunkSize;
    private String targetAmazonKey;
    /**
     * The four range bounds default to -1 only for the no-argument constructor; the full
     * constructor overwrites them with whatever values it is given.
     */
    private int startMz = -1;
    private int endMz = -1;
    private int startRt = -1;
    private int endRt = -1;
    private boolean metadataOnly = false;
    private long fileSize;
    private List<Double> lockMasses;
    /**
     * Whole gigabytes of fileSize, kept in step by the constructor and setFileSize but replaceable
     * through setWeight. It is left out of equals, hashCode and getUniqueId, so tasks differing
     * only in weight count as the same.
     */
    private long weight;

    /**
     * Leaves fileSize and weight at 0, the bounds at -1 and all references null; callers fill them
     * through setters.
     */
    public SingleFileTranslationTask() {
    }

    public SingleFileTranslationTask(long fileId,
                                     long userLabFileDataId,
                                     RawFile rawFile,
                                     String targetAmazonBucket,
                                     InstrumentVendorType instrumentVendor,
                                     long instrument,
                                     int chunkSize,
                                     String targetAmazonKey,
                                     int startMz,
                                     int endMz,
                                     int startRt,
                                     int endRt,
                                     boolean metadataOnly,
                                     long fileSize,
                                     List<Double> lockMasses) {

        this.fileId = fileId;
        this.userLabFileDataId = userLabFileDataId;
        this.file = rawFile;
        this.targetAmazonBucket = targetAmazonBucket;
        this.instrumentVendor = instrumentVendor;
        this.instrument = instrument;
        this.chunkSize = chunkSize;
        this.targetAmazonKey = targetAmazonKey;
        this.startMz = startMz;
        this.endMz = endMz;
        this.startRt = startRt;
        this.endRt = endRt;
        this.metadataOnly = metadataOnly;
        this.fileSize = fileSize;
        this.lockMasses = lockMasses;
        // Reads fileSize back through the getter, so this must run after the assignment above or
        // the weight would come out 0.
        this.weight = bytesToGigaBytes(getFileSize());
    }

    /**
     * Integer division truncates at each step. For example, 3,221,225,472 bytes gives 3,
     * 1,610,612,736 bytes gives 1, and any size below 1,073,741,824 bytes gives 0.
     */
    private static long bytesToGigaBytes(long bytes) {
        return bytes / 1024 / 1024 / 1024;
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

    public RawFile getFile() {
        return file;
    }

    public void setFile(RawFile file) {
        this.file = file;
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

    public long getInstrument() {
        return instrument;
    }

    public void setInstrument(long instrument) {
        this.instrument = instrument;
    }

    public int getChunkSize() {
        return chunkSize;
    }

    public void setChunkSize(int chunkSize) {
        this.chunkSize = chunkSize;
    }

    public String getTargetAmazonKey() {
        return targetAmazonKey;
    }

    public void setTargetAmazonKey(String targetAmazonKey) {
        this.targetAmazonKey = targetAmazonKey;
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

    public boolean isMetadataOnly() {
        return metadataOnly;
    }

    public void setMetadataOnly(boolean metadataOnly) {
        this.metadataOnly = metadataOnly;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
        // Recomputes weight so it follows the new size, discarding any value set earlier through
        // setWeight.
        weight = bytesToGigaBytes(fileSize);
    }

    public List<Double> getLockMasses() {
        return lockMasses;
    }

    public void setLockMasses(List<Double> lockMasses) {
        this.lockMasses = lockMasses;
    }

    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    public long getUserLabFileDataId() {
        return userLabFileDataId;
    }

    public void setUserLabFileDataId(long userLabFileDataId) {
        this.userLabFileDataId = userLabFileDataId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses instanceof rather than a class check, so an instance of a subclass can compare
        // equal to an instance of this class.
        if (!(o instanceof SingleFileTranslationTask)) return false;

        SingleFileTranslationTask that = (SingleFileTranslationTask) o;

        if (chunkSize != that.chunkSize) return false;
        if (endMz != that.endMz) return false;
        if (endRt != that.endRt) return false;
        if (fileId != that.fileId) return false;
        if (fileSize != that.fileSize) return false;
        if (instrument != that.instrument) return false;
        if (metadataOnly != that.metadataOnly) return false;
        if (startMz != that.startMz) return false;
        if (startRt != that.startRt) return false;
        if (userLabFileDataId != that.userLabFileDataId) return false;
        // Object fields are compared null-safely, while instrumentVendor is compared with != by
        // identity.
        if (file != null ? !file.equals(that.file) : that.file != null) return false;
        if (instrumentVendor != that.instrumentVendor) return false;
        if (lockMasses != null ? !lockMasses.equals(that.lockMasses) : that.lockMasses != null) return false;
        if (targetAmazonBucket != null ? !targetAmazonBucket.equals(that.targetAmazonBucket) : that.targetAmazonBucket != null)
            return false;
        if (targetAmazonKey != null ? !targetAmazonKey.equals(that.targetAmazonKey) : that.targetAmazonKey != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Each long is folded into an int by XORing its high and low 32-bit halves. Fields are
        // then combined with the multiplier 31, covering the same set that equals checks and
        // leaving out weight.
        int result = (int) (fileId ^ (fileId >>> 32));
        result = 31 * result + (int) (userLabFileDataId ^ (userLabFileDataId >>> 32));
        result = 31 * result + (file != null ? file.hashCode() : 0);
        result = 31 * result + (targetAmazonBucket != null ? targetAmazonBucket.hashCode() : 0);
        result = 31 * result + (instrumentVendor != null ? instrumentVendor.hashCode() : 0);
        result = 31 * result + (int) (instrument ^ (instrument >>> 32));
        result = 31 * result + chunkSize;
        result = 31 * result + (targetAmazonKey != null ? targetAmazonKey.hashCode() : 0);
        result = 31 * result + startMz;
        result = 31 * result + endMz;
        result = 31 * result + startRt;
        result = 31 * result + endRt;
        result = 31 * result + (metadataOnly ? 1 : 0);
        result = 31 * result + (int) (fileSize ^ (fileSize >>> 32));
        result = 31 * result + (lockMasses != null ? lockMasses.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "SingleFileTranslationTask{" +
                "fileId=" + fileId +
                ", userLabFileDataId=" + userLabFileDataId +
                ", file=" + file +
                ", targetAmazonBucket='" + targetAmazonBucket + '\'' +
                ", instrumentVendor=" + instrumentVendor +
                ", instrument=" + instrument +
                ", chunkSize=" + chunkSize +
                ", targetAmazonKey='" + targetAmazonKey + '\'' +
                ", startMz=" + startMz +
                ", endMz=" + endMz +
                ", startRt=" + startRt +
                ", endRt=" + endRt +
                ", metadataOnly=" + metadataOnly +
                ", fileSize=" + fileSize +
                ", lockMasses=" + lockMasses +
                ", weight=" + weight +
                '}';
    }

    @Override
    public long getUniqueId() {

        final StringBuilder idBuilder = new StringBuilder();
        idBuilder.append(fileId).append(";");
        idBuilder.append(userLabFileDataId).append(";");
        // file.toString() is called directly, so a null file throws NullPointerException here. The
        // other object fields go through append, which writes the text null.
        idBuilder.append(file.toString()).append(";");
        idBuilder.append(targetAmazonBucket).append(";");
        idBuilder.append(targetAmazonKey).append(";");
        idBuilder.append(instrumentVendor).append(";");
        idBuilder.append(startRt).append(";");
        idBuilder.append(endRt).append(";");
        idBuilder.append(startMz).append(";");
        idBuilder.append(endMz).append(";");
        idBuilder.append(chunkSize).append(";");
        idBuilder.append(instrument).append(";");
        // Lock masses are joined with '-', so [400.1, 500.2] becomes 400.1-500.2. A null list
        // appends 0 and an empty list appends nothing, so those two cases yield different ids. A
        // null element inside the list makes Joiner throw.
        idBuilder.append(lockMasses == null ? 0 : Joiner.on('-').join(lockMasses)).append(";");
        // Writes metadataOnly as 1 or 0 rather than true or false.
        idBuilder.append(metadataOnly ? "1" : "0").append(";");
        idBuilder.append(fileSize).append(";");
        final String paramString = idBuilder.toString();
        LOG.debug("Params unique ID string is " + paramString);
        // Returns String.hashCode widened to long, so the value stays within int range and
        // different parameter strings can give the same id.
        return paramString.hashCode();
    }

    @Override
    public long getWeight() {
        return weight;
    }

    /**
     * The value holds only until setFileSize is next called, which recomputes weight from the
     * size.
     */
    public void setWeight(long weight) {
        this.weight = weight;
    }
}
