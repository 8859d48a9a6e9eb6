/*
 * Common view of one row slice of a sparse int matrix, offering sums, maxima, a dense iterator,
 * per-column lookup and the raw stored entries; ValueAndIndex and RealValuesAndIndexes carry the
 * compound results.
 */
package com.lanteno.msdata.image.impl.sparse.intimpl;

import java.util.Iterator;

import org.joda.primitives.list.impl.ArrayIntList;

public interface IntRangeValueProvider {

    public float sumValues();

    public int findMax();

    public Iterator<Integer> iterator();

    public int getValueAt(int col);

    public RealValuesAndIndexes realValues();

    public ValueAndIndex findMaxAndIndex();

    public ValueAndIndex findMaxAndIndex(int threshold);

    /**
     * index is a column within the row, or -1 when no value was found.
     */
    class ValueAndIndex{
        public final int value;
        public final int index;

        public ValueAndIndex(int value, int index) {
            this.value = value;
            this.index = index;
        }
    }

    class RealValuesAndIndexes {
        /**
         * indexes are position-aligned with values and hold flat row-major positions.
         */
        public final ArrayIntList values;
        public final ArrayIntList indexes;


        public RealValuesAndIndexes(ArrayIntList values, ArrayIntList indexes) {
            this.values = values;
            this.indexes = indexes;
        }
    }
}
