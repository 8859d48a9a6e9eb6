/*
 * Describes a chromatogram extraction job: a raw-data rectangle, the spectrum type to render, an
 * ordered set of subranges, a list of chromatogram sources, an optional target m/z and a start
 * time. It is a mutable bean whose getters hand out the live collections, so callers add subranges
 * or sources by changing what getSubranges and getSources return. Equality and hashing cover five
 * fields but not startTimeMillisUtc.
 */
package com.lanteno.tasks.api.workflow.input;

import com.google.common.collect.Lists;
import com.lanteno.msdata.image.MSRect;
import com.lanteno.msdata.image.SpectrumType;
import com.lanteno.tasks.api.AbstractTask;
import com.lanteno.tasks.api.workflow.ChromatogramSource;
import com.lanteno.tasks.api.workflow.SubrangeDescription;

import java.util.LinkedHashSet;
import java.util.List;

public class ChroExtractionTask extends AbstractTask {

    private MSRect rawDataRange;
    /**
     * LinkedHashSet keeps insertion order and drops a SubrangeDescription equal to one already
     * present. It starts empty rather than null.
     */
    private LinkedHashSet<SubrangeDescription> subranges = new LinkedHashSet<>();
    private SpectrumType spectrumToRender;
    /**
     * Starts as an empty LinkedList. setSources may replace it with any list, including null.
     */
    private List<ChromatogramSource> sources = Lists.newLinkedList();
    /**
     * Boxed so that null can mean no target m/z.
     */
    private Double targetMz;
    /**
     * Stays zero until setStartTimeMillisUtc is called, because neither constructor sets it.
     */
    private long startTimeMillisUtc;

    /**
     * The collections keep their empty initial values, and targetMz stays null.
     */
    public ChroExtractionTask(MSRect rawDataRange, SpectrumType spectrumToRender) {
        this.rawDataRange = rawDataRange;
        this.spectrumToRender = spectrumToRender;
    }

    @SuppressWarnings("UnusedDeclaration")
    ChroExtractionTask() {
    }

    public MSRect getRawDataRange() {
        return rawDataRange;
    }

    public void setRawDataRange(MSRect rawDataRange) {
        this.rawDataRange = rawDataRange;
    }

    public SpectrumType getSpectrumToRender() {
        return spectrumToRender;
    }

    public void setSpectrumToRender(SpectrumType spectrumToRender) {
        this.spectrumToRender = spectrumToRender;
    }

    public List<ChromatogramSource> getSources() {
        return sources;
    }

    /**
     * Stores the caller's list itself, so later changes the caller makes show through this task.
     */
    public void setSources(List<ChromatogramSource> sources) {
        this.sources = sources;
    }

    public LinkedHashSet<SubrangeDescription> getSubranges() {
        return subranges;
    }

    /**
     * Stores the caller's set itself rather than a copy, so later changes by the caller show
     * through this task.
     */
    public void setSubranges(LinkedHashSet<SubrangeDescription> subranges) {
        this.subranges = subranges;
    }

    public Double getTargetMz() {
        return targetMz;
    }

    public void setTargetMz(Double targetMz) {
        this.targetMz = targetMz;
    }

    public long getStartTimeMillisUtc() {
        return startTimeMillisUtc;
    }

    public void setStartTimeMillisUtc(long startTimeMillisUtc) {
        this.startTimeMillisUtc = startTimeMillisUtc;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ChroExtractionTask that = (ChroExtractionTask) o;

        // Each field comparison is null-safe, and two nulls count as equal.
        if (rawDataRange != null ? !rawDataRange.equals(that.rawDataRange) : that.rawDataRange != null) return false;
        if (sources != null ? !sources.equals(that.sources) : that.sources != null) return false;
        // Compared by reference with !=.
        if (spectrumToRender != that.spectrumToRender) return false;
        if (subranges != null ? !subranges.equals(that.subranges) : that.subranges != null) return false;
        // Double.equals treats NaN as equal to NaN and 0.0 as different from -0.0.
        if (targetMz != null ? !targetMz.equals(that.targetMz) : that.targetMz != null) return false;

        // startTimeMillisUtc is not compared, so tasks that differ only in start time are equal.
        return true;
    }

    @Override
    public int hashCode() {
        // A 31-multiplier chain. If rawDataRange hashes to 1 and the other four fields are null,
        // the result goes 1, 31, 961, 29791, 923521.
        int result = rawDataRange != null ? rawDataRange.hashCode() : 0;
        result = 31 * result + (subranges != null ? subranges.hashCode() : 0);
        // Hashes the string form of spectrumToRender rather than the object itself.
        result = 31 * result + (spectrumToRender != null ? spectrumToRender.toString().hashCode() : 0);
        result = 31 * result + (sources != null ? sources.hashCode() : 0);
        result = 31 * result + (targetMz != null ? targetMz.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ChroExtractionTask{" +
                "rawDataRange=" + rawDataRange +
                ", subranges=" + subranges +
                ", spectrumToRender=" + spectrumToRender +
                ", sources=" + sources +
                ", targetMz=" + targetMz +
                ", startTimeMillisUtc=" + startTimeMillisUtc +
                '}';
    }
}
