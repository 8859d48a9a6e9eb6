/*
 * Declares the queries a caller can make on one row segment of a sparse short grid, together with
 * two result holders. ValueAndIndex pairs a maximum with its column, or -1. RealValuesAndIndexes
 * carries stored values with their absolute row-major indexes in matching order.
 */
package com.lanteno.msdata.image.impl.sparse.shortimpl;

import java.util.Iterator;

import org.joda.primitives.list.impl.ArrayIntList;
import org.joda.primitives.list.impl.ArrayShortList;

public interface ShortRangeValueProvider {

    float sumValues();

    short findMax();

    Iterator<Short> iterator();

    short getValueAt(int index);

    RealValuesAndIndexes realValues();

    ValueAndIndex findMaxAndIndex();

    ValueAndIndex findMaxAndIndex(short threshold);

    class ValueAndIndex {
        public final short value;
        public final int index;

        public ValueAndIndex(short value, int index) {
            this.value = value;
            this.index = index;
        }
    }

    class RealValuesAndIndexes {
        public final ArrayShortList values;
        public final ArrayIntList indexes;

        public RealValuesAndIndexes(ArrayShortList values, ArrayIntList indexes) {
            this.values = values;
            this.indexes = indexes;
        }
    }

}
