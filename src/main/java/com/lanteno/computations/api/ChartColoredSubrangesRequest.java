/*
 * Bundles the inputs for rendering one stored item's chart with colored subranges. The constructor
 * fixes the reference, rtShift, the raw data range, the draw rectangle, the spectrum type and the
 * distribution parameters. Three mutable collections start empty and are filled by callers through
 * their getters. equals, hashCode and toString cover all nine fields, including those collections,
 * so filling a collection after the object is used as a hash key changes its hash.
 */
package com.lanteno.computations.api;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;
import com.lanteno.msdata.image.MSRect;
import com.lanteno.msdata.image.SpectrumType;

import java.awt.Rectangle;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

public class ChartColoredSubrangesRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    private final CloudStorageItemReference reference;
    private final float rtShift;
    private final MSRect rawDataRange;
    private final Rectangle drawRange;
    private final SpectrumType spectrumToRender;
    private final TheoreticalDistributionParameters parameters;
    /**
     * There is no setter or constructor argument for these collections; callers add to the live
     * instances returned by the getters.
     */
    private final List<Integer> optionalMonoMzs = new LinkedList<>();
    private final List<String> monoMzColors = new LinkedList<>();
    /**
     * LinkedHashMap keeps insertion order, so iteration follows the order in which subranges were
     * added; map equality still ignores that order.
     */
    private final LinkedHashMap<MSRect, String> subrangesToColors = new LinkedHashMap<>();

    public ChartColoredSubrangesRequest(CloudStorageItemReference reference, float rtShift, MSRect rawDataRange, Rectangle drawRange, SpectrumType spectrumToRender, TheoreticalDistributionParameters parameters) {
        this.reference = reference;
        this.rtShift = rtShift;
        this.rawDataRange = rawDataRange;
        this.drawRange = drawRange;
        this.spectrumToRender = spectrumToRender;
        this.parameters = parameters;
    }

    public CloudStorageItemReference getReference() {
        return reference;
    }

    public float getRtShift() {
        return rtShift;
    }

    public MSRect getRawDataRange() {
        return rawDataRange;
    }

    public Rectangle getDrawRange() {
        return drawRange;
    }

    public SpectrumType getSpectrumToRender() {
        return spectrumToRender;
    }

    public TheoreticalDistributionParameters getParameters() {
        return parameters;
    }

    public LinkedHashMap<MSRect, String> getSubrangesToColors() {
        return subrangesToColors;
    }

    public List<Integer> getOptionalMonoMzs() {
        return optionalMonoMzs;
    }

    public List<String> getMonoMzColors() {
        return monoMzColors;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // An instanceof check lets a subclass instance compare equal to this class.
        if (!(o instanceof ChartColoredSubrangesRequest)) return false;
        final ChartColoredSubrangesRequest that = (ChartColoredSubrangesRequest) o;
        // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, which matches
        // how the boxed Float behaves in hashCode.
        return Float.compare(that.rtShift, rtShift) == 0 &&
               Objects.equal(reference, that.reference) &&
               Objects.equal(rawDataRange, that.rawDataRange) &&
               Objects.equal(drawRange, that.drawRange) &&
               spectrumToRender == that.spectrumToRender &&
               Objects.equal(parameters, that.parameters) &&
               Objects.equal(optionalMonoMzs, that.optionalMonoMzs) &&
               Objects.equal(monoMzColors, that.monoMzColors) &&
               Objects.equal(subrangesToColors, that.subrangesToColors);
    }

    @Override
    public int hashCode() {
        // rtShift is boxed to Float here, and its hash agrees with the Float.compare test in
        // equals.
        return Objects.hashCode(reference, rtShift, rawDataRange, drawRange, spectrumToRender, parameters,
                                optionalMonoMzs, monoMzColors, subrangesToColors);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                          .add("reference", reference)
                          .add("rtShift", rtShift)
                          .add("rawDataRange", rawDataRange)
                          .add("drawRange", drawRange)
                          .add("spectrumToRender", spectrumToRender)
                          .add("parameters", parameters)
                          .add("optionalMonoMzs", optionalMonoMzs)
                          .add("monoMzColors", monoMzColors)
                          .add("subrangesToColors", subrangesToColors)
                          .toString();
    }
}
