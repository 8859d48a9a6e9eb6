/*
 * Stands in for the patched joda-primitives the code was written against (that build can't be had):
 * its list for date columns, a class of its own so a column's list type tells dates apart.
 */
package org.joda.primitives.list.impl;

/**
 * Array based list of the values of a date column.
 */
public class ArrayDateObjectList extends ArrayObjectList<Object> {

    private static final long serialVersionUID = 1L;

    public ArrayDateObjectList() {
    }
}
