/*
 * An immutable value type whose equality and hash cover all three public fields, so equal
 * descriptions collapse to one entry in hash sets and maps.
 */
package com.lanteno.analysis.datacube.descriptor;

import com.google.common.base.Objects;

/**
 * Name, description and class name of the data of one annotation of a data cube.
 */
public class AnnotationDescription {

    public final String name;
    public final String description;
    public final String dataClassName;

    public AnnotationDescription(String name, String description, String dataClassName) {
        this.name = name;
        this.description = description;
        this.dataClassName = dataClassName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass instead of using instanceof means an instance of a subclass never
        // equals a plain description.
        if (o == null || getClass() != o.getClass()) return false;
        AnnotationDescription that = (AnnotationDescription) o;
        // Guava's Objects.equal treats two nulls as equal, so a description with no text matches
        // another description with none.
        return Objects.equal(name, that.name) && Objects.equal(description, that.description)
                && Objects.equal(dataClassName, that.dataClassName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name, description, dataClassName);
    }
}
