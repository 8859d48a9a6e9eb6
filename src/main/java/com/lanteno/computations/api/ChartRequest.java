/*
 * Serializable request to chart a data range across a list of chart file configurations. It
 * carries a raw data rectangle, a draw rectangle, a spectrum type, distribution parameters, and
 * optional subranges and extraction type. The four constructors set growing subsets of fields.
 * Only the four-argument one creates default TheoreticalDistributionParameters. The first two
 * leave subranges null, and the first three leave extractionType null. parameters, subranges and
 * extractionType have setters. rawDataRange is not final but has no setter. equals and hashCode
 * both use all seven fields with null-safe checks.
 */
package com.lanteno.computations.api;

import com.lanteno.msdata.image.MSRect;
import com.lanteno.msdata.image.SpectrumType;

import java.awt.Rectangle;
import java.io.Serializable;
import java.util.List;
import java.util.Set;

public class ChartRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<ChartFileConfiguration> chartFileConfiguration;
    private MSRect rawDataRange;
    private final Rectangle drawRange;
    private final SpectrumType spectrumToRender;
    private TheoreticalDistributionParameters parameters;
    /**
     * Null unless set through the six- or seven-argument constructor or through setSubranges.
     */
    private Set<MSRect> subranges;
    private ExtractionType extractionType;

    /**
     * The only constructor that builds default distribution parameters instead of taking them from
     * the caller.
     */
    public ChartRequest(MSRect dataRange, List<ChartFileConfiguration> chartFileConfiguration, Rectangle drawRange, SpectrumType spectrumToRender) {
        this.rawDataRange = dataRange;
        this.chartFileConfiguration = chartFileConfiguration;
        this.drawRange = drawRange;
        this.spectrumToRender = spectrumToRender;
        parameters = new TheoreticalDistributionParameters();
    }

    public ChartRequest(MSRect dataRange, List<ChartFileConfiguration> chartFileConfiguration, Rectangle drawRange, SpectrumType spectrumToRender, TheoreticalDistributionParameters parameters) {
        this.rawDataRange = dataRange;
        this.chartFileConfiguration = chartFileConfiguration;
        this.drawRange = drawRange;
        this.spectrumToRender = spectrumToRender;
        this.parameters = parameters;
    }

    public ChartRequest(MSRect dataRange, List<ChartFileConfiguration> chartFileConfiguration, Rectangle drawRange, SpectrumType spectrumToRender, TheoreticalDistributionParameters parameters, Set<MSRect> subranges) {
        this.rawDataRange = dataRange;
        this.chartFileConfiguration = chartFileConfiguration;
        this.drawRange = drawRange;
        this.spectrumToRender = spectrumToRender;
        this.parameters = parameters;
        this.subranges = subranges;
    }

    /**
     * The argument order differs from the other constructors: the configuration list comes before
     * the data range.
     */
    public ChartRequest(List<ChartFileConfiguration> chartFileConfiguration, MSRect rawDataRange, Rectangle drawRange, SpectrumType spectrumToRender, TheoreticalDistributionParameters parameters, Set<MSRect> subranges, ExtractionType extractionType) {
        this.chartFileConfiguration = chartFileConfiguration;
        this.rawDataRange = rawDataRange;
        this.drawRange = drawRange;
        this.spectrumToRender = spectrumToRender;
        this.parameters = parameters;
        this.subranges = subranges;
        this.extractionType = extractionType;
    }

    public List<ChartFileConfiguration> getChartFileConfiguration() {
        return chartFileConfiguration;
    }

    public MSRect getRawDataRange() {
        return rawDataRange;
    }

    public SpectrumType getSpectrumToRender() {
        return spectrumToRender;
    }

    public Rectangle getDrawRange() {
        return drawRange;
    }

    public TheoreticalDistributionParameters getDistributionParameters() {
        return parameters;
    }

    public void setDistributionParameters(TheoreticalDistributionParameters parameters) {
        this.parameters = parameters;
    }

    public Set<MSRect> getSubranges() {
        return subranges;
    }

    public void setSubranges(Set<MSRect> subranges) {
        this.subranges = subranges;
    }

    public ExtractionType getExtractionType() {
        return extractionType;
    }

    public void setExtractionType(ExtractionType extractionType) {
        this.extractionType = extractionType;
    }

    @Override
    public String toString() {
        return "ChartRequest{" +
                "chartFileConfiguration=" + chartFileConfiguration +
                ", rawDataRange=" + rawDataRange +
                ", drawRange=" + drawRange +
                ", spectrumToRender=" + spectrumToRender +
                ", parameters=" + parameters +
                ", subranges=" + subranges +
                ", extractionType=" + extractionType +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means an instance of a subclass never equals a plain ChartRequest,
        // unlike an instanceof test.
        if (o == null || getClass() != o.getClass()) return false;

        ChartRequest that = (ChartRequest) o;

        // Each field test is null-safe: two nulls match, and null against non-null fails.
        if (chartFileConfiguration != null ? !chartFileConfiguration.equals(that.chartFileConfiguration) : that.chartFileConfiguration != null)
            return false;
        if (drawRange != null ? !drawRange.equals(that.drawRange) : that.drawRange != null) return false;
        // ExtractionType is an enum, so comparing by identity is exact and also handles null.
        if (extractionType != that.extractionType) return false;
        if (parameters != null ? !parameters.equals(that.parameters) : that.parameters != null) return false;
        if (rawDataRange != null ? !rawDataRange.equals(that.rawDataRange) : that.rawDataRange != null) return false;
        if (spectrumToRender != that.spectrumToRender) return false;
        if (subranges != null ? !subranges.equals(that.subranges) : that.subranges != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same seven fields that equals checks, with multiplier 31, so equal requests
        // hash equally. A null field adds 0; with every field null the result is 0.
        int result = chartFileConfiguration != null ? chartFileConfiguration.hashCode() : 0;
        result = 31 * result + (rawDataRange != null ? rawDataRange.hashCode() : 0);
        result = 31 * result + (drawRange != null ? drawRange.hashCode() : 0);
        result = 31 * result + (spectrumToRender != null ? spectrumToRender.hashCode() : 0);
        result = 31 * result + (parameters != null ? parameters.hashCode() : 0);
        result = 31 * result + (subranges != null ? subranges.hashCode() : 0);
        result = 31 * result + (extractionType != null ? extractionType.hashCode() : 0);
        return result;
    }
}
