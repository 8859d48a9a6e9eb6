/*
 * An immutable value type for one sheet's name, description and element class name; equality and
 * hash cover all three fields, so equal descriptions collapse to one entry in sets and maps.
 */
package com.lanteno.analysis.datacube.descriptor;

import com.google.common.base.Objects;

/**
 * Name, description and class name of the data of one matrix of a data cube.
 */
public class MatrixDescription {

    public final String name;
    public final String description;
    public final String typeClassName;

    public MatrixDescription(String name, String description, String typeClassName) {
        this.name = name;
        this.description = description;
        this.typeClassName = typeClassName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MatrixDescription that = (MatrixDescription) o;
        return Objects.equal(name, that.name) && Objects.equal(description, that.description)
                && Objects.equal(typeClassName, that.typeClassName);
    }

    @Override
    public int hashCode() {
        // Hashes the three fields in the same order that equals compares them; null fields are
        // allowed and hash the way Arrays.hashCode hashes nulls.
        return Objects.hashCode(name, description, typeClassName);
    }
}
