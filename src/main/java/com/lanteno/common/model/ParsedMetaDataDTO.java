/*
 * Holds parsed metadata as a mutable name/value map, and equality and hashing depend only on that
 * map.
 */
package com.lanteno.common.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Metadata parsed from a raw file, as name/value pairs.
 */
public class ParsedMetaDataDTO {

    /**
     * Public and mutable, so changing entries after storing an instance in a hashed collection
     * changes its hash code.
     */
    public Map<String, String> values = new HashMap<>();

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ParsedMetaDataDTO that = (ParsedMetaDataDTO) o;

        // Null-safe, because callers can assign null to the public field.
        return values != null ? values.equals(that.values) : that.values == null;
    }

    @Override
    public int hashCode() {
        return values != null ? values.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "ParsedMetaDataDTO{" +
                "values=" + values +
                '}';
    }
}
