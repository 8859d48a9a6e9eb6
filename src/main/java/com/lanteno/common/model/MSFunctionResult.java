/*
 * A mutable pair of a function number and a reference string, with value equality over both
 * fields; a null reference matches only another null.
 */
package com.lanteno.common.model;

/**
 * One MS function of a translated file with the storage reference of its data.
 */
public class MSFunctionResult {

    public int function;

    public String reference;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MSFunctionResult that = (MSFunctionResult) o;

        if (function != that.function) return false;
        return reference != null ? reference.equals(that.reference) : that.reference == null;
    }

    @Override
    public int hashCode() {
        // Uses the usual 31-multiplier combination: function 2 with a null reference hashes to 62,
        // and with a reference whose hash is h it hashes to 62 + h.
        int result = function;
        result = 31 * result + (reference != null ? reference.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "MSFunctionResult{" +
                "function=" + function +
                ", reference='" + reference + '\'' +
                '}';
    }
}
