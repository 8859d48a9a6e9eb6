package com.lanteno.datacube.impl;

import java.io.Serializable;

/**
 * A text value of a data cube annotation that is stored without a fixed length limit.
 */
public class LongText implements Serializable {

    private final String value;

    public LongText(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass keeps a subclass from ever equalling a LongText; two null values are equal.
        if (o == null || getClass() != o.getClass()) return false;
        LongText longText = (LongText) o;
        return value != null ? value.equals(longText.value) : longText.value == null;
    }

    @Override
    public int hashCode() {
        return value != null ? value.hashCode() : 0;
    }

    @Override
    public String toString() {
        // Returns the raw text, null when the value is null.
        return value;
    }
}
