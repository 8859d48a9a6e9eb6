/*
 * Stands in for the patched joda-primitives the code was written against (that build can't be had):
 * its list of strings (matrix rows of text), with the members the code calls.
 */
package org.joda.primitives.list.impl;

import java.util.Arrays;

/**
 * Array based list of strings.
 */
public class ArrayStringList extends ArrayObjectList<String> {

    private static final long serialVersionUID = 1L;

    public ArrayStringList(int initialSize) {
        super(initialSize);
    }

    /**
     * Copies the values; null is treated as an empty array.
     */
    public ArrayStringList(String[] values) {
        super(values == null ? null : Arrays.asList(values));
    }

    /**
     * Gets the values as a new array of size() strings.
     */
    @Override
    public String[] toArray() {
        return toArray(new String[size()]);
    }
}
