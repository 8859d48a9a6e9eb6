/*
 * Extends the primitive int list only to add the RandomAccess marker, so Collections.binarySearch
 * over it takes the indexed search path; every constructor passes straight through to
 * ArrayIntList.
 */
package com.lanteno.msdata.image.impl.sparse;

import java.util.Collection;
import java.util.RandomAccess;

import org.joda.primitives.list.impl.ArrayIntList;

/**
 * Array backed int list marked as supporting random access.
 */
public class ArrayIntListRndAccess extends ArrayIntList implements RandomAccess {
    public ArrayIntListRndAccess() {
    }

    public ArrayIntListRndAccess(int initialSize) {
        super(initialSize);
    }

    public ArrayIntListRndAccess(int[] values) {
        super(values);
    }

    public ArrayIntListRndAccess(Collection<Integer> coll) {
        super(coll);
    }
}
