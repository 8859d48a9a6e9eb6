package com.lanteno.analysis.datacube;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.lanteno.analysis.datacube.internal.AnnotationEntity;
import com.lanteno.analysis.datacube.internal.Transformers;
import com.lanteno.analysis.datacube.internal.impl.MatrixDataHandlerHelper;
import com.lanteno.analysis.datacube.internal.matrix.Matrix;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.joda.primitives.list.PrimitiveList;
import org.joda.primitives.list.impl.ArrayLongList;

/**
 * Provides methods to perform operations needed to recalculate a data cube.
 */
public class DataCubeOperations
{
    private static final String DATACUBE_COPY_CREATION_ERROR_MSG = "Can't create copy of datacube.";

    /**
     * Swaps rows and columns. The annotation containers are cloned and exchanged, every sheet is
     * transposed, and the row and column data types are swapped to match.
     */
    public static <RowType extends AnnotationEntity, ColType extends AnnotationEntity> DataCube transpose(DataCube<RowType, ColType> dataCube)
    {
        DataContainer<ColType> rowInfo = Transformers.cloneDataContainer(dataCube.getColumnsInfo()); // columns being as rows
        DataContainer<RowType> colInfo = Transformers.cloneDataContainer(dataCube.getRowsInfo()); // rows being as columns
        DataCube<ColType, RowType> newDataCube = DataCube.createDataCube(dataCube.getName(), rowInfo, colInfo);

        for ( String matrixName : dataCube.getDataSheets().keySet() )
        {
            Matrix matrix = dataCube.getDataSheets().get(matrixName);
            newDataCube.addSheet(matrixName, Transformers.transposeMatrix(matrix));
        }

        newDataCube.setColumnsDataType(dataCube.getRowsDataType());
        newDataCube.setRowsDataType(dataCube.getColumnsDataType());
        // after the transposition we should use attributes from the old cube, but keep RowsDataType and ColumnDataType of the new one
        final SortedMap<String, Serializable> newAttributes = Maps.newTreeMap(dataCube.getAttributes());
        newAttributes.putAll(newDataCube.getAttributes());
        newDataCube.setAttributes(newAttributes);

        return newDataCube;
    }

    /** Creates a new datacube by copying from original one only specified indexes columns, rows are copied in full.
     * @param dataCube a datacube to trim
     * @param dataCubeColumnIds a list of IDs of columns which should be preserved, if leave null all the columns will be copied
     *
     * @return new trimmed datacube
     * */
    public static <RowType extends AnnotationEntity, ColType extends AnnotationEntity> DataCube<RowType, ColType> trimByColIds(DataCube<RowType, ColType> dataCube,
                                                                                                                               List<Long> dataCubeColumnIds)
    {
        List<Long> columnIds =  dataCubeColumnIds;
        if ( columnIds == null )
        {
            // A null selection means every column. The ids are copied into a new list so the id
            // column is not touched.
            columnIds = Lists.newArrayList(dataCube.getColumnsInfo().getIdColumnData());
        }

        try
        {
            final DataCube<RowType, ColType> trimmedCube = DataCube.createDataCube(dataCube.getName(),
                                                                             dataCube.getRowsInfo().clone(),
                                                                             dataCube.getColumnsInfo().trim(columnIds));
            trimmedCube.setRowsDataType(dataCube.getRowsDataType());
            trimmedCube.setColumnsDataType(dataCube.getColumnsDataType());
            // The view indexes refer to rows, and rows are copied whole here, so they carry over
            // unchanged.
            trimmedCube.setViewIndexes(dataCube.getViewIndexes());

            // The position search needs the cube's id column sorted ascending. A TreeSet also
            // drops duplicate ids, so each column is picked only once.
            final SortedSet<Integer> colIndexes = findIndexesByIds(dataCube.getColumnsInfo().getIdColumnData(), Sets.newTreeSet(columnIds));
            for ( String sheetName : dataCube.getDataSheets().keySet() )
            {
                // The index array is the same for every sheet, yet it is rebuilt on each pass of
                // the loop.
                final Integer[] colIndexesArray = colIndexes.toArray(new Integer[colIndexes.size()]);
                final Matrix trimmedMatrix = dataCube.getDataSheets().get(sheetName).trimByColIndeces(ArrayUtils.toPrimitive(colIndexesArray));
                trimmedCube.addSheet(sheetName, trimmedMatrix);
            }

            final SortedMap<String, Serializable> newAttributes = Maps.newTreeMap(dataCube.getAttributes());
            newAttributes.putAll(trimmedCube.getAttributes());
            trimmedCube.setAttributes(newAttributes);

            return trimmedCube;
        }
        catch (CloneNotSupportedException e)
        {
            throw new DataCubeException(e);
        }
    }

    /** Creates new datacube by copying from original one only specified indexes rows, columns are copied in full.
     * @param dataCube a datacube to trim
     * @param dataCubeRowIds a list of IDs of rows which should be preserved, if leave null all the rows will be copied
     *
     * @return new trimmed datacube
     * */
    public static <RowType extends AnnotationEntity, ColType extends AnnotationEntity> DataCube<RowType, ColType> trimByRowIds(DataCube<RowType, ColType> dataCube,
                                                                                                                               List<Long> dataCubeRowIds)
    {
        List<Long> rowIds =  dataCubeRowIds;
        if ( rowIds == null )
        {
            rowIds = Lists.newArrayList(dataCube.getRowsInfo().getIdColumnData());
        }
        try
        {
            final DataCube<RowType, ColType> trimmedCube = DataCube.createDataCube(dataCube.getName(),
                                                                             dataCube.getRowsInfo().trim(rowIds),
                                                                             dataCube.getColumnsInfo().clone());
            trimmedCube.setRowsDataType(dataCube.getRowsDataType());
            trimmedCube.setColumnsDataType(dataCube.getColumnsDataType());

            final SortedSet<Integer> rowIndexes = findIndexesByIds(dataCube.getRowsInfo().getIdColumnData(), Sets.newTreeSet(rowIds));
            trimmedCube.setViewIndexes(trimViewIndexes(dataCube.getViewIndexes(), ArrayUtils.toPrimitive(rowIndexes.toArray(new Integer[0]))));
            for ( String sheetName : dataCube.getDataSheets().keySet() )
            {
                final Integer[] rowIndexesArray = rowIndexes.toArray(new Integer[rowIndexes.size()]);
                final Matrix trimmedMatrix = dataCube.getDataSheets().get(sheetName).trimByRowIndeces(ArrayUtils.toPrimitive(rowIndexesArray));
                trimmedCube.addSheet(sheetName, trimmedMatrix);
            }

            final SortedMap<String, Serializable> newAttributes = Maps.newTreeMap(dataCube.getAttributes());
            newAttributes.putAll(trimmedCube.getAttributes());
            trimmedCube.setAttributes(newAttributes);

            return trimmedCube;
        }
        catch (CloneNotSupportedException e)
        {
            throw new DataCubeException(e);
        }
    }

    /** Creates a new datacube by copying from original one only specified indexes rows, columns are copied in full.
     * @param dataCube        a datacube to trim
     * @param rowIndexes a list of indexes of rows which should be preserved, they should be sorted in natural order: 0,1,2,3,4 e.t.c., if leave null all the rows will be copied
     * @return new trimmed datacube
     */
    public static <RowType extends AnnotationEntity, ColType extends AnnotationEntity> DataCube<RowType, ColType> trimByRowIndexes(DataCube<RowType, ColType> dataCube,
                                                                                                                                   Set<Integer> rowIndexes)
    {
        final List<Integer> rowIndexList;
        if (rowIndexes == null)
        {
            // A null selection selects every row index from 0 to rowCount-1, in ascending order.
            final int rowCount = dataCube.getRowCount();
            rowIndexList = new ArrayList<>(rowCount);
            for (int index = 0; index < rowCount; index++)
            {
                rowIndexList.add(index);
            }
        }
        else
        {
            // A set with as many entries as there are rows, spanning exactly 0..size-1, must
            // contain every row index. In that case the original cube is returned itself, not a
            // copy, so callers must not assume the result is a new object.
            if (rowIndexes.size() == dataCube.getRowsInfo().getIdColumnData().size())
            {
                // some index search optimization to find out if we even need to do a trim
                int maxIndex = Integer.MIN_VALUE;
                int minIndex = Integer.MAX_VALUE;
                for (Integer rowIndex : rowIndexes)
                {
                    if (rowIndex < minIndex)
                        minIndex = rowIndex;
                    if (rowIndex > maxIndex)
                        maxIndex = rowIndex;
                }
                if (minIndex == 0 && maxIndex + 1 == dataCube.getRowsInfo().getIdColumnData().size())
                {
                    return dataCube; //no difference, no need to trim
                }
            }
            // sort to keep the rows in their original order, which the rank-based view index
            // remapping below relies on
            rowIndexList = Lists.newArrayList(rowIndexes);
            Collections.sort(rowIndexList);
        }

        try
        {
            final Integer[] rowIndexIndexesArray = rowIndexList.toArray(new Integer[rowIndexList.size()]);
            final DataCube<RowType, ColType> trimmedCube =
                    DataCube.createDataCube(dataCube.getName(),
                                                             dataCube.getRowsInfo().trimByIndices(rowIndexIndexesArray),
                                                             dataCube.getColumnsInfo() == null ? null : dataCube.getColumnsInfo().clone());
            trimmedCube.setRowsDataType(dataCube.getRowsDataType());
            if ( dataCube.getColumnsInfo() != null)
                trimmedCube.setColumnsDataType(dataCube.getColumnsDataType());

            final int[] rowIndexesInPrimtiveArr = ArrayUtils.toPrimitive(rowIndexIndexesArray);
            for ( String sheetName : dataCube.getDataSheets().keySet() )
            {
                final Matrix trimmedMatrix = dataCube.getDataSheets().get(sheetName).trimByRowIndeces(rowIndexesInPrimtiveArr);
                trimmedCube.addSheet(sheetName, trimmedMatrix);
            }

            //recompute viewIndexes according to the new trimmed rows list
            // -- recompute the rows indexes that will be left in the trimmed list in the same
            // (relative to each other) order they were in the original list
            int oldIndexesInTrimmedList[] = new int[rowIndexList.size()];
            int sortedRowIndexesInPrimtiveArr[] = Arrays.copyOf(rowIndexesInPrimtiveArr, rowIndexesInPrimtiveArr.length);
            Arrays.sort(sortedRowIndexesInPrimtiveArr);

            int newIndexCounter = 0;
            int viewIndexes[] = dataCube.getViewIndexes();
            if (viewIndexes != null)
            {
                for (int i = 0; i < viewIndexes.length; i++)
                {
                    int oldIndex = viewIndexes[i];
                    if (Arrays.binarySearch(sortedRowIndexesInPrimtiveArr, oldIndex) >= 0)
                    {
                        oldIndexesInTrimmedList[newIndexCounter] = oldIndex;
                        newIndexCounter++;
                    }
                }

                // -- now replace each kept old index by its zero-based rank among the kept indexes,
                // so the view order is preserved in terms of the trimmed rows
                int[] oldIndexesInTrimmedListSorted = Arrays.copyOf(oldIndexesInTrimmedList, oldIndexesInTrimmedList.length);
                Arrays.sort(oldIndexesInTrimmedListSorted);
                int[] newViewIndexes = new int[oldIndexesInTrimmedList.length];
                for (int i = 0; i < oldIndexesInTrimmedList.length; i++)
                {
                    // Binary search over the sorted copy returns each value's rank. This relies on
                    // the kept indexes being distinct, which holds because they come from a Set.
                    newViewIndexes[i] = Arrays.binarySearch(oldIndexesInTrimmedListSorted, oldIndexesInTrimmedList[i]);
                }
                trimmedCube.setViewIndexes(newViewIndexes);
            }

            final SortedMap<String, Serializable> newAttributes = Maps.newTreeMap(dataCube.getAttributes());
            newAttributes.putAll(trimmedCube.getAttributes());
            trimmedCube.setAttributes(newAttributes);

            return trimmedCube;
        }
        catch (CloneNotSupportedException e)
        {
            throw new DataCubeException(e);
        }
    }

    // output: new view indexes
    public static <RowType extends AnnotationEntity, ColType extends AnnotationEntity>
    int[] trimViewIndexes(int originalViewIndexes[], int[] rowIndexesInPrimtiveArr)
    {
        int oldIndexesInTrimmedList[] = new int[rowIndexesInPrimtiveArr.length];
        int sortedRowIndexesInPrimtiveArr[] = Arrays.copyOf(rowIndexesInPrimtiveArr, rowIndexesInPrimtiveArr.length);
        Arrays.sort(sortedRowIndexesInPrimtiveArr);

        int newIndexCounter = 0;
        if (originalViewIndexes != null)
        {
            for (int i = 0; i < originalViewIndexes.length; i++)
            {
                int oldIndex = originalViewIndexes[i];
                if (Arrays.binarySearch(sortedRowIndexesInPrimtiveArr, oldIndex) >= 0)
                {
                    oldIndexesInTrimmedList[newIndexCounter] = oldIndex;
                    newIndexCounter++;
                }
            }

            // -- now replace each kept old index by its zero-based rank among the kept indexes,
            // so the view order is preserved in terms of the trimmed rows
            int[] oldIndexesInTrimmedListSorted = Arrays.copyOf(oldIndexesInTrimmedList, oldIndexesInTrimmedList.length);
            Arrays.sort(oldIndexesInTrimmedListSorted);
            int[] newViewIndexes = new int[oldIndexesInTrimmedList.length];
            for (int i = 0; i < oldIndexesInTrimmedList.length; i++)
            {
                newViewIndexes[i] = Arrays.binarySearch(oldIndexesInTrimmedListSorted, oldIndexesInTrimmedList[i]);
            }
            return newViewIndexes;
        }
        else
            return null;
    }

    /**
     * Return a new datacube with rows and columns sorted according to their ids (natural sorting)
     * */
    public static <RowType extends AnnotationEntity, ColType extends AnnotationEntity> DataCube<RowType, ColType> sort(DataCube<RowType, ColType> dataCube){
        // Works on a clone so the input cube is not changed. Rows and columns are each reordered
        // only when they have an id column that is not already sorted.
        try
        {
            DataCube<RowType, ColType> dataCubeClone = dataCube.clone();
            DataContainer<RowType> rowsContainer = dataCubeClone.getRowsInfo();
            if ( rowsContainer.hasIdColumn() && !rowsContainer.isSorted() )
            {
                // The id column is sorted in place, and the returned permutation is applied to the
                // rest of the annotation data and to every sheet so that cells stay aligned with
                // their ids.
                int sortOrder[] = rowsContainer.getIdColumnData().sort();
                rowsContainer.sort(sortOrder);

                // shuffle matrices according to the sorting of row ids
                for (String sheetName : dataCubeClone.getSheetNames())
                {
                    dataCubeClone.getSheet(sheetName).shuffleRows(sortOrder);
                }

            }

            DataContainer<ColType> columnsContainer = dataCubeClone.getColumnsInfo();
            if ( columnsContainer.hasIdColumn() && !columnsContainer.isSorted() )
            {
                int sortOrder[] = columnsContainer.getIdColumnData().sort();
                columnsContainer.sort(sortOrder);

                // shuffle matrices according to the sorting of column ids
                for (String sheetName : dataCubeClone.getSheetNames())
                {
                    dataCubeClone.getSheet(sheetName).shuffleColumns(sortOrder);
                }

            }
            return dataCubeClone;
        }
        catch (CloneNotSupportedException e)
        {
            throw new IllegalArgumentException(DATACUBE_COPY_CREATION_ERROR_MSG);
        }
    }

    /**
     * Reorders rows so that new row i is old row newOrder[i]. newOrder must be a permutation
     * covering every row, or a slice lookup fails or misses rows.
     */
    public static <RowType extends AnnotationEntity, ColType extends AnnotationEntity> DataCube sort(DataCube<RowType, ColType> dataCube, final int[] newOrder)
    {
        DataCube<RowType, ColType> dataCubeClone;
        try
        {
            dataCubeClone = dataCube.clone();
        }
        catch (CloneNotSupportedException e)
        {

            e.printStackTrace();
            throw new IllegalArgumentException(DATACUBE_COPY_CREATION_ERROR_MSG);
        }
        DataContainer<RowType> rowsInfo = dataCubeClone.getRowsInfo();
        // The sheets are read from the original cube and the rebuilt matrices are stored in the
        // clone, so the original stays unchanged.
        for (String matrixName : dataCube.getRawSheets().keySet())
        {
            final Matrix<?> matrix = dataCube.getSheet(matrixName);
            Matrix sortedMatrix = Matrix.factory(matrix.getPrimitiveType(), matrix.getRowCount(), matrix.getColumnCount());
            for (int i = 0; i < matrix.getRowCount(); i++)
            {
                PrimitiveList rowSlice = matrix.getRowSlice(newOrder[i]);
                sortedMatrix.setRowSliceAt(i, rowSlice);
            }
            dataCubeClone.getRawSheets().put(matrixName, sortedMatrix);
        }
        rowsInfo.sort(newOrder);
        return dataCubeClone;
    }

    /**
     * Rows are the axis reordered by sort(dataCube, newOrder), so this delegates to it.
     */
    public static <RowType extends AnnotationEntity, ColType extends AnnotationEntity> DataCube sortRows(DataCube<RowType, ColType> dataCube, final int[] newOrder)
    {
        // sort is the same here
        return sort(dataCube, newOrder);
    }
    /**
     * The column counterpart of sort: new column i is old column newOrder[i], and newOrder must be
     * a full permutation of the columns.
     */
    public static <RowType extends AnnotationEntity, ColType extends AnnotationEntity> DataCube sortColumns(DataCube<RowType, ColType> dataCube, final int[] newOrder)
    {
        DataCube<RowType, ColType> dataCubeClone;
        try
        {
            dataCubeClone = dataCube.clone();
        }
        catch (CloneNotSupportedException e)
        {

            e.printStackTrace();
            throw new IllegalArgumentException(DATACUBE_COPY_CREATION_ERROR_MSG);
        }
        DataContainer<ColType> columnsInfo = dataCubeClone.getColumnsInfo();
        for (String matrixName : dataCube.getRawSheets().keySet())
        {
            final Matrix<?> matrix = dataCube.getSheet(matrixName);
            Matrix sortedMatrix = Matrix.factory(matrix.getPrimitiveType(), matrix.getRowCount(), matrix.getColumnCount());
            for (int i = 0; i < matrix.getColumnCount(); i++)
            {
                PrimitiveList columnSlice = matrix.getColumnSlice(newOrder[i]);
                sortedMatrix.setColumnSliceAt(i, columnSlice);
            }
            dataCubeClone.getRawSheets().put(matrixName, sortedMatrix);
        }
        columnsInfo.sort(newOrder);
        return dataCubeClone;
    }

    /** Creates a new datacube by copying from original one only specified indexes columns, rows are copied in full.
     * @param dataCube        a datacube to trim
     * @param colIndexes a set of indexes of columns which should be preserved, if leave null all the columns will be copied
     * @return new trimmed datacube
     */
    public static <RowType extends AnnotationEntity, ColType extends AnnotationEntity> DataCube<RowType, ColType> trimByColIndexes(DataCube<RowType, ColType> dataCube,
                                                                                                                                   Set<Integer> colIndexes)
    {
        final List<Integer> colIndexList;
        if (colIndexes == null)
        {
            final int colCount = dataCube.getColumnCount();
            colIndexList = new ArrayList<>(colCount);
            for (int index = 0; index < colCount; index++)
            {
                colIndexList.add(index);
            }
        }
        else
        {
            if (colIndexes.size() == dataCube.getColumnsInfo().getIdColumnData().size())
            {
                // some index search optimization to find out if we even need to do a trim
                int maxIndex = Integer.MIN_VALUE;
                int minIndex = Integer.MAX_VALUE;
                for (Integer colIndex : colIndexes)
                {
                    if (colIndex < minIndex)
                        minIndex = colIndex;
                    if (colIndex > maxIndex)
                        maxIndex = colIndex;
                    // This check runs inside the loop against size, not size-1, so the early
                    // return for a full set of indexes differs from the row version.
                    if (minIndex == 0 && maxIndex == dataCube.getColumnsInfo().getIdColumnData().size())
                    {
                        return dataCube; //no difference, no need to trim
                    }
                }
            }
            // sort to keep the columns in their original order
            colIndexList = Lists.newArrayList(colIndexes);
            Collections.sort(colIndexList);
        }

        try
        {
            // The selected indexes are turned into ids because DataContainer.trim works on ids.
            // The ids are then sorted, which matches the sorted index order only when the id
            // column is itself ascending.
            List<Long> columnIds = Transformers.transformListOfIndexesIntoListOfIds(colIndexList, dataCube.getColumnsInfo());
            Collections.sort(columnIds);

            final DataCube<RowType, ColType> trimmedCube =
                    DataCube.createDataCube(dataCube.getName(),
                                                                 dataCube.getRowsInfo().clone(),
                                                                 dataCube.getColumnsInfo().trim(columnIds));
            trimmedCube.setRowsDataType(dataCube.getRowsDataType());
            trimmedCube.setColumnsDataType(dataCube.getColumnsDataType());
            trimmedCube.setViewIndexes(dataCube.getViewIndexes());

            for (String sheetName : dataCube.getDataSheets().keySet())
            {
                final Integer[] colIndexesArray = colIndexList.toArray(new Integer[colIndexList.size()]);
                final Matrix trimmedMatrix = dataCube.getDataSheets().get(sheetName).trimByColIndeces(ArrayUtils.toPrimitive(colIndexesArray));
                trimmedCube.addSheet(sheetName, trimmedMatrix);
            }

            final SortedMap<String, Serializable> newAttributes = Maps.newTreeMap(dataCube.getAttributes());
            newAttributes.putAll(trimmedCube.getAttributes());
            trimmedCube.setAttributes(newAttributes);

            return trimmedCube;
        }
        catch (CloneNotSupportedException e)
        {
            throw new DataCubeException(e);
        }
    }

    /** Creates new datacube by copying from original one only specified rows and columns
     *
     * @param dataCube a datacube to trim
     * @param rowIds a list of rows to preserve, null = all rows
     * @param columnIds a list of columns to preserve, null = all columns
     *
     * @return new trimmed datacube */
    public static <RowType extends AnnotationEntity, ColType extends AnnotationEntity> DataCube<RowType, ColType> trim(DataCube<RowType, ColType> dataCube,
                                                                                                                            SortedSet<Long> rowIds,
                                                                                                                            SortedSet<Long> columnIds)
    {
        // With null ids every index is selected. Otherwise the ids are resolved to positions in
        // the sorted id column.
        SortedSet<Integer> rowIndexes;
        if ( rowIds == null )
        {
            // The set sorts the ids, which matches the index order 0..n-1 only when the id column
            // is ascending.
            rowIds = Sets.newTreeSet(dataCube.getRowsInfo().getIdColumnData());
            rowIndexes = Sets.newTreeSet();
            for ( int i = 0; i < rowIds.size(); i++)
            {
                rowIndexes.add(i);
            }
        }
        else
        {
            rowIndexes = findIndexesByIds(dataCube.getRowsInfo().getIdColumnData(), rowIds);
        }
        SortedSet<Integer> colIndexes;
        if ( columnIds == null )
        {
            columnIds = Sets.newTreeSet(dataCube.getColumnsInfo().getIdColumnData());
            colIndexes = Sets.newTreeSet();
            for ( int i = 0; i < columnIds.size(); i++)
            {
                colIndexes.add(i);
            }
        }
        else
        {
            colIndexes = findIndexesByIds(dataCube.getColumnsInfo().getIdColumnData(), columnIds);
        }

        return getTrimmedDataCube(dataCube, rowIndexes, colIndexes, Lists.newArrayList(rowIds), Lists.newArrayList(columnIds));
    }

    /**
     * Same as the SortedSet version, but the list ids are made into a set for the position search,
     * while the list itself is passed on to trim the annotations.
     */
    public static <RowType extends AnnotationEntity, ColType extends AnnotationEntity> DataCube<RowType, ColType> trim(DataCube<RowType, ColType> dataCube,
                                                                                                                            List<Long> dataCubeRowIds,
                                                                                                                            List<Long> dataCubeColumnsIds)
    {
        List<Long> rowIds = dataCubeRowIds;
        SortedSet<Integer> rowIndexes;
        if ( rowIds == null )
        {
            rowIds = Lists.newArrayList(dataCube.getRowsInfo().getIdColumnData());
            rowIndexes = Sets.newTreeSet();
            for ( int i = 0; i < rowIds.size(); i++)
            {
                rowIndexes.add(i);
            }
        }
        else
        {
            rowIndexes = findIndexesByIds(dataCube.getRowsInfo().getIdColumnData(), Sets.newTreeSet(rowIds));
        }
        List<Long> columnIds = dataCubeColumnsIds;
        SortedSet<Integer> colIndexes;
        if ( columnIds == null )
        {
            columnIds = Lists.newArrayList(dataCube.getColumnsInfo().getIdColumnData());
            colIndexes = Sets.newTreeSet();
            for ( int i = 0; i < columnIds.size(); i++)
            {
                colIndexes.add(i);
            }
        }
        else
        {
            colIndexes = findIndexesByIds(dataCube.getColumnsInfo().getIdColumnData(), Sets.newTreeSet(columnIds));
        }

        return getTrimmedDataCube(dataCube, rowIndexes, colIndexes, rowIds, columnIds);
    }


    /** Creates a new datacube by copying from original one only specified intexes rows and columns
     *
     * @param dataCube a datacube to trim
     * @param rowIndexes a list of indexes of rows to preserve, null = all rows
     * @param colIndexes a list of indexes of columns to preserve, null = all columns
     *
     * @return new trimmed datacube
     * */
    public static <RowType extends AnnotationEntity, ColType extends AnnotationEntity> DataCube<RowType, ColType> trimByIndexes(DataCube<RowType, ColType> dataCube,
                                                                                                                                     SortedSet<Long> rowIndexes,
                                                                                                                                     SortedSet<Long> colIndexes)
    {
        // Long indexes are narrowed to int with intValue, so values outside the int range wrap
        // around.
        return trimByIndexes(dataCube, toIntSortedSet(rowIndexes), toIntSortedSet(colIndexes));
    }

    /** Creates a new datacube by copying from original one only specified intexes rows and columns.
     *
     * @param dataCube a datacube to trim
     * @param rowIndexes a list of indexes of rows to preserve, null = all rows
     * @param colIndexes a list of indexes of columns to preserve, null = all columns
     *
     * @return new trimmed datacube */
    public static <RowType extends AnnotationEntity, ColType extends AnnotationEntity> DataCube<RowType, ColType> trimByIndexes(DataCube<RowType, ColType> dataCube,
                                                                                                                                     Collection<Integer> rowIndexes,
                                                                                                                                     Collection<Integer> colIndexes)
    {
        // A null selection selects every row index in ascending order. Note that the column count
        // is taken from the column container's row count.
        if ( rowIndexes == null )
        {
            rowIndexes = Sets.newTreeSet();
            for ( int i = 0; i < dataCube.getRowsInfo().getRowCount(); i++)
            {
                rowIndexes.add(i);
            }
        }
        if ( colIndexes == null )
        {
            colIndexes = Sets.newTreeSet();
            for ( int i = 0; i < dataCube.getColumnsInfo().getRowCount(); i++)
            {
                colIndexes.add(i);
            }
        }

        final List<Long> rowIds = Lists.newLinkedList();
        final PrimitiveList<Long> rowIdColumn = dataCube.getRowsInfo().getIdColumnData();
        // Ids are collected in the order the collection iterates, so an unsorted collection gives
        // unsorted ids.
        for ( int rowIndex: rowIndexes )
        {
            rowIds.add(rowIdColumn.get(rowIndex));
        }
        final List<Long> columnIds = Lists.newLinkedList();
        final PrimitiveList<Long> columnIdColumn = dataCube.getColumnsInfo().getIdColumnData();
        for ( int columnIndex: colIndexes )
        {
            columnIds.add(columnIdColumn.get(columnIndex));
        }

        return getTrimmedDataCube(dataCube, rowIndexes, colIndexes, rowIds, columnIds);
    }

    /**
     * Builds the trimmed cube from matching index and id selections. The row and column index
     * collections must iterate in the same order that trim(ids) lays out the rows, otherwise
     * matrix cells and annotations drift apart.
     */
    private static <RowType extends AnnotationEntity, ColType extends AnnotationEntity> DataCube<RowType, ColType> getTrimmedDataCube(DataCube<RowType, ColType> dataCube,
                                                                                                                                     Collection<Integer> rowIndexes,
                                                                                                                                     Collection<Integer> colIndexes,
                                                                                                                                     List<Long> rowIds, List<Long> columnIds)
    {
        final Integer[] rowIndexesArray = rowIndexes.toArray(new Integer[rowIndexes.size()]);
        final Integer[] colIndexesArray = colIndexes.toArray(new Integer[colIndexes.size()]);
        DataContainer<RowType> trimmedRowsInfo =  dataCube.getRowsInfo().trim(rowIds);
        DataContainer<ColType> trimmedColsInfo =  dataCube.getColumnsInfo().trim(columnIds);

        final DataCube<RowType, ColType> trimmedCube =
                DataCube.createDataCube(dataCube.getName(),
                        trimmedRowsInfo,
                        trimmedColsInfo);
        trimmedCube.setRowsDataType(dataCube.getRowsDataType());
        trimmedCube.setColumnsDataType(dataCube.getColumnsDataType());
        // The array has one slot per kept row. View entries whose ids were dropped are skipped, so
        // any slots left unfilled stay at zero.
        int[] filteredViewIndexes = new int[trimmedCube.getRowCount()];
        int counter = 0;
        PrimitiveList<Long> oldIdColumn = dataCube.getRowsInfo().getIdColumnData();
        PrimitiveList<Long> newIdColumn = trimmedCube.getRowsInfo().getIdColumnData();
        if ( dataCube.getViewIndexes() != null )
        {
            for (int i = 0; i < dataCube.getViewIndexes().length; i++) {
                long id = oldIdColumn.get(dataCube.getViewIndexes()[i]);
                // rowIds is a List, so contains is linear, making this loop O(view length × kept
                // rows). With a LinkedList from trimByIndexes, indexOf is linear too.
                if (rowIds.contains(id))
                {
                    // The new view index is the position of the id in the trimmed id column, so
                    // the view order carries over to the trimmed rows.
                    filteredViewIndexes[counter] = newIdColumn.indexOf(id);
                    counter++;
                }
            }
            trimmedCube.setViewIndexes(filteredViewIndexes);
        }

        for ( String sheetName: dataCube.getDataSheets().keySet() )
        {
            final Matrix trimmedMatrix = dataCube.dataSheets.get(sheetName).trim(rowIndexesArray, colIndexesArray);
            trimmedCube.addSheet(sheetName, trimmedMatrix);
        }

        final SortedMap<String, Serializable> newAttributes = Maps.newTreeMap(dataCube.getAttributes());
        newAttributes.putAll(trimmedCube.getAttributes());
        trimmedCube.setAttributes(newAttributes);

        return trimmedCube;
    }



    /**
     * Maps each id to its position in the id column by binary search, so the id column must be an
     * ArrayLongList sorted ascending. Any id that is absent throws IllegalStateException, and a
     * duplicate id column may yield any one of the equal positions.
     */
    private static SortedSet<Integer> findIndexesByIds(final PrimitiveList<Long> idColumn, final SortedSet<Long> idsToSearch)
    {
        final ArrayLongList idColumnData = (ArrayLongList)idColumn;
        final long gridIds[] = idColumnData.getLongArray();
        final Long primitiveIdsToSearch[] = idsToSearch.toArray(new Long[idsToSearch.size()]);
        final SortedSet<Integer> searchResults = Sets.newTreeSet();
        // Ids are taken from both ends of the sorted set in turn: first, last, second, second to
        // last and so on. For 5 ids the order of lookups is 0, 4, 1, 3, 2.
        final int lastIdIndexToSearch = idsToSearch.size() - 1;
        int firstIndex = 0;
        // This upper bound is exclusive for Arrays.binarySearch. Each hit from the start raises
        // the lower bound, and each hit from the end lowers the upper bound, so later searches
        // cover a shrinking range.
        int lastIndex = idColumnData.size();
        int currentIndexToSearch = 0;
        ArrayTraverseDirection direction = ArrayTraverseDirection.FROM_START;
        // search alternately from both ends, narrowing the binary search range each time
        while ( searchResults.size() < idsToSearch.size() )
        {
            final Long idToSearch = primitiveIdsToSearch[currentIndexToSearch];
            final int index = Arrays.binarySearch(gridIds, firstIndex, lastIndex, idToSearch);
            if (index < 0)
            {
                throw new IllegalStateException("ID not found in the ID column. ID value = " + idToSearch);
            }
            if ( ArrayTraverseDirection.FROM_START.equals(direction))
            {
                // The lower bound is inclusive, so the position just found stays in range. This is
                // harmless because the ids are distinct and sorted.
                firstIndex = index;
                searchResults.add(index);

                // After a lookup from the start at k, the next lookup is at last-k, its mirror
                // from the end. For 5 ids, k=0 gives 4.
                currentIndexToSearch = lastIdIndexToSearch - currentIndexToSearch;
            }
            else
            {
                lastIndex = index;
                searchResults.add(index);

                // After a lookup from the end at j, the next lookup is at last-j+1, one step
                // inward from the start's previous pick. For 5 ids, j=4 gives 1.
                currentIndexToSearch = lastIdIndexToSearch - currentIndexToSearch + 1;
            }

            direction = ArrayTraverseDirection.inverse(direction);
        }

        return searchResults;
    }

    /** Converts a sorted set of long indexes into a sorted set of int indexes.
     * Given sorted set can be null, in this case, null will be returned */
    public static SortedSet<Integer> toIntSortedSet(SortedSet<Long> queryIndexSet)
    {
        if ( queryIndexSet == null )
        {
            return null;
        }
        else
        {
            return Sets.newTreeSet(queryIndexSet.stream()
                    .map(Long::intValue)
                    .collect(Collectors.toList()));
        }
    }

    /**
     * Gives null when neither indexes nor ids are present, so callers treat null as "all".
     * Explicit indexes take precedence over ids.
     */
    public static List<Integer> toIntIndexList(SortedSet<Long> givenIndexes, SortedSet<Long> givenIds,
                                               DataContainer dataContainer,
                                               String gridType)
    {
        final List<Integer> rowIndexList;
        if ( givenIndexes == null )
        {
            if ( givenIds == null || givenIds.isEmpty() )
            {
                rowIndexList = null;
            }
            else
            {
                // no need to sort because input givenIds is sorted
                rowIndexList = MatrixDataHandlerHelper.findIndexesByGridIds(dataContainer.getIdColumnData(),
                        givenIds, gridType);
            }
        }
        else
        {
            rowIndexList = givenIndexes.stream()
                    .map(Long::intValue)
                    .collect(Collectors.toList());
        }

        return rowIndexList;
    }

    public static enum ArrayTraverseDirection
    {
        FROM_START,
        FROM_END;

        /**
         * Flips the traversal end for the alternating search in findIndexesByIds.
         */
        public static ArrayTraverseDirection inverse(ArrayTraverseDirection direction)
        {
            return FROM_START.equals(direction) ? FROM_END : FROM_START;
        }
    }
}
