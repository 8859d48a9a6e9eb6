/*
 * Holds one named column of a data cube as a PrimitiveList, together with a sorted map of
 * serializable attributes and flags describing enum or embedded-class mapping. collectStatistics
 * reads the list and stores min, max and unique-value attributes in that map. getMinValue,
 * getMaxValue, getUniqueValueCount and getUniqueValues read those attributes back and return null,
 * or -1 for the count, until they are collected or set by hand. equals and hashCode rest only on
 * index, name and data. clone copies the list and the attribute map, while cloneNoData keeps the
 * metadata but gives the copy a fresh empty list.
 */
package com.lanteno.analysis.datacube.internal;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSortedMap;
import com.google.common.collect.Maps;
import com.lanteno.utils.PrimitiveLists;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedMap;

import org.joda.primitives.list.ArrayStatistics;
import org.joda.primitives.list.PrimitiveList;
import org.joda.primitives.list.impl.ArrayByteList;
import org.joda.primitives.list.impl.ArrayDoubleList;
import org.joda.primitives.list.impl.ArrayFloatList;
import org.joda.primitives.list.impl.ArrayIntList;
import org.joda.primitives.list.impl.ArrayLongList;
import org.joda.primitives.list.impl.ArrayObjectList;
import org.joda.primitives.list.impl.ArrayShortList;

public class DataColumn<T extends PrimitiveList> implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    /**
     * Distinct-string limit for object columns: up to 100 distinct values are kept as a sorted
     * list, and the 101st marks the column as high cardinality.
     */
    private static final int max_cached_values = 100;

    /**
     * Keys shared by collectStatistics and the statistic getters; setAttribute with one of these
     * names overwrites the collected value.
     */
    private static final String MIN_VALUE_ATTRIBUTE = "MinValue";
    private static final String MAX_VALUE_ATTRIBUTE = "MaxValue";
    private static final String UNIQUE_VALUE_COUNT_ATTRIBUTE = "UniqueValueCount";
    private static final String UNIQUE_VALUES_ATTRIBUTE = "UniqueValues";

    /**
     * Defaults to 0 and takes part in equals and hashCode.
     */
    private int index = 0;
    private String name;
    private String description;
    private T data;
    /**
     * A TreeMap keeps the keys sorted by name; getAttributes hands out copies of it.
     */
    private SortedMap<String, Serializable> attributes = Maps.newTreeMap();
    private boolean editable = false;
    private boolean embeddable = false;
    private boolean enumerable = false;
    private Class<Enum> enumClass;
    private String enumerableFieldName;
    private boolean ordinalEnum = false;
    private Class embeddableClass;
    private String embeddableFieldName;

    private Integer dataTypeLength;

    public DataColumn() {
    }

    public DataColumn(String name) {
        this.name = name;
    }

    public DataColumn(String name, T data) {
        this.name = name;
        this.data = data;
    }

    public DataColumn(String name, String description, T data) {
        this.name = name;
        this.description = description;
        this.data = data;
    }

    public DataColumn(int index, String name, T data) {
        this.index = index;
        this.name = name;
        this.data = data;
    }

    /**
     * Returns an immutable snapshot: writing to it throws UnsupportedOperationException, and later
     * setAttribute calls do not show up in it.
     */
    public SortedMap<String, Serializable> getAttributes() {
        return ImmutableSortedMap.copyOf(attributes);
    }

    /**
     * Both arguments must be non-null, or Preconditions throws NullPointerException; an existing
     * key is replaced.
     */
    public void setAttribute(String name, Serializable value) {
        Preconditions.checkNotNull(name);
        Preconditions.checkNotNull(value);
        attributes.put(name, value);
    }

    /**
     * Removing an absent key changes nothing.
     */
    public void removeAttribute(final String name) {
        Preconditions.checkNotNull(name);
        attributes.remove(name);
    }

    public int getIndex() {
        return this.index;
    }

    public void setIndex(final int index) {
        this.index = index;
    }

    public T getData() {
        return this.data;
    }

    public void setData(final T data) {
        this.data = data;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public String getName() {
        return this.name;
    }

    public final void setName(final String name) {
        this.name = name;
    }

    /**
     * Null data gives null. A non-empty list gives the class of its first element. An empty list
     * falls back to the element class that PrimitiveLists maps from the list's own class.
     */
    public Class<?> getDataClass() {
        return data == null ? null : data.size() > 0 ? data.get(0).getClass() : PrimitiveLists.getDataClassForPrimitiveListClass(data.getClass());
    }

    /**
     * A column with no list counts as size 0.
     */
    public int size() {
        return data == null ? 0 : data.size();
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isEmbeddable() {
        return embeddable;
    }

    public void setEmbeddable(boolean embeddable) {
        this.embeddable = embeddable;
    }

    public Class getEmbeddableClass() {
        return embeddableClass;
    }

    public void setEmbeddableClass(Class embeddableClass) {
        this.embeddableClass = embeddableClass;
    }

    public Class<Enum> getEnumClass() {
        return enumClass;
    }

    public void setEnumClass(Class<Enum> enumClass) {
        this.enumClass = enumClass;
    }

    public String getEmbeddableFieldName() {
        return embeddableFieldName;
    }

    public void setEmbeddableFieldName(String embeddableFieldName) {
        this.embeddableFieldName = embeddableFieldName;
    }

    public boolean isEnumerable() {
        return enumerable;
    }

    public void setEnumerable(boolean enumerable) {
        this.enumerable = enumerable;
    }

    public String getEnumerableFieldName() {
        return enumerableFieldName;
    }

    public void setEnumerableFieldName(String enumerableFieldName) {
        this.enumerableFieldName = enumerableFieldName;
    }

    public boolean isOrdinalEnum() {
        return ordinalEnum;
    }

    public void setOrdinalEnum(boolean ordinalEnum) {
        this.ordinalEnum = ordinalEnum;
    }

    @Override
    public Object clone() {
        try {
            // super.clone already copies every field shallowly, including editable and
            // dataTypeLength. Of the assignments below, only data and attributes get new objects.
            DataColumn<T> clone = (DataColumn<T>) super.clone();
            clone.index = this.index;
            clone.name = this.name;
            clone.description = this.description;
            clone.data = (T) data.clone();
            // A new TreeMap keeps attribute changes on the clone away from the original, but the
            // attribute values themselves are shared.
            clone.attributes = Maps.newTreeMap(attributes);
            clone.embeddable = embeddable;
            clone.enumerable = enumerable;
            clone.enumClass = enumClass;
            clone.ordinalEnum = ordinalEnum;
            clone.embeddableClass = embeddableClass;
            clone.embeddableFieldName = embeddableFieldName;
            clone.enumerableFieldName = enumerableFieldName;
            return clone;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null on any exception, including null data or a private no-arg constructor, whose
     * newInstance throws.
     */
    public DataColumn<T> cloneNoData() {
        try {
            DataColumn<T> clone = (DataColumn<T>) super.clone();
            clone.index = this.index;
            clone.name = this.name;
            clone.description = this.description;
            // replace data with an empty list created through the no-arg constructor, if there is one
            Constructor[] ctors = data.getClass().getDeclaredConstructors();
            Constructor ctor = null;
            for (int i = 0; i < ctors.length; i++) {
                ctor = ctors[i];
                // Takes the first declared constructor with no parameters. If none exists,
                // clone.data keeps the original list from super.clone, so both columns share it.
                if (ctor.getGenericParameterTypes().length == 0) {
                    clone.data = (T) ctor.newInstance();
                    break;
                }
            }
            // The copy keeps the original's statistic attributes even though its list is empty.
            clone.attributes = Maps.newTreeMap(attributes);
            clone.embeddable = embeddable;
            clone.enumerable = enumerable;
            clone.enumClass = enumClass;
            clone.ordinalEnum = ordinalEnum;
            clone.embeddableClass = embeddableClass;
            clone.embeddableFieldName = embeddableFieldName;
            clone.enumerableFieldName = enumerableFieldName;
            return clone;
        } catch (Exception e) {
            return null;
        }

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        DataColumn that = (DataColumn) o;

        if (index != that.index) {
            return false;
        }
        if (data != null ? !data.equals(that.data) : that.data != null) {
            return false;
        }
        if (name != null ? !name.equals(that.name) : that.name != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Built from the same three fields as equals, so equal columns hash alike.
        int result = index;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (data != null ? data.hashCode() : 0);
        return result;
    }

    @Deprecated
    public Integer getDataTypeLength() {
        return dataTypeLength;
    }

    @Deprecated
    public void setDataTypeLength(Integer dataTypeLength) {
        this.dataTypeLength = dataTypeLength;
    }

    /**
     * Throws ClassCastException if a non-Number was stored under this key by hand.
     */
    public Number getMinValue() {
        return (Number) attributes.get(MIN_VALUE_ATTRIBUTE);
    }

    public Number getMaxValue() {
        return (Number) attributes.get(MAX_VALUE_ATTRIBUTE);
    }

    /**
     * Returns -1 when no count has been collected or set.
     */
    public int getUniqueValueCount() {
        Object uniqueValueCount = attributes.get(UNIQUE_VALUE_COUNT_ATTRIBUTE);
        if (uniqueValueCount != null) {
            return ((Number) attributes.get(UNIQUE_VALUE_COUNT_ATTRIBUTE)).intValue();
        }
        return -1;
    }

    public PrimitiveList getUniqueValues() {
        return (PrimitiveList) attributes.get(UNIQUE_VALUES_ATTRIBUTE);
    }

    /**
     * Which attributes are written depends on the list class. Integral lists (int, short, byte,
     * long) get min, max, unique count and, when the statistics provide them, unique values. Float
     * and double lists get only min and max. Object lists get a count and, for low cardinality, a
     * sorted list of distinct strings. Any other list class leaves the attributes untouched.
     */
    public void collectStatistics() {
        if (data instanceof ArrayIntList) {
            final ArrayStatistics statistics = ((ArrayIntList) data).getArrayStatistics();
            attributes.put(MIN_VALUE_ATTRIBUTE, statistics.getMinValue());
            attributes.put(MAX_VALUE_ATTRIBUTE, statistics.getMaxValue());
            attributes.put(UNIQUE_VALUE_COUNT_ATTRIBUTE, statistics.getUniqueValueCount());
            final PrimitiveList values = statistics.getUniqueValues();
            if (values != null) {
                attributes.put(UNIQUE_VALUES_ATTRIBUTE, statistics.getUniqueValues());
            }
        } else if (data instanceof ArrayFloatList) {
            // Index 0 holds the minimum and index 1 the maximum. Unique-value attributes from an
            // earlier call stay as they were.
            float[] minMax = ((ArrayFloatList) data).getMinMax();
            attributes.put(MIN_VALUE_ATTRIBUTE, minMax[0]);
            attributes.put(MAX_VALUE_ATTRIBUTE, minMax[1]);
        } else if (data instanceof ArrayDoubleList) {
            double[] minMax = ((ArrayDoubleList) data).getMinMax();
            attributes.put(MIN_VALUE_ATTRIBUTE, minMax[0]);
            attributes.put(MAX_VALUE_ATTRIBUTE, minMax[1]);
        } else if (data instanceof ArrayShortList) {
            final ArrayStatistics statistics = ((ArrayShortList) data).getArrayStatistics();
            attributes.put(MIN_VALUE_ATTRIBUTE, statistics.getMinValue());
            attributes.put(MAX_VALUE_ATTRIBUTE, statistics.getMaxValue());
            attributes.put(UNIQUE_VALUE_COUNT_ATTRIBUTE, statistics.getUniqueValueCount());
            final PrimitiveList values = statistics.getUniqueValues();
            if (values != null) {
                attributes.put(UNIQUE_VALUES_ATTRIBUTE, statistics.getUniqueValues());
            }
        } else if (data instanceof ArrayByteList) {
            final ArrayStatistics statistics = ((ArrayByteList) data).getArrayStatistics();
            attributes.put(MIN_VALUE_ATTRIBUTE, statistics.getMinValue());
            attributes.put(MAX_VALUE_ATTRIBUTE, statistics.getMaxValue());
            attributes.put(UNIQUE_VALUE_COUNT_ATTRIBUTE, statistics.getUniqueValueCount());
            final PrimitiveList values = statistics.getUniqueValues();
            if (values != null) {
                attributes.put(UNIQUE_VALUES_ATTRIBUTE, statistics.getUniqueValues());
            }
        } else if (data instanceof ArrayLongList) {
            final ArrayStatistics statistics = ((ArrayLongList) data).getArrayStatistics();
            attributes.put(MIN_VALUE_ATTRIBUTE, statistics.getMinValue());
            attributes.put(MAX_VALUE_ATTRIBUTE, statistics.getMaxValue());
            attributes.put(UNIQUE_VALUE_COUNT_ATTRIBUTE, statistics.getUniqueValueCount());
            final PrimitiveList values = statistics.getUniqueValues();
            if (values != null) {
                attributes.put(UNIQUE_VALUES_ATTRIBUTE, statistics.getUniqueValues());
            }
        } else if (data instanceof ArrayObjectList) {
            final Set<String> set = new HashSet<>();
            boolean lowCardinality = true;
            int uniqueCount = 0;
            for (Object value : data) {
                // Nulls are neither counted nor listed.
                if (value == null) {
                    continue;
                }
                // Values are distinct by their toString text, so the Integer 1 and the String "1"
                // count once.
                if (!set.contains(value.toString())) {
                    set.add(value.toString());
                    uniqueCount++;
                }
                // Once more than 100 distinct values have been seen, the column is marked high
                // cardinality, but the scan still runs to the end of the list.
                if (uniqueCount > max_cached_values) {
                    lowCardinality = false;
                    uniqueCount = Integer.MAX_VALUE;
                }
            }
            // Provisional; both branches below write the final count.
            attributes.put(UNIQUE_VALUE_COUNT_ATTRIBUTE, uniqueCount);
            if (lowCardinality) {

                // All entries are Strings, so they sort by text. For "b", "a", null, "a" the set
                // is {a, b}, the count is 2 and the stored list is [a, b].
                final Object[] array = set.toArray();
                Arrays.sort(array);
                final ArrayObjectList<String> objectArray = new ArrayObjectList<>(array.length);
                for (final Object o : array) {
                    objectArray.add(o.toString());
                }
                attributes.put(UNIQUE_VALUES_ATTRIBUTE, objectArray);
                attributes.put(UNIQUE_VALUE_COUNT_ATTRIBUTE, uniqueCount);
            } else {
                // No unique-value list is stored here, and one left from an earlier call is not
                // removed.
                attributes.put(UNIQUE_VALUE_COUNT_ATTRIBUTE, Integer.MAX_VALUE);
            }
        }
    }
}
