/*
 * Maps java.sql.Types codes to the primitive list that will hold a column's values, and classifies
 * codes as text or numeric. SqlBackingStoreHandler builds its columns through getPrimitiveList, so
 * the list type chosen here decides how fetched values are narrowed before they are stored.
 */
package com.lanteno.common.utils.columnset;

import java.sql.Types;

import org.joda.primitives.list.PrimitiveList;
import org.joda.primitives.list.impl.ArrayBooleanList;
import org.joda.primitives.list.impl.ArrayByteList;
import org.joda.primitives.list.impl.ArrayDoubleList;
import org.joda.primitives.list.impl.ArrayFloatList;
import org.joda.primitives.list.impl.ArrayIntList;
import org.joda.primitives.list.impl.ArrayLongList;
import org.joda.primitives.list.impl.ArrayObjectList;
import org.joda.primitives.list.impl.ArrayShortList;

public final class ColumnType2PrimitiveArray {

    public static PrimitiveList getPrimitiveList(int sqlType) {

        // Any code without a case, such as CHAR, NCHAR, NUMERIC, DOUBLE, REAL or TIMESTAMP, falls
        // through to the object list returned after the switch.
        switch (sqlType) {
            case java.sql.Types.NVARCHAR:
            case java.sql.Types.LONGNVARCHAR:
            case java.sql.Types.SQLXML:
            case java.sql.Types.VARCHAR:
            case java.sql.Types.LONGVARCHAR:

                return new ArrayObjectList<String>();

            // DECIMAL values are held as doubles, so digits beyond double precision are lost.
            case java.sql.Types.DECIMAL:

                return new ArrayDoubleList();

            case java.sql.Types.DATE:
                return new ArrayObjectList<Byte>();

            case java.sql.Types.FLOAT:
                return new ArrayFloatList();

            case java.sql.Types.BIT:
                return new ArrayBooleanList();

            case java.sql.Types.BIGINT:
                return new ArrayLongList();

            case java.sql.Types.TINYINT:
                return new ArrayByteList();

            case java.sql.Types.SMALLINT:
                return new ArrayShortList();

            case java.sql.Types.INTEGER:
                return new ArrayIntList();

        }
        return new ArrayObjectList<Byte>();


    }

    /**
     * True only for the five character codes below; CHAR is not among them, and NCHAR counts as
     * text here although getPrimitiveList has no case for it.
     */
    public static boolean isText(int type){
        boolean  result = false;
        switch (type){
            case Types.LONGVARCHAR:
            case Types.LONGNVARCHAR :
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.VARCHAR:
                result = true;
                break;
        }

        return result;
    }
    /**
     * BIT counts as numeric while DOUBLE and NUMERIC do not; REAL is numeric here, though
     * getPrimitiveList gives it the object list.
     */
    public static boolean isNumeric(int type){
        boolean isNumeric = false ;
        switch (type){
            case Types.DECIMAL :
            case Types.FLOAT :
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.TINYINT:
            case Types.SMALLINT :
            case Types.REAL :
            case Types.BIT:
                isNumeric = true;
                break;
        }

        return isNumeric;
    }


}
