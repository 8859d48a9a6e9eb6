/*
 * Enumerates the element types a loaded column can have, each with an int code, and maps each to
 * the primitive list that stores it. CsvBackingStoreHandler creates its columns through
 * getPrimitiveList and switches on the constant to pick a parser.
 */
package com.lanteno.common.utils.columnset;

import org.joda.primitives.list.PrimitiveList;
import org.joda.primitives.list.impl.ArrayBooleanList;
import org.joda.primitives.list.impl.ArrayByteList;
import org.joda.primitives.list.impl.ArrayDoubleList;
import org.joda.primitives.list.impl.ArrayFloatList;
import org.joda.primitives.list.impl.ArrayIntList;
import org.joda.primitives.list.impl.ArrayLongList;
import org.joda.primitives.list.impl.ArrayObjectList;
import org.joda.primitives.list.impl.ArrayShortList;

public enum PrimitiveType {
    BYTE(0),
    SHORT(1),
    INT(2),
    LONG(3),
    FLOAT(4),
    DOUBLE(5),
    BOOLEAN(6),
    STRING(7),
    DATE(8);


    /**
     * The code equals the constant's declaration position, 0 for BYTE up to 8 for DATE.
     */
    private final int value;

    PrimitiveType(int value) {
        this.value = value;

    }

    /**
     * Linear search over the constants; a code with no match, such as 9 or -1, returns null.
     */
    public static PrimitiveType fromInt(int value) {
        for (PrimitiveType msImageType : PrimitiveType.values()) {
            if (msImageType.value == value) return msImageType;
        }
        return null;
    }

    public static PrimitiveList getPrimitiveList(PrimitiveType primitiveType) {

        // A null argument throws NullPointerException from the switch. DATE gets an object list,
        // which holds the raw text the CSV loader stores.
        switch (primitiveType) {
            case STRING:

                return new ArrayObjectList<String>();

            case DOUBLE:

                return new ArrayDoubleList();

            case DATE:

                return new ArrayObjectList<Object>();

            case FLOAT:
                return new ArrayFloatList();

            case BOOLEAN:

                return new ArrayBooleanList();

            case LONG:

                return new ArrayLongList();

            case BYTE:

                return new ArrayByteList();

            case SHORT:

                return new ArrayShortList();

            case INT:

                return new ArrayIntList();

        }

        return new ArrayObjectList();


    }

    public int intValue() {
        return value;
    }
}
