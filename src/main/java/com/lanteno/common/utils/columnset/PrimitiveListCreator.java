/*
 * Factories for typed primitive lists, one nested class per element type: long, float, String and
 * byte. create() gives an empty list, while create(size) gives a list already holding size default
 * elements rather than just reserved capacity.
 */
package com.lanteno.common.utils.columnset;

import java.util.ArrayList;
import java.util.List;

import org.joda.primitives.list.PrimitiveList;
import org.joda.primitives.list.impl.ArrayByteList;
import org.joda.primitives.list.impl.ArrayFloatList;
import org.joda.primitives.list.impl.ArrayLongList;
import org.joda.primitives.list.impl.ArrayObjectList;

public interface PrimitiveListCreator<T> {

    PrimitiveList<T> create();

    PrimitiveList<T> create(int size);

    public static class LongPrimitiveListCreator implements PrimitiveListCreator<Long> {
        @Override
        public PrimitiveList<Long> create() {
            return new ArrayLongList();
        }

        @Override
        public PrimitiveList<Long> create(int size) {
            // The array is zero-filled, so create(3) yields a list of three 0L values; a negative
            // size throws NegativeArraySizeException.
            final long[] arr = new long[size];
            return new ArrayLongList(arr);
        }
    }

    public static class FloatPrimitiveListCreator implements PrimitiveListCreator<Float> {
        @Override
        public PrimitiveList<Float> create() {
            return new ArrayFloatList();
        }

        @Override
        public PrimitiveList<Float> create(int size) {
            final float[] arr = new float[size];
            return new ArrayFloatList(arr);
        }
    }

    public static class StringListCreator implements PrimitiveListCreator<String> {
        @Override
        public PrimitiveList<String> create() {
            return new ArrayObjectList<String>();
        }

        @Override
        public PrimitiveList<String> create(int size) {
            // Each slot is filled with an empty string, so create(2) holds two "" entries; a
            // negative size gives an empty list because the loop never runs.
            List<String> arr = new ArrayList<String>();
            for (int i = 0; i < size; i++) {
                arr.add("");
            }
            return new ArrayObjectList<String>(arr);
        }

    }

    public static class ByteListCreator implements PrimitiveListCreator<Byte> {
        @Override
        public PrimitiveList<Byte> create() {
            return new ArrayByteList();
        }

        @Override
        public PrimitiveList<Byte> create(int size) {
            // As with the other array-backed creators, the list starts with size zero bytes.
            final byte[] arr = new byte[size];
            return new ArrayByteList(arr);
        }

    }
}
