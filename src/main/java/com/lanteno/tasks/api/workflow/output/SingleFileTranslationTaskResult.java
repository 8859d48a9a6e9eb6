/*
 * Mutable bean that records the outcome of translating one file: identifiers, timing, an optional
 * translation error, parsed metadata or a metadata parsing error, the mzGridsFileReference string
 * and a set of per-function results. Callers fill it through setters. equals and hashCode use all
 * nine fields, so two results match only if every field matches. The hash depends on mutable
 * fields, including the contents of the functions set. Changing any of them after the object is
 * placed in a hash-based collection means the collection can no longer find it.
 */
package com.lanteno.tasks.api.workflow.output;

import com.lanteno.common.model.MSFunctionResult;
import com.lanteno.common.model.ParsedMetaDataDTO;

import java.util.HashSet;
import java.util.Set;

public class SingleFileTranslationTaskResult {
    private long fileId;
    private long userLabFileDataId;

    /**
     * Both timing values default to 0 until set, and no unit is enforced here.
     */
    private long translationDuration;
    private long translationEndDate;

    private String translationError;
    private ParsedMetaDataDTO metaData;
    private String metaDataParsingError;

    private String mzGridsFileReference;
    /**
     * Starts as an empty HashSet, so a fresh result returns an empty set, not null; the setter can
     * still replace it with null, which equals and hashCode tolerate.
     */
    private Set<MSFunctionResult> functions = new HashSet<>();

    public String getTranslationError() {
        return translationError;
    }

    public void setTranslationError(String translationError) {
        this.translationError = translationError;
    }

    public String getMetaDataParsingError() {
        return metaDataParsingError;
    }

    public void setMetaDataParsingError(String metaDataParsingError) {
        this.metaDataParsingError = metaDataParsingError;
    }

    public ParsedMetaDataDTO getMetaData() {
        return metaData;
    }

    public void setMetaData(ParsedMetaDataDTO metaData) {
        this.metaData = metaData;
    }

    /**
     * Returns the live set, so adding to it changes this object's equality and hash.
     */
    public Set<MSFunctionResult> getFunctions() {
        return functions;
    }

    public void setFunctions(Set<MSFunctionResult> functions) {
        this.functions = functions;
    }

    public long getTranslationDuration() {
        return translationDuration;
    }

    public void setTranslationDuration(long translationDuration) {
        this.translationDuration = translationDuration;
    }

    public long getTranslationEndDate() {
        return translationEndDate;
    }

    public void setTranslationEndDate(long translationEndDate) {
        this.translationEndDate = translationEndDate;
    }

    public String getMzGridsFileReference() {
        return mzGridsFileReference;
    }

    public void setMzGridsFileReference(String mzGridsFileReference) {
        this.mzGridsFileReference = mzGridsFileReference;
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
        // Uses instanceof, so a subclass instance can compare equal to this class when the fields
        // match.
        if (!(o instanceof SingleFileTranslationTaskResult)) return false;

        SingleFileTranslationTaskResult that = (SingleFileTranslationTaskResult) o;

        // Compares the primitive fields first, then each reference field with a null-safe check in
        // which two nulls count as equal.
        if (fileId != that.fileId) return false;
        if (translationDuration != that.translationDuration) return false;
        if (translationEndDate != that.translationEndDate) return false;
        if (userLabFileDataId != that.userLabFileDataId) return false;
        if (functions != null ? !functions.equals(that.functions) : that.functions != null) return false;
        if (metaData != null ? !metaData.equals(that.metaData) : that.metaData != null) return false;
        if (metaDataParsingError != null ? !metaDataParsingError.equals(that.metaDataParsingError) : that.metaDataParsingError != null)
            return false;
        if (mzGridsFileReference != null ? !mzGridsFileReference.equals(that.mzGridsFileReference) : that.mzGridsFileReference != null)
            return false;
        if (translationError != null ? !translationError.equals(that.translationError) : that.translationError != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds each long into an int by XORing its high 32 bits onto its low bits, then combines
        // fields with the multiplier 31. Example: with fileId 5, userLabFileDataId 7 and every
        // other field 0 or null, the first step gives 5 and the second gives 31*5+7 = 162. Each
        // remaining step multiplies by 31 and adds 0.
        int result = (int) (fileId ^ (fileId >>> 32));
        result = 31 * result + (int) (userLabFileDataId ^ (userLabFileDataId >>> 32));
        result = 31 * result + (int) (translationDuration ^ (translationDuration >>> 32));
        result = 31 * result + (int) (translationEndDate ^ (translationEndDate >>> 32));
        result = 31 * result + (translationError != null ? translationError.hashCode() : 0);
        result = 31 * result + (metaData != null ? metaData.hashCode() : 0);
        result = 31 * result + (metaDataParsingError != null ? metaDataParsingError.hashCode() : 0);
        result = 31 * result + (mzGridsFileReference != null ? mzGridsFileReference.hashCode() : 0);
        result = 31 * result + (functions != null ? functions.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Shows the string fields in single quotes, so a null prints as 'null'.
        return "SingleFileTranslationTaskResult{" +
                "fileId=" + fileId +
                ", userLabFileDataId=" + userLabFileDataId +
                ", translationDuration=" + translationDuration +
                ", translationEndDate=" + translationEndDate +
                ", translationError='" + translationError + '\'' +
                ", metaData=" + metaData +
                ", metaDataParsingError='" + metaDataParsingError + '\'' +
                ", mzGridsFileReference='" + mzGridsFileReference + '\'' +
                ", functions=" + functions +
                '}';
    }
}
