/*
 * Describes one spectrum result for a file reference: the spectrum, an array of m/z errors, a data
 * type and a normalized rectangle, plus maps from Integer keys to subrange spectra and to their
 * m/z error arrays. The constructor fills the main fields and leaves both maps empty, so subrange
 * entries are added later through the returned maps or replaced through the setters. Equality and
 * hashing cover all seven fields.
 */
package com.lanteno.tasks.api.workflow;

import com.lanteno.msdata.image.DataType;
import com.lanteno.msdata.image.MSRect;
import com.lanteno.msdata.image.MSSpectrum;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SpectrumResponseItem implements Serializable {

    private String fileRef;
    private MSSpectrum spectrum;
    private float[] mzErrors;
    private DataType dataType;
    private MSRect normalizedRect;
    /**
     * Both maps start as empty HashMaps, so the getters return a non-null map unless a setter has
     * stored null.
     */
    private Map<Integer, MSSpectrum> subrangeSpectrums = new HashMap<>();
    private Map<Integer, float[]> subrangeMzErrors = new HashMap<>();

    public SpectrumResponseItem(String fileRef, MSSpectrum spectrum, DataType dataType, MSRect normalizedRect, float[] mzErrors) {
        this.fileRef = fileRef;
        this.spectrum = spectrum;
        this.dataType = dataType;
        this.normalizedRect = normalizedRect;
        this.mzErrors = mzErrors;
    }

    /**
     * Leaves every field null except the two maps, which keep their empty initial values.
     */
    @SuppressWarnings("UnusedDeclaration")
    SpectrumResponseItem() {
    }

    public String getFileRef() {
        return fileRef;
    }

    public void setFileRef(String fileRef) {
        this.fileRef = fileRef;
    }

    public MSSpectrum getSpectrum() {
        return spectrum;
    }

    public void setSpectrum(MSSpectrum spectrum) {
        this.spectrum = spectrum;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public MSRect getNormalizedRect() {
        return normalizedRect;
    }

    public void setNormalizedRect(MSRect normalizedRect) {
        this.normalizedRect = normalizedRect;
    }

    /**
     * Returns the stored map itself, so entries put into it change this item, including its
     * equality and hash.
     */
    public Map<Integer, MSSpectrum> getSubrangeSpectrums() {
        return subrangeSpectrums;
    }

    public void setSubrangeSpectrums(Map<Integer, MSSpectrum> subrangeSpectrums) {
        this.subrangeSpectrums = subrangeSpectrums;
    }

    public float[] getMzErrors() {
        return mzErrors;
    }

    public void setMzErrors(float[] mzErrors) {
        this.mzErrors = mzErrors;
    }

    public Map<Integer, float[]> getSubrangeMzErrors() {
        return subrangeMzErrors;
    }

    public void setSubrangeMzErrors(Map<Integer, float[]> subrangeMzErrors) {
        this.subrangeMzErrors = subrangeMzErrors;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SpectrumResponseItem that = (SpectrumResponseItem) o;

        // dataType is compared by reference with !=, while the other fields use null-safe equals.
        if (dataType != that.dataType) return false;
        if (fileRef != null ? !fileRef.equals(that.fileRef) : that.fileRef != null) return false;
        // Arrays.equals compares the contents, and two null arrays count as equal.
        if (!Arrays.equals(mzErrors, that.mzErrors)) return false;
        if (normalizedRect != null ? !normalizedRect.equals(that.normalizedRect) : that.normalizedRect != null)
            return false;
        if (spectrum != null ? !spectrum.equals(that.spectrum) : that.spectrum != null) return false;
        // Map equality calls equals on each float[] value, which for arrays compares references,
        // so two maps holding distinct arrays with equal contents are not equal.
        if (subrangeMzErrors != null ? !subrangeMzErrors.equals(that.subrangeMzErrors) : that.subrangeMzErrors != null)
            return false;
        if (subrangeSpectrums != null ? !subrangeSpectrums.equals(that.subrangeSpectrums) : that.subrangeSpectrums != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = fileRef != null ? fileRef.hashCode() : 0;
        result = 31 * result + (spectrum != null ? spectrum.hashCode() : 0);
        // Arrays.hashCode hashes the contents, matching Arrays.equals above; the subrange maps
        // hash their arrays by identity, matching their equality.
        result = 31 * result + (mzErrors != null ? Arrays.hashCode(mzErrors) : 0);
        result = 31 * result + (dataType != null ? dataType.hashCode() : 0);
        result = 31 * result + (normalizedRect != null ? normalizedRect.hashCode() : 0);
        result = 31 * result + (subrangeSpectrums != null ? subrangeSpectrums.hashCode() : 0);
        result = 31 * result + (subrangeMzErrors != null ? subrangeMzErrors.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Arrays.toString shows the contents of mzErrors, whereas the arrays inside
        // subrangeMzErrors print in their default identity form.
        return "SpectrumResponseItem{" +
                "fileRef='" + fileRef + '\'' +
                ", spectrum=" + spectrum +
                ", mzErrors=" + (mzErrors == null ? "null" : Arrays.toString(mzErrors)) +
                ", dataType=" + dataType +
                ", normalizedRect=" + normalizedRect +
                ", subrangeSpectrums=" + subrangeSpectrums +
                ", subrangeMzErrors=" + subrangeMzErrors +
                '}';
    }
}
