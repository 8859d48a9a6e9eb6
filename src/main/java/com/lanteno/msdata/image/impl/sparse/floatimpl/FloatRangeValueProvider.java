/*
 * Read-only view of one row slice with two faces: a dense one, the iterator and getValueAt over
 * every column, and a sparse one, realValues and the max searches over stored cells only. The
 * nested classes carry the paired results.
 */
package com.lanteno.msdata.image.impl.sparse.floatimpl;

import java.util.Iterator;

import org.joda.primitives.list.impl.ArrayFloatList;
import org.joda.primitives.list.impl.ArrayIntList;

public interface FloatRangeValueProvider {

    float sumValues();

    float findMax();

    Iterator<Float> iterator();

    RealValuesAndIndexes realValues();

    float getValueAt(int col);

    ValueAndIndex findMaxAndIndex();

    ValueAndIndex findMaxAndIndex(float threshold);

    /**
     * Pairs a maximum with its column, or with -1 when no value was found.
     */
    class ValueAndIndex {
        public final float value;
        //index is post "% col count" transformation
        public final int index;

        public ValueAndIndex(float value, int index) {
            this.value = value;
            this.index = index;
        }
    }

    @SuppressWarnings("PublicField")
    class RealValuesAndIndexes {
        public final ArrayFloatList values;
        //indexes are absolute and are not valid for direct access of values array
        public final ArrayIntList indexes;

        public RealValuesAndIndexes(ArrayFloatList values, ArrayIntList indexes) {
            this.values = values;
            this.indexes = indexes;
        }

    }
}
