/*
 * Holds the result of a cross-file Percolator step as one storage reference to a
 * peptide-to-protein map. Three nested types describe such a map: a peptide keyed by its
 * unmodified sequence, a set of protein IDs, and a map from string keys to those sets. The nested
 * types are plain holders with public fields and no-argument constructors.
 */
package com.lanteno.tasks.api.workflow.output;

import com.google.common.base.Objects;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;
import com.lanteno.tasks.api.workflow.input.PercolatorProteinSearchAcrossFilesTask;

import java.util.Map;
import java.util.Set;

public class PercolatorProteinSearchAcrossFilesTaskResult extends ProteinSearchAcrossFilesTaskResult<PercolatorProteinSearchAcrossFilesTask> {

    public CloudStorageItemReference peptideToProteinMapRef;

    public PercolatorProteinSearchAcrossFilesTaskResult() {
    }

    /**
     * Takes the error message before duration and price, then moves it last in the superclass
     * call, so callers must keep this order.
     */
    public PercolatorProteinSearchAcrossFilesTaskResult(PercolatorProteinSearchAcrossFilesTask input, String errorMessage, long duration, long price) {
        super(input, duration, price, errorMessage);
    }

    public PercolatorProteinSearchAcrossFilesTaskResult(PercolatorProteinSearchAcrossFilesTask input, long duration, long price, CloudStorageItemReference peptideToProteinMapRef) {
        super(input, duration, price);
        this.peptideToProteinMapRef = peptideToProteinMapRef;
    }

    @Override
    public String toString() {
        // Labels the field peptideToProteinMap, without the Ref suffix.
        return "PercolatorProteinSearchAcrossFilesTaskResult{" +
                "peptideToProteinMap='" + peptideToProteinMapRef + '\'' +
                "} " + super.toString();
    }

    public static class Peptide {
        public String sequenceWithoutModifications;

        public Peptide(String sequenceWithoutModifications) {
            this.sequenceWithoutModifications = sequenceWithoutModifications;
        }

        public Peptide() {
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            // Comparing classes instead of using instanceof means a subclass instance never equals
            // a plain Peptide.
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            Peptide peptide = (Peptide) o;
            // Uses a null-safe comparison, so two peptides whose sequences are both null are
            // equal.
            return Objects.equal(sequenceWithoutModifications, peptide.sequenceWithoutModifications);
        }

        @Override
        public int hashCode() {
            // Hashes only the sequence, matching equals; a null sequence hashes to 31 because the
            // single value is hashed as a one-element array.
            return Objects.hashCode(sequenceWithoutModifications);
        }
    }

    public static class AggregatedProtein {
        /**
         * Starts as an empty set so a default instance is usable; the constructor replaces it with
         * the caller's set object itself.
         */
        public Set<String> proteinIds = Sets.newHashSet();

        public AggregatedProtein(Set<String> proteinIds) {
            this.proteinIds = proteinIds;
        }

        public AggregatedProtein() {
        }
    }

    public static class PeptideToAggregatedProteinMap {
        /**
         * Starts empty; the argument constructor stores the caller's map object directly, so later
         * changes to that map show here.
         */
        public Map<String, AggregatedProtein> map = Maps.newHashMap();

        public PeptideToAggregatedProteinMap(Map<String, AggregatedProtein> map) {
            this.map = map;
        }

        public PeptideToAggregatedProteinMap() {
        }
    }
}
