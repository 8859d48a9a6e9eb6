/*
 * Stores an int matrix sparsely as two parallel lists: nonzero values and their flat row-major
 * indexes (row × column count + column), kept in ascending index order. Matrices are filled by
 * append calls or from a dense array. They are read by binary search on the indexes and sliced per
 * row into range providers that share the lists. Transpose, sub-array and the two join methods
 * build new instances by remapping each index while keeping values aligned with the sorted
 * indexes; inflate turns the storage back into a dense array.
 */
package com.lanteno.msdata.image.impl.sparse.intimpl;

import com.lanteno.msdata.image.impl.sparse.ArrayIntListRndAccess;
import com.lanteno.msdata.image.impl.sparse.SparseRangesArray;

import java.util.Arrays;
import java.util.Collections;

import org.joda.primitives.list.impl.ArrayIntList;

public class SparseRangesArrayInt implements SparseRangesArray<Integer>{

    /**
     * Column count used to encode and decode every flat index.
     */
    private final int originalColCount;
    private final int originalRowCount;
    private final ArrayIntList values;
    /**
     * Sorted flat indexes, position-aligned with values; every binary search in this class relies
     * on that order.
     */
    private final ArrayIntListRndAccess originalIndexes;

    public SparseRangesArrayInt(int rowCount, int colCount, float realValuesPercentage) {
        originalColCount = colCount;
        originalRowCount = rowCount;
        // Capacity guess only, e.g. 100 rows × 200 columns × 0.05 gives 1000; the lists still grow
        // past it.
        int approxNumberOfRealElements = (int) (rowCount * originalColCount * realValuesPercentage);
        values = new ArrayIntList(approxNumberOfRealElements);
        originalIndexes = new ArrayIntListRndAccess(approxNumberOfRealElements);
    }

    public SparseRangesArrayInt(int originalRowCount, int originalColCount, ArrayIntList values, ArrayIntList originalIndexes) {
        this.originalRowCount = originalRowCount;
        this.originalColCount = originalColCount;
        this.values = values;
        // The indexes are rewrapped from their int array into a random-access list, while the
        // values list is stored as passed.
        this.originalIndexes = new ArrayIntListRndAccess(originalIndexes.toIntArray());
    }

    /**
     * Like the other append overload, entries must arrive in increasing row-major order, because
     * nothing re-sorts the indexes and later binary searches assume that order.
     */
    public void append(int rowIndex, int[] values){
        appendRow(rowIndex, values);
    }

    public void append(int rowIndex, int colIndex, int value) {
        appendValue(rowIndex, colIndex, value);
    }

    /**
     * Appending rows from top to bottom keeps the indexes sorted; zeros are dropped.
     */
    public void setValues(int[][] originalValues) {
        for (int rowIndex = 0; rowIndex < originalValues.length; rowIndex++) {
            int[] row = originalValues[rowIndex];
            appendRow(rowIndex, row);
        }
    }

    public int getIntensityValue(int row, int col) {
        // With no stored entries every cell reads 0.
        if (originalIndexes.isEmpty()) {
            return 0;
        }
        int absoluteIndex = to1DIndex(row, col, originalColCount);
        // Flat indexes before the first or after the last stored one are answered with 0 without
        // any search.
        if ((absoluteIndex >= originalIndexes.get(0)) && (absoluteIndex <= originalIndexes.get(originalIndexes.size()-1))) {
            int searchResult = Arrays.binarySearch(originalIndexes.getIntArray(), absoluteIndex);
            // A negative binary search result means the cell was not stored, so it reads as zero.
            if (searchResult < 0) {
                return 0;
            } else {
                return values.get(searchResult);
            }
        } else {
// return zero value
            return 0;
        }
    }

    public IntRangeValueProvider readRowRange(int row, int startCol, int endCol) {
        int absoluteStartIndex = to1DIndex(row, startCol, originalColCount);
        // endCol is exclusive, so its flat index is the first cell past the range, e.g. row 2,
        // columns 3–7 of a 10-column matrix give 23 and 27.
        int absoluteEndIndex = to1DIndex(row, endCol, originalColCount);

        int rawIndexRangeStart = Collections.binarySearch(originalIndexes, absoluteStartIndex);
        int rawIndexRangeEnd = Collections.binarySearch(originalIndexes, absoluteEndIndex);

        // -1 from both searches means insertion point 0: every stored index is at or past the
        // range end, so nothing lies in range.
        if ((rawIndexRangeEnd == -1) && (rawIndexRangeStart == -1)) {
            return emptyRangeValueProvider(startCol, endCol);
        }

        int finalIndexRangeStart = toFinalIndex(rawIndexRangeStart);
        int finalIndexRangeEnd = toFinalIndex(rawIndexRangeEnd);

        int originalIndexesSize = originalIndexes.size();
        // Both insertion points at the list end mean every stored index precedes the range start.
        if ((finalIndexRangeStart == originalIndexesSize) && (finalIndexRangeEnd == originalIndexesSize)) {
            return emptyRangeValueProvider(startCol, endCol);
        }

        // Positions [finalIndexRangeStart, finalIndexRangeEnd) now cover exactly the stored
        // entries with start ≤ index < end.
        return defaultRangeProvider(startCol, endCol, absoluteStartIndex, finalIndexRangeStart, finalIndexRangeEnd);
    }

    @Override
    public SparseRangesArray<Integer> transpose() {
        int newColCount = this.originalRowCount;
        int newRowCount = this.originalColCount;

        ArrayIntList transposedValues = new ArrayIntList(this.values.size());
        ArrayIntList transposedIndexes = new ArrayIntList(this.values.size());

        // Swaps each entry's row and column and re-encodes it with the old row count as column
        // count, e.g. in a 2×3 matrix flat 1 (row 0, column 1) becomes 1 × 2 + 0 = 2.
        for (Integer originalIndex : originalIndexes) {
            int originalRowIndex = originalIndex / this.originalColCount;
            int originalColIndex = originalIndex % this.originalColCount;

            int transposedIndex = to1DIndex(originalColIndex, originalRowIndex, newColCount);
            transposedIndexes.add(transposedIndex);
        }

        ArrayIntList wrappedTransposedIndexes = new ArrayIntList(transposedIndexes);
        // sort is used here as returning the original positions in sorted index order, so reading
        // values in that order keeps them aligned with the sorted indexes.
        int[] sortedPositions = wrappedTransposedIndexes.sort();
// this is not optimal solution.
        for (int sortedPosition : sortedPositions) {
            Integer aValue = values.get(sortedPosition);
            transposedValues.add(aValue);
        }

        // Sorting the indexes in place afterwards gives the ascending order the new instance
        // needs.
        Collections.sort(transposedIndexes);
        return new SparseRangesArrayInt(newRowCount, newColCount, transposedValues, transposedIndexes);
    }

    @Override
    public ArrayIntList getValues() {
        return values;
    }

    @Override
    public ArrayIntList getOriginalIndexes() {
        return originalIndexes;
    }

    public SparseRangesArrayInt subArray(int startRow, int endRowExcl, int startCol, int endColExcl) {
        int colCountInResult = endColExcl - startCol;
        int rowCountInResult = endRowExcl - startRow;
        // Capacity guess of 1% of the result cells; the lists grow as needed.
        int maxResultSize = (int) (colCountInResult * rowCountInResult * 0.01);

        ArrayIntList resultingIndexes = new ArrayIntList(maxResultSize);
        ArrayIntList resultingValues = new ArrayIntList(maxResultSize);
        for (int rowIndex = startRow; rowIndex < endRowExcl; rowIndex++) {
            // Each result row comes from the same row of this matrix over columns [startCol,
            // endColExcl), and rows are taken in order, so entries stay ascending.
            IntRangeValueProvider rangeValueProvider = readRowRange(rowIndex, startCol, endColExcl);
            IntRangeValueProvider.RealValuesAndIndexes valuesAndIndexes = rangeValueProvider.realValues();
            resultingValues.addAll(valuesAndIndexes.values);
            int[] indexes = valuesAndIndexes.indexes.toIntArray();
            for (int originalIndex : indexes) {
                // Re-bases each index to the sub-matrix, e.g. with 10 columns, startRow 2,
                // startCol 3 and 4 result columns, flat 25 (row 2, column 5) becomes 0 × 4 + 2 =
                // 2.
                int originalRowIndex = originalIndex/this.originalColCount;
                int originalColIndex = originalIndex % this.originalColCount;
                int newRowIndex = originalRowIndex-startRow;
                int newColIndex = originalColIndex-startCol;
                int newAbsoluteIndex = to1DIndex(newRowIndex, newColIndex, colCountInResult);
                resultingIndexes.add(newAbsoluteIndex);
            }
        }
        return new SparseRangesArrayInt(rowCountInResult, colCountInResult, resultingValues, resultingIndexes);
    }

    public int[][] inflate() {
        // Builds a dense array in which cells without a stored entry keep Java's default 0.
        int[][] result = new int[originalRowCount][originalColCount];
        int[] indexes = originalIndexes.toIntArray();
        int[] vals = values.toIntArray();
        for (int i = 0; i < indexes.length; i++) {
            int index = indexes[i];
            int value = vals[i];
            int originalRowIndex = index/originalColCount;
            int originalColIndex = index % originalColCount;
            result[originalRowIndex][originalColIndex]=value;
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

    /**
     * Equality compares column count, values and indexes; row count is not compared, and hashCode
     * uses the same three fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;

        SparseRangesArrayInt that = (SparseRangesArrayInt) o;

        if (originalColCount != that.originalColCount) return false;
        if (!values.equals(that.values)) return false;
        return originalIndexes.equals(that.originalIndexes);
    }

    @Override
    public int hashCode() {
        int result = originalColCount;
        result = 31 * result + values.hashCode();
        result = 31 * result + originalIndexes.hashCode();
        return result;
    }

    /**
     * Joins two matrices side by side and takes the left row count for the result; rows of the
     * right part are matched to left rows by row number.
     */
    public static SparseRangesArrayInt appendLeftAndRight(SparseRangesArrayInt leftPart, SparseRangesArrayInt rightPart) {
        int[] leftValues = leftPart.values.toIntArray();
        int[] leftIndexes = leftPart.originalIndexes.toIntArray();
        int[] rightValues = rightPart.values.toIntArray();
        int[] rightIndexes = rightPart.originalIndexes.toIntArray();

        int resultingArraySize = rightValues.length+ leftValues.length;

        ArrayIntList newValues = new ArrayIntList(resultingArraySize);
        ArrayIntList newIndexes = new ArrayIntList(resultingArraySize);

        int newColCount = leftPart.originalColCount + rightPart.originalColCount;
        int currentRow = 0;
        int valuesProcessed = 0;
        int leftSidePointer = 0;
        int rightSidePointer = 0;
        // Merges row by row so the output indexes stay ascending: for each currentRow, first all
        // left entries of that row are copied, then all right ones. The loop ends once every entry
        // of both sides has been copied.
        while (valuesProcessed < resultingArraySize) {
            Integer leftSideRow = null;
            while ((leftSidePointer < leftIndexes.length) && ((leftSideRow == null) || (leftSideRow.equals(currentRow)))) {
                int leftIndex = leftIndexes[leftSidePointer];
                int originalRowIndex = leftIndex / leftPart.originalColCount;
                int originalColIndex = leftIndex % leftPart.originalColCount;
                leftSideRow = originalRowIndex;
                // An entry from a later row is only peeked at: its pointer does not advance, and
                // the inner loop stops because its row differs from currentRow.
                if (leftSideRow.equals(currentRow)) {
                    int leftValue = leftValues[leftSidePointer];
                    newValues.add(leftValue);
                    int newIndex = to1DIndex(originalRowIndex, originalColIndex, newColCount);
                    newIndexes.add(newIndex);
                    leftSidePointer++;
                    valuesProcessed++;
                }
            }
            Integer rightSideRow = null;
            while ((rightSidePointer < rightIndexes.length) && ((rightSideRow == null) || (rightSideRow.equals(currentRow)))) {
                int rightIndex = rightIndexes[rightSidePointer];
                int originalRowIndex = rightIndex / rightPart.originalColCount;
                int originalColIndex = rightIndex % rightPart.originalColCount;
                rightSideRow = originalRowIndex;
                if (rightSideRow.equals(currentRow)) {
                    int rightValue = rightValues[rightSidePointer];
                    newValues.add(rightValue);
                    // Right-hand columns are shifted by the left column count, e.g. with 2 left
                    // and 3 right columns, right flat 4 (row 1, column 1) becomes 1 × 5 + 3 = 8.
                    int newIndex = to1DIndex(originalRowIndex, originalColIndex + leftPart.originalColCount, newColCount);
                    newIndexes.add(newIndex);
                    rightSidePointer++;
                    valuesProcessed++;
                }
            }
            currentRow++;
        }
        return new SparseRangesArrayInt(leftPart.originalRowCount, newColCount, newValues, newIndexes);
    }

    /**
     * Stacks bottom under top and uses top's column count; because every remapped bottom index
     * comes after all top indexes, plain concatenation keeps the order sorted.
     */
    public static SparseRangesArrayInt appendTopAndBottom(SparseRangesArrayInt top, SparseRangesArrayInt bottom){
        int[] topValues = top.values.toIntArray();
        int[] topIndexes = top.originalIndexes.toIntArray();
        int[] bottomValues = bottom.values.toIntArray();
        int[] bottomIndexes = bottom.originalIndexes.toIntArray();

        int resultingArraySize = topValues.length + bottomValues.length;

        ArrayIntList newValues = new ArrayIntList(resultingArraySize);
        ArrayIntList newIndexes = new ArrayIntList(resultingArraySize);

        newValues.addAll(topValues);
        newValues.addAll(bottomValues);
        newIndexes.addAll(topIndexes);

// indexes of the bottom part shall be added to the new row count multiplied by column count of the top part
        for (int bottomIndex : bottomIndexes) {
            int originalRowIndex = bottomIndex /bottom.originalColCount;
            int originalColIndex = bottomIndex % bottom.originalColCount;
            // Bottom rows are offset by top's row count, e.g. with a 3×4 top and a 4-column
            // bottom, bottom flat 6 (row 1, column 2) becomes 4 × 4 + 2 = 18.
            int newIndex = to1DIndex(originalRowIndex + top.originalRowCount, originalColIndex, top.originalColCount);
            newIndexes.add(newIndex);
        }
        
        return new SparseRangesArrayInt(top.originalRowCount+bottom.originalRowCount,
                top.originalColCount, newValues, newIndexes);
    }

    private IntRangeValueProvider defaultRangeProvider(int startCol, int endCol, int absoluteStartIndex, int finalIndexRangeStart, int finalIndexRangeEnd) {
        return new DefaultIntRangeValueProvider(finalIndexRangeStart,
                finalIndexRangeEnd, endCol, startCol, absoluteStartIndex, originalColCount, values,
                originalIndexes);
    }

    private IntRangeValueProvider emptyRangeValueProvider(int startCol, int endCol) {
        return new EmptyIntRangeValueProvider(startCol, endCol);
    }

    /**
     * Converts a binary search result to a list position: a hit is used as is, and a miss −(p + 1)
     * gives its insertion point p, e.g. −3 becomes 2.
     */
    private static int toFinalIndex(int rawIndexRangeStart) {
        int finalIndexRangeStart;
        if (rawIndexRangeStart >= 0) {
            finalIndexRangeStart = rawIndexRangeStart;
        } else {
            finalIndexRangeStart = ((rawIndexRangeStart*-1)-1);
        }
        return finalIndexRangeStart;
    }

    private void appendRow(int rowIndex, int[] row){
        for (int colIndex = 0; colIndex < row.length; colIndex++) {
            int value = row[colIndex];
            appendValue(rowIndex, colIndex, value);
        }
    }

    private void appendValue(int rowIndex, int colIndex, int value) {
        // Zeros are never stored, which is what keeps the storage sparse; every absent index reads
        // as 0.
        if (value != 0) {
            values.add(value);
            int oneDIndex = to1DIndex(rowIndex, colIndex, originalColCount);
            originalIndexes.add(oneDIndex);
        }
    }

    /**
     * Row-major encoding, e.g. row 2, column 3 with 10 columns gives 23; the product uses int
     * arithmetic, so row × column count must stay within int range.
     */
    private static int to1DIndex(int rowIndex, int colIndex, int originalColCount) {
        return (rowIndex * originalColCount) + colIndex;
    }

    private static SparseRangesArrayInt sortByIndexes(int colCount, int rowCount, ArrayIntList unsortedIndexes, ArrayIntList values){
        ArrayIntList resultingValues = new ArrayIntList(values.size());
        ArrayIntList resultingIndexes = new ArrayIntList(unsortedIndexes);
        int[] sortedPositions = resultingIndexes.sort();
        int[] rawValues = values.toIntArray();
        for (int sortedPosition : sortedPositions) {
            int aValue = rawValues[sortedPosition];
            resultingValues.add(aValue);
        }
        Collections.sort(unsortedIndexes);
        return new SparseRangesArrayInt(rowCount, colCount, resultingValues, unsortedIndexes);
    }

}
