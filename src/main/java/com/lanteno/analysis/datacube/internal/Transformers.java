/*
 * Static helpers that work on copies of cube data instead of changing it in place. A matrix is
 * cloned and the copy is transposed, and a data container is cloned. Row indexes are mapped to the
 * IDs stored at those positions in a container's ID column. A CloneNotSupportedException is
 * printed and rethrown as a DataCubeException.
 */
package com.lanteno.analysis.datacube.internal;

import com.lanteno.analysis.datacube.DataContainer;
import com.lanteno.analysis.datacube.DataCubeException;
import com.lanteno.analysis.datacube.internal.matrix.Matrix;

import java.util.ArrayList;
import java.util.List;

import org.joda.primitives.list.PrimitiveList;

public class Transformers {

    /**
     * The source matrix is left as it is, because only the clone is transposed, so the caller gets
     * a new transposed matrix.
     */
    public static <T> Matrix<T> transposeMatrix(Matrix<T> source) {
        Matrix<T> result;
        try {
            result = source.clone();
            result.transpose();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            throw new DataCubeException("Cannot clone matrix");
        }
        return result;
    }


    public static <T extends AnnotationEntity> DataContainer<T> cloneDataContainer(DataContainer<T> source) {
        DataContainer<T> clone;
        try {
            clone = source.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            throw new DataCubeException("Cannot clone data container");
        }
        return clone;
    }

    /**
     * Each index is looked up in the ID column in input order. For example, indexes [2, 0] over
     * IDs [10, 20, 30] give [30, 10]. Repeated indexes give repeated IDs, and an empty list gives
     * an empty result.
     */
    public static List<Long> transformListOfIndexesIntoListOfIds(List<Integer> indexes, DataContainer dataContainer) {
        ArrayList<Long> result = new ArrayList<>();
        PrimitiveList<Long> idColumn = dataContainer.getIdColumnData();
        for (Integer index : indexes) {
            result.add(idColumn.get(index));
        }
        return result;
    }
}
