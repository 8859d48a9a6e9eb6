package com.lanteno.msdata.image.impl.sparse.floatimpl;

import com.lanteno.msdata.image.impl.sparse.ArrayIntListRndAccess;
import com.lanteno.msdata.image.impl.sparse.SparseRangesArray;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

import org.joda.primitives.list.impl.ArrayFloatList;
import org.joda.primitives.list.impl.ArrayIntList;

/**
 * The 2D array implementation containing only REAL intensity values (all zeroes are ignored).
 * The array allows reading ranges of a row, either as an iterator over the range or as an array of
 * REAL (non zero) values and their absolute indexes.
 * <p/>
 * All values are converted to float
 */
public class SparseRangesArrayFloat implements SparseRangesArray<Float> {

    /**
     * Row length used in every absolute index, row * originalColCount + col; changing it would
     * reinterpret every stored index.
     */
    private final int originalColCount;
    private final int originalRowCount;
    /**
     * Non-zero values in the same order as originalIndexes: position i in one list matches
     * position i in the other.
     */
    private final ArrayFloatList values;
    //indexes are absolute with original col count
    private final ArrayIntListRndAccess originalIndexes;


    public SparseRangesArrayFloat(int rowCount, int colCount, float realValuesPercentage) {
        this.originalColCount = colCount;
        this.originalRowCount = rowCount;
        // Only an initial capacity, e.g. 100 rows, 200 columns and 0.05 give 1000; the lists still
        // grow past it.
        final int approxNumberOfRealElements = (int) (rowCount * originalColCount * realValuesPercentage);
        values = new ArrayFloatList(approxNumberOfRealElements);
        originalIndexes = new ArrayIntListRndAccess(approxNumberOfRealElements);
    }

    public SparseRangesArrayFloat(int originalRowCount, int originalColCount, ArrayFloatList values, ArrayIntList originalIndexes) {
        this.originalColCount = originalColCount;
        this.originalRowCount = originalRowCount;
        this.values = values;
        // Indexes are rebuilt as a RandomAccess list so the binary searches in readRowRange take
        // the indexed path; values keeps the caller's list.
        this.originalIndexes = new ArrayIntListRndAccess(originalIndexes);
    }

    /**
     * Appends must come in increasing row-major order, because both lookups binary search the
     * index list and rely on it being ascending.
     */
    public void append(int rowIndex, float[] values) {
        appendRow(rowIndex, values);
    }

    public void append(int rowIndex, int colIndex, float value) {
        appendValue(rowIndex, colIndex, value);
    }

    /**
     * Rows go in index order, which keeps the absolute indexes ascending when this is called on an
     * empty array.
     */
    public void setValues(float[][] originalValues) {
        for (int rowIndex = 0; rowIndex < originalValues.length; rowIndex++) {
            float[] row = originalValues[rowIndex];
            appendRow(rowIndex, row);
        }
    }

    public float getIntensityValue(int row, int col) {
        // Needed before the get(0) in the bounds test below.
        if (originalIndexes.isEmpty()) {
            return 0;
        }

        final int absoluteIndex = to1DIndex(row, col, originalColCount);
        // The bounds test skips the search for cells outside the stored span, which read as zero.
        if (absoluteIndex >= originalIndexes.get(0) && absoluteIndex <= originalIndexes.get(originalIndexes.size() - 1)) {
            // Because the lists are parallel, a found position indexes values directly; a negative
            // result means the cell is not stored and reads as zero.
            final int searchResult = Arrays.binarySearch(originalIndexes.getIntArray(), absoluteIndex);

            if (searchResult < 0) {
                return 0;
            }

            return values.get(searchResult);
        } else {
            return 0;
        }
    }

    public FloatRangeValueProvider readRowRange(int row, int startCol, int endCol) {
        final int absoluteStartIndex = to1DIndex(row, startCol, originalColCount);
        // endCol is exclusive, so an endCol equal to the column count maps to the first index of
        // the next row.
        final int absoluteEndIndex = to1DIndex(row, endCol, originalColCount);

        // A miss still encodes the insertion point, which is the first stored entry at or after
        // that bound.
        int rawIndexRangeStart = Collections.binarySearch(originalIndexes, absoluteStartIndex);
        int rawIndexRangeEnd = Collections.binarySearch(originalIndexes, absoluteEndIndex);

        //empty row
        if (rawIndexRangeEnd == -1 && rawIndexRangeStart == -1) {
            // Both searches returning -1 means every stored index lies beyond the range end.
            return emptyRangeValueProvider(startCol, endCol);
        }
        //negative search results are converted to their insertion points
        int finalIndexRangeStart = toFinalIndex(rawIndexRangeStart);
        // e.g. stored indexes [5, 12, 30], 10 columns, row 1, columns 0 to 10: bounds 10 and 20
        // search to -2 and -3, giving positions 1 and 2, so the slice holds only index 12.
        int finalIndexRangeEnd = toFinalIndex(rawIndexRangeEnd);

        //empty row
        int originalIndexesSize = originalIndexes.size();
        // Both insertion points at the list size means every stored index lies below the range
        // start. Other empty slices, with equal start and end positions inside the list, go to the
        // default provider and read as zeros.
        if (finalIndexRangeStart == originalIndexesSize && finalIndexRangeEnd == originalIndexesSize) {
            return emptyRangeValueProvider(startCol, endCol);
        }


        // The default provider gets references to this array's lists, not copies.
        return defaultRangeProvider(startCol, endCol, absoluteStartIndex, finalIndexRangeStart, finalIndexRangeEnd);
    }

    @Override
    public SparseRangesArray<Float> transpose() {
        // Rows become columns, so the new row length is the old row count.
        final int newColCount = originalRowCount;
        final int newRowCount = originalColCount;

        ArrayIntList transposedIndexes = new ArrayIntList(values.size());
        for (Integer originalIndex : originalIndexes) {
            int originalRowIndex = originalIndex / originalColCount;
            int originalColIndex = originalIndex % originalColCount;
            //here we switch row and colon
            final int transposedIndex = to1DIndex(originalColIndex, originalRowIndex, newColCount);
            transposedIndexes.add(transposedIndex);
        }
        // values is still in the old order here; sortByIndexes reorders it to follow the sorted
        // indexes.
        return sortByIndexes(newColCount, newRowCount, transposedIndexes, values);
    }

    @Override
    public ArrayFloatList getValues() {
        // Returns the live list that this array's providers also read.
        return values;
    }

    @Override
    public ArrayIntList getOriginalIndexes() {
        return originalIndexes;
    }

    /**
     * Converts the array into a two dimensional array. This can be computationally heavy for huge two dimensional array.
     *
     * @return dense 2d array with the stored values at their positions and zeroes elsewhere.
     */
    public float[][] inflate() {
        float[][] result = new float[originalRowCount][originalColCount];
        int[] indexes = originalIndexes.toIntArray();
        float[] vals = values.toFloatArray();

        for (int i = 0; i < indexes.length; i++) {
            int index = indexes[i];
            float value = vals[i];
            // Division and remainder by the column count undo row * colCount + col, e.g. index 7
            // with 3 columns is row 2, column 1.
            int originalRowIndex = index / originalColCount;
            int originalColIndex = index % originalColCount;
            result[originalRowIndex][originalColIndex] = value;
        }
        return result;
    }

    @Override
    public int getOriginalColCount() {
        return originalColCount;
    }

    @Override
    public int getOriginalRowCount() {
        return originalRowCount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SparseRangesArrayFloat that = (SparseRangesArrayFloat) o;

        // Row count is part of neither equality nor hashCode, so only the column count and the
        // stored cells decide.
        if (originalColCount != that.originalColCount) {
            return false;
        }
        if (!values.equals(that.values)) {
            return false;
        }
        if (!originalIndexes.equals(that.originalIndexes)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal arrays get equal hash codes.
        int result = originalColCount;
        result = 31 * result + values.hashCode();
        result = 31 * result + originalIndexes.hashCode();
        return result;
    }

    /**
     * Method will append arrays horizontally, e.g. right side will be placed to the right of left side.
     */
    public static SparseRangesArrayFloat appendLeftAndRight(SparseRangesArrayFloat leftPart, SparseRangesArrayFloat rightPart) {
        float[] leftValues = leftPart.values.toFloatArray();
        int[] leftIndexes = leftPart.originalIndexes.toIntArray();

        float[] rightValues = rightPart.values.toFloatArray();
        int[] rightIndexes = rightPart.originalIndexes.toIntArray();

        final int resultingArraySize = rightValues.length + leftValues.length;
        ArrayFloatList newValues = new ArrayFloatList(resultingArraySize);
        ArrayIntList newIndexes = new ArrayIntList(resultingArraySize);
        // The result places both parts' columns side by side; its row count is taken from the left
        // part.
        final int newColCount = leftPart.originalColCount + rightPart.originalColCount;

        // Merges row by row: for each currentRow it copies every left entry of that row, then
        // every right entry, which keeps the merged indexes ascending.
        int currentRow = 0;
        int valuesProcessed = 0;
        int leftSidePointer = 0;
        int rightSidePointer = 0;
        while (valuesProcessed < resultingArraySize) {
            Integer leftSideRow = null;
            Integer rightSideRow;
            // The loop stops at the first entry of a later row without consuming it, so that entry
            // is picked up when currentRow reaches its row.
            while (leftSidePointer < leftIndexes.length && (leftSideRow == null || leftSideRow == currentRow)) {
                int leftIndex = leftIndexes[leftSidePointer];
                final int originalRowIndex = leftIndex / leftPart.originalColCount;
                final int originalColIndex = leftIndex % leftPart.originalColCount;
                leftSideRow = originalRowIndex;

                if (leftSideRow == currentRow) {
                    float leftValue = leftValues[leftSidePointer];
                    newValues.add(leftValue);
                    final int newIndex = to1DIndex(originalRowIndex, originalColIndex, newColCount);
                    newIndexes.add(newIndex);
                    leftSidePointer++;
                    valuesProcessed++;
                }
            }

            rightSideRow = null;
            while (rightSidePointer < rightIndexes.length && (rightSideRow == null || rightSideRow == currentRow)) {
                int rightIndex = rightIndexes[rightSidePointer];
                final int originalRowIndex = rightIndex / rightPart.originalColCount;
                final int originalColIndex = rightIndex % rightPart.originalColCount;
                rightSideRow = originalRowIndex;

                if (rightSideRow == currentRow) {
                    float rightValue = rightValues[rightSidePointer];
                    newValues.add(rightValue);
                    // Right columns shift by the left width, e.g. left 2 columns, right 3: right
                    // index 4 (row 1, col 1) becomes column 3 and index 1 * 5 + 3 = 8.
                    final int newIndex = to1DIndex(originalRowIndex, originalColIndex + leftPart.originalColCount, newColCount);
                    newIndexes.add(newIndex);
                    rightSidePointer++;
                    valuesProcessed++;
                }
            }

            // Rows with no entries on either side only advance currentRow; the outer loop ends
            // once every value from both parts is copied, so two empty parts give an empty result
            // at once.
            currentRow++;
        }

        return new SparseRangesArrayFloat(leftPart.originalRowCount, newColCount, newValues, newIndexes);
    }

    /**
     * Method will append arrays vertically, e.g. bottom part will be placed below top part.
     */
    public static SparseRangesArrayFloat appendTopAndBottom(SparseRangesArrayFloat top, SparseRangesArrayFloat bottom) {
        float[] topValues = top.values.toFloatArray();
        int[] topIndexes = top.originalIndexes.toIntArray();

        float[] bottomValues = bottom.values.toFloatArray();
        int[] bottomIndexes = bottom.originalIndexes.toIntArray();

        final int resultingArraySize = topValues.length + bottomValues.length;
        ArrayFloatList newValues = new ArrayFloatList(resultingArraySize);
        ArrayIntList newIndexes = new ArrayIntList(resultingArraySize);

        // Values can be concatenated as they are, because every bottom index lands after every top
        // index.
        newValues.addAll(topValues);
        newValues.addAll(bottomValues);
        // Top indexes keep their meaning, since the result uses the top column count.
        newIndexes.addAll(topIndexes);

        for (int bottomIndex : bottomIndexes) {
            int originalRowIndex = bottomIndex / bottom.originalColCount;
            int originalColIndex = bottomIndex % bottom.originalColCount;
            // Bottom indexes are decoded with the bottom column count and encoded again with the
            // top one, e.g. top 3 rows by 4 columns: bottom index 5 (row 1, col 1) moves to row 4,
            // giving 4 * 4 + 1 = 17.
            final int newIndex = to1DIndex(originalRowIndex + top.originalRowCount, originalColIndex, top.originalColCount);
            newIndexes.add(newIndex);
        }

        return new SparseRangesArrayFloat(top.originalRowCount + bottom.originalRowCount, top.originalColCount, newValues, newIndexes);
    }

    private FloatRangeValueProvider defaultRangeProvider(int startCol, int endCol, int absoluteStartIndex, int finalIndexRangeStart, int finalIndexRangeEnd) {
        return new DefaultFloatRangeValueProvider(finalIndexRangeStart, finalIndexRangeEnd, endCol, startCol, absoluteStartIndex, originalColCount, values, originalIndexes);
    }

    private FloatRangeValueProvider emptyRangeValueProvider(int startCol, int endCol) {
        return new EmptyFloatRangeValueProvider(startCol, endCol);
    }

    /**
     * binarySearch encodes a miss as -(insertionPoint) - 1; this undoes it, e.g. -3 gives position
     * 2, and keeps hits as they are.
     */
    private static int toFinalIndex(int rawIndexRangeStart) {
        int finalIndexRangeStart;
        if (rawIndexRangeStart >= 0) {
            finalIndexRangeStart = rawIndexRangeStart;
        } else {
            finalIndexRangeStart = (rawIndexRangeStart * -1) - 1;
        }
        return finalIndexRangeStart;
    }


    private void appendRow(int rowIndex, float[] row) {
        for (int colIndex = 0; colIndex < row.length; colIndex++) {
            float value = row[colIndex];
            appendValue(rowIndex, colIndex, value);
        }
    }

    private void appendValue(int rowIndex, int colIndex, float value) {
        // Zeros are never stored: a zero append leaves both lists unchanged, and reads of that
        // cell fall back to 0.
        if (value != 0) {
            values.add(value);
            int oneDIndex = to1DIndex(rowIndex, colIndex, this.originalColCount);
            originalIndexes.add(oneDIndex);
        }
    }

    /**
     * Row-major encoding shared by every index in this class; it uses int arithmetic, so rowCount
     * * colCount must fit in an int.
     */
    private static int to1DIndex(int rowIndex, int colIndex, int originalColCount) {
        return rowIndex * originalColCount + colIndex;
    }

    /**
     * Start bounds are inclusive and end bounds exclusive.
     */
    public SparseRangesArrayFloat subArray(int startRow, int endRowExcl, int startCol, int endColExcl) {
        int colCountInResult = endColExcl - startCol;
        int rowCountInResult = endRowExcl - startRow;
        // Initial capacity of one percent of the sub-area; the lists grow as needed.
        final int maxResultSize = (int) (colCountInResult * rowCountInResult * 0.01);
        ArrayIntList resultingIndexes = new ArrayIntList(maxResultSize);
        ArrayFloatList resultingValues = new ArrayFloatList(maxResultSize);

        for (int rowIndex = startRow; rowIndex < endRowExcl; rowIndex++) {
            // Rows are visited top to bottom and each slice's stored indexes are ascending, so the
            // result stays ascending.
            FloatRangeValueProvider rangeValueProvider = readRowRange(rowIndex, startCol, endColExcl);
            FloatRangeValueProvider.RealValuesAndIndexes valuesAndIndexes = rangeValueProvider.realValues();
            resultingValues.addAll(valuesAndIndexes.values);

            int[] indexes = valuesAndIndexes.indexes.toIntArray();
            for (int originalIndex : indexes) {
                int originalRowIndex = originalIndex / originalColCount;
                int originalColIndex = originalIndex % originalColCount;

                int newRowIndex = originalRowIndex - startRow;
                int newColIndex = originalColIndex - startCol;
                // Rebases onto the sub-array, e.g. 10 columns, startRow 2, startCol 3, endColExcl
                // 7: index 25 (row 2, col 5) becomes row 0, col 2, index 2.
                int newAbsoluteIndex = to1DIndex(newRowIndex, newColIndex, colCountInResult);
                resultingIndexes.add(newAbsoluteIndex);
            }
        }

        return new SparseRangesArrayFloat(rowCountInResult, colCountInResult, resultingValues, resultingIndexes);
    }

    /**
     * Sorts indexes ascending and carries values with them: the positions array drives the value
     * reordering, then the caller's index list is sorted in place and becomes the result's index
     * list.
     */
    private static SparseRangesArrayFloat sortByIndexes(int colCount, int rowCount, ArrayIntList unsortedIndexes, ArrayFloatList values) {
        ArrayFloatList resultingValues = new ArrayFloatList(values.size());
        final ArrayIntList resultingIndexes = new ArrayIntList(unsortedIndexes);
        // The code reads the returned array as the original positions listed in sorted index
        // order, e.g. indexes [3, 4, 1] give positions [2, 0, 1].
        final int[] sortedPositions = resultingIndexes.sort();

        float[] rawValues = values.toFloatArray();
        for (int sortedPosition : sortedPositions) {
            final float aValue = rawValues[sortedPosition];
            resultingValues.add(aValue);
        }

        // Sorts the caller's list in place; the only caller passes a list built inside transpose.
        Collections.sort(unsortedIndexes);

        return new SparseRangesArrayFloat(rowCount, colCount, resultingValues, unsortedIndexes);
    }
}
