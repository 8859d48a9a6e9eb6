/*
 * Maps between element types and joda primitive list implementations. It builds an empty list for
 * a data class, builds a list prefilled with zero, false or empty-string values for a class name,
 * and maps a list class back to its boxed element class. Each lookup is a chain of comparisons
 * ending in IllegalArgumentException when nothing matches. For example, int.class and
 * Integer.class both yield an ArrayIntList, and ArrayIntList maps back to Integer.class, so a
 * primitive class does not round-trip to itself.
 */
package com.lanteno.utils;

import com.google.common.base.Optional;
import com.lanteno.analysis.datacube.internal.util.ArrayPersistenceUtils;
import com.lanteno.datacube.impl.LongText;

import org.joda.primitives.list.PrimitiveList;
import org.joda.primitives.list.impl.ArrayBooleanList;
import org.joda.primitives.list.impl.ArrayByteList;
import org.joda.primitives.list.impl.ArrayDateObjectList;
import org.joda.primitives.list.impl.ArrayDoubleList;
import org.joda.primitives.list.impl.ArrayEnumObjectList;
import org.joda.primitives.list.impl.ArrayFloatList;
import org.joda.primitives.list.impl.ArrayIntList;
import org.joda.primitives.list.impl.ArrayLongList;
import org.joda.primitives.list.impl.ArrayLongTextList;
import org.joda.primitives.list.impl.ArrayObjectList;

public class PrimitiveLists {

    /**
     * Returns a new empty list for the element class, treating each primitive and its wrapper
     * alike. String gets a generic object list. A null class fails every equals check and then
     * throws NullPointerException at getName().
     */
    public static PrimitiveList createPrimitiveListOfType(Class<?> dataClass) {
        if (int.class.equals(dataClass) || Integer.class.equals(dataClass)) {
            return new ArrayIntList();
        } else if (byte.class.equals(dataClass) || Byte.class.equals(dataClass)) {
            return new ArrayByteList();
        } else if (long.class.equals(dataClass) || Long.class.equals(dataClass)) {
            return new ArrayLongList();
        } else if (float.class.equals(dataClass) || Float.class.equals(dataClass)) {
            return new ArrayFloatList();
        } else if (double.class.equals(dataClass) || Double.class.equals(dataClass)) {
            return new ArrayDoubleList();
        } else if (boolean.class.equals(dataClass) || Boolean.class.equals(dataClass)) {
            return new ArrayBooleanList();
        } else if (String.class.equals(dataClass)) {
            return new ArrayObjectList<String>();
        } else if (dataClass.getName().contains("LongText")) { // LongText is matched by class name, not by class
            return new ArrayLongTextList();
        }
        throw new IllegalArgumentException("Cannot write row of type. Unsupported type: " + dataClass);
    }


    /**
     * Builds a list of size default elements for a type given by Class.getName() output, such as
     * "int" or "java.lang.Integer". Numeric and boolean lists are filled through a temporary array
     * and addAll. Strings and LongText are chosen by stringsStorageDetailsOpt, and className is
     * ignored on that path. With size 3 and "long", the result is [0, 0, 0].
     */
    public static PrimitiveList prefilledListOfType(String className, int size, Optional<ArrayPersistenceUtils.StringsStorageDetails> stringsStorageDetailsOpt) {
        if (int.class.getName().equals(className) || Integer.class.getName().equals(className)) {
            ArrayIntList result = new ArrayIntList(size);
            int[] prefilledValues = new int[size];
            for (int i = 0; i < size; i++) {
                prefilledValues[i] = 0;
            }
            result.addAll(prefilledValues);
            return result;
        } else if (byte.class.getName().equals(className) || Byte.class.getName().equals(className)) {
            ArrayByteList result = new ArrayByteList(size);
            byte[] prefilledValues = new byte[size];
            for (int i = 0; i < size; i++) {
                prefilledValues[i] = 0;
            }
            result.addAll(prefilledValues);
            return result;
        } else if (long.class.getName().equals(className) || Long.class.getName().equals(className)) {
            ArrayLongList result = new ArrayLongList(size);
            long[] prefilledValues = new long[size];
            for (int i = 0; i < size; i++) {
                prefilledValues[i] = 0L;
            }
            result.addAll(prefilledValues);
            return result;
        } else if (float.class.getName().equals(className) || Float.class.getName().equals(className)) {
            ArrayFloatList result = new ArrayFloatList(size);
            float[] prefilledValues = new float[size];
            for (int i = 0; i < size; i++) {
                prefilledValues[i] = 0f;
            }
            result.addAll(prefilledValues);
            return result;
        } else if (double.class.getName().equals(className) || Double.class.getName().equals(className)) {
            ArrayDoubleList result = new ArrayDoubleList(size);
            double[] prefilledValues = new double[size];
            for (int i = 0; i < size; i++) {
                prefilledValues[i] = 0d;
            }
            result.addAll(prefilledValues);
            return result;
        } else if (boolean.class.getName().equals(className) || Boolean.class.getName().equals(className)) {
            ArrayBooleanList result = new ArrayBooleanList(size);
            boolean[] prefilledValues = new boolean[size];
            for (int i = 0; i < size; i++) {
                prefilledValues[i] = Boolean.FALSE;
            }
            result.addAll(prefilledValues);
            return result;
        } else if (stringsStorageDetailsOpt.isPresent()) {
            ArrayPersistenceUtils.StringsStorageDetails stringsStorageDetails = stringsStorageDetailsOpt.get();
            if (String.class.equals(stringsStorageDetails.clazz)) {
                return getPrefilledStringPrimitiveList(size);
            }
            // A separate LongText instance holding an empty string is created for each element.
            if (stringsStorageDetails.clazz.getName().contains("LongText")) {
                ArrayLongTextList result = new ArrayLongTextList(size);
                for (int i = 0; i < size; i++) {
                    LongText value = new LongText("");
                    result.add(value);
                }
                return result;
            }
        }

        throw new IllegalArgumentException("Unsupported primitive array type: " + className);
    }

    /**
     * Fills a raw object list with size empty strings; the same literal instance is added each
     * time.
     */
    public static PrimitiveList getPrefilledStringPrimitiveList(int size) {
        ArrayObjectList result = new ArrayObjectList<String>(size);
        for (int i = 0; i < size; i++) {
            String value = "";
            result.add(value);
        }
        return result;
    }

    /**
     * Maps a list class back to its boxed element type by exact class equality, so the order of
     * the checks does not matter and a subclass of a listed class is rejected. ArrayDateObjectList
     * reports Long and ArrayEnumObjectList reports Integer, not a date or enum type.
     */
    public static Class<?> getDataClassForPrimitiveListClass(Class<? extends PrimitiveList> listClass) {
        if (sameClasses(listClass, ArrayIntList.class)) {
            return Integer.class;
        } else if (sameClasses(listClass, ArrayByteList.class)) {
            return Byte.class;
        } else if (sameClasses(listClass, ArrayLongList.class)) {
            return Long.class;
        } else if (sameClasses(listClass, ArrayFloatList.class)) {
            return Float.class;
        } else if (sameClasses(listClass, ArrayDoubleList.class)) {
            return Double.class;
        } else if (sameClasses(listClass, ArrayBooleanList.class)) {
            return Boolean.class;
        } else if (sameClasses(listClass, ArrayLongTextList.class)) {
            return LongText.class;
        } else if (sameClasses(listClass, ArrayObjectList.class)) {
            return String.class;
        } else if (sameClasses(listClass, ArrayDateObjectList.class)) {
            return Long.class;
        } else if (sameClasses(listClass, ArrayEnumObjectList.class)) {
            return Integer.class;
        } else {
            throw new IllegalArgumentException("Cannot get data class for primitive list. Unsupported type: " + listClass);
        }
    }

    /**
     * Plain equals on Class objects, so same-named classes from different class loaders do not
     * match.
     */
    private static boolean sameClasses(Class<?> expected, Class<?> actual) {
        return expected.equals(actual);
    }

}
