/*
 * Identifies a workflow by its numeric id and its name. Both fields take part in equality and
 * hashing, so two objects with the same id but different names are unequal.
 */
package com.lanteno.tasks.api.workflow.model;

import com.google.common.base.MoreObjects;

/**
 * The protein search workflow a task across files belongs to.
 */
public class ProteinSearchWorkflow {

    public long id;

    public String name;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ProteinSearchWorkflow that = (ProteinSearchWorkflow) o;

        return id == that.id && (name != null ? name.equals(that.name) : that.name == null);
    }

    @Override
    public int hashCode() {
        int result = (int) (id ^ (id >>> 32));
        // Uses the usual multiplier of 31 on the id hash, then adds the name hash, or 0 for a null
        // name, which agrees with the null handling in equals.
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .add("name", name)
                .toString();
    }
}
