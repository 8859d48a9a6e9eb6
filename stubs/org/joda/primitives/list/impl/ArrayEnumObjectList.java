/*
 * Stands in for the patched joda-primitives the code was written against (that build can't be had):
 * its list for enum columns, which hold the stored form of the values (ordinals or strings).
 */
package org.joda.primitives.list.impl;

/**
 * Array based list of the values of an enum column.
 */
public class ArrayEnumObjectList extends ArrayObjectList<Object> {

    private static final long serialVersionUID = 1L;

    public ArrayEnumObjectList(Class enumClass) {
    }
}
