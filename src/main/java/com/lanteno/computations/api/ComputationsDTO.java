/*
 * Abstract serializable base that collects error messages in a set. hasErrors reports whether any
 * message was added. Equality and hashing depend only on the concrete class and the error set.
 */
package com.lanteno.computations.api;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public abstract class ComputationsDTO implements Serializable {

    /**
     * getErrors returns this live set for callers to add to; a duplicate message is stored once.
     */
    private final Set<String> errors = new HashSet<>();

    public Set<String> getErrors() {
        return errors;
    }

    public boolean hasErrors(){
        return errors.size() > 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ComputationsDTO that = (ComputationsDTO) o;

        if (!errors.equals(that.errors)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return errors.hashCode();
    }

    @Override
    public String toString() {
        return "ComputationsDTO{" +
                "errors=" + errors +
                '}';
    }
}
