/*
 * Builds a Joda primitive list for a column's declared class. Integer, Long, Byte, Float, Double
 * and Boolean get primitive-backed lists; all other classes get an object list.
 */
package com.lanteno.common.datatable;

import java.util.List;

import org.joda.primitives.list.PrimitiveList;
import org.joda.primitives.list.impl.ArrayBooleanList;
import org.joda.primitives.list.impl.ArrayByteList;
import org.joda.primitives.list.impl.ArrayDoubleList;
import org.joda.primitives.list.impl.ArrayFloatList;
import org.joda.primitives.list.impl.ArrayIntList;
import org.joda.primitives.list.impl.ArrayLongList;
import org.joda.primitives.list.impl.ArrayObjectList;

public class PrimitiveListFactory {

    /**
     * clazz must not be null. An interface that String implements, such as Comparable or
     * CharSequence, also takes the first branch. Primitive classes do not match:
     * int.class.isAssignableFrom(Integer.class) is false, so int.class falls through to the final
     * object list.
     */
    public static PrimitiveList createPrimitiveList(Class clazz, List values){
        PrimitiveList primitiveList;
        // isAssignableFrom matches supertypes, so the order of checks matters. Object.class takes
        // this first branch, and Number.class keeps its values as objects.
        if(clazz.isAssignableFrom(String.class)){
            primitiveList = new ArrayObjectList<String>(values);
        } else if(clazz == Number.class){
            primitiveList = new ArrayObjectList<Number>(values);
        } else if(clazz.isAssignableFrom(Integer.class)){
            primitiveList = new ArrayIntList(values);
        } else if(clazz.isAssignableFrom(Long.class)){
            primitiveList = new ArrayLongList(values);
        } else if(clazz.isAssignableFrom(Byte.class)){
            primitiveList = new ArrayByteList(values);
        } else if(clazz.isAssignableFrom(Float.class)){
            primitiveList = new ArrayFloatList(values);
        } else if(clazz.isAssignableFrom(Double.class)){
            primitiveList = new ArrayDoubleList(values);
        } else if(clazz.isAssignableFrom(Boolean.class)){
            primitiveList = new ArrayBooleanList(values);
        } else{
            // Any class not matched above, primitive classes included, keeps its values as
            // objects.
            primitiveList = new ArrayObjectList<String>(values);
        }
        return primitiveList;
    }
}
