/*
 * Bundles the protein search database and the MS resolution type that a workflow shares, with
 * value equality over both fields. Equality delegates to the nested ProteinSearchDatabase, which
 * defines no equals or hashCode of its own. Two instances therefore match on db only when they
 * hold the same database object or both hold null.
 */
package com.lanteno.tasks.api.workflow.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

public class CommonParams {
    public CommonParams() {
    }

    public CommonParams(ProteinSearchDatabase db, MSExperimentResolutionType resolutionType) {
        this.db = db;
        this.resolutionType = resolutionType;
    }

    public ProteinSearchDatabase db;

    public MSExperimentResolutionType resolutionType;

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("db", db)
                .add("resolutionType", resolutionType)
                .toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass() rather than using instanceof keeps equality symmetric, so a
        // subclass instance never equals a plain CommonParams.
        if (o == null || getClass() != o.getClass()) return false;
        CommonParams that = (CommonParams) o;
        return Objects.equal(db, that.db) &&
                Objects.equal(resolutionType, that.resolutionType);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the two fields equals compares, so equal instances collide as sets and
        // map keys require.
        return Objects.hashCode(db, resolutionType);
    }

    /**
     * Describes a search database by id, name, reference, species and a reversed flag, and
     * inherits identity equality from Object.
     */
    public static class ProteinSearchDatabase {
        public ProteinSearchDatabase(long id, String name, String reference, String specie, boolean reversed) {
            this.id = id;
            this.name = name;
            this.reference = reference;
            this.specie = specie;
            this.reversed = reversed;
        }

        public ProteinSearchDatabase() {
        }

        public long id;

        public String name;

        public String reference;

        public String specie;

        public boolean reversed;

        @Override
        public String toString() {
            return "ProteinSearchDatabase{" +
                    "id=" + id +
                    ", name='" + name + '\'' +
                    ", reference='" + reference + '\'' +
                    ", specie='" + specie + '\'' +
                    ", reversed='" + reversed + '\'' +
                    '}';
        }
    }
}
