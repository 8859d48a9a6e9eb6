/*
 * Stands in for the patched joda-primitives the code was written against (that build can't be had):
 * its list of LongText values, a class of its own so a column's list type tells text from strings.
 */
package org.joda.primitives.list.impl;

import com.lanteno.datacube.impl.LongText;

/**
 * Array based list of LongText values.
 */
public class ArrayLongTextList extends ArrayObjectList<LongText> {

    private static final long serialVersionUID = 1L;

    public ArrayLongTextList() {
    }

    public ArrayLongTextList(int initialSize) {
        super(initialSize);
    }
}
