/*
 * Stores a 2D short grid sparsely as two parallel lists: non-zero values and their row-major
 * absolute indexes (row * colCount + col), kept in ascending index order. Builders append rows or
 * single cells and skip zeros. Reads find cells and row segments by binary search over the index
 * list, and readRowRange hands back a provider that views the shared lists. Transpose, subArray
 * and the left/right and top/bottom appends rewrite the indexes for new dimensions and build new
 * instances, and inflate rebuilds the dense grid.
 */
package com.lanteno.msdata.image.impl.sparse.shortimpl;

import com.lanteno.msdata.image.impl.sparse.ArrayIntListRndAccess;
import com.lanteno.msdata.image.impl.sparse.SparseRangesArray;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.joda.primitives.list.impl.ArrayIntList;
import org.joda.primitives.list.impl.ArrayShortList;

public class SparseRangesArrayShort implements SparseRangesArray<Short> {

    /**
     * Row width used in every index conversion; it is also part of equality.
     */
    private final int originalColCount;
    private final int originalRowCount;
    private final ArrayShortList values;
    private final ArrayIntListRndAccess originalIndexes;

    public SparseRangesArrayShort(int rowCount, int colCount, float realValuesPercentage) {
        originalColCount = colCount;
        originalRowCount = rowCount;

        // Capacity estimate only, e.g. 100 rows × 200 columns at 0.05 gives room for 1000 entries;
        // the lists grow past it if needed.
        int approxNumberOfRealElements = (int) (rowCount * originalColCount * realValuesPercentage);
        values = new ArrayShortList(approxNumberOfRealElements);
        originalIndexes = new ArrayIntListRndAccess(approxNumberOfRealElements);
    }


    public SparseRangesArrayShort(
            int originalRowCount, int originalColCount,
            ArrayShortList values, ArrayIntList originalIndexes
    ) {
        this.originalColCount = originalColCount;
        this.originalRowCount = originalRowCount;
        this.values = values;
        // The index list is rebuilt as the random-access type the binary searches use, while the
        // values list is kept as passed in.
        this.originalIndexes = new ArrayIntListRndAccess(originalIndexes.toIntArray());
    }

    /**
     * Rows and cells must be appended in ascending row-major order, since getIntensityValue and
     * readRowRange binary-search the index list and need it sorted.
     */
    public void append(int rowIndex, short[] values) {
        appendRow(rowIndex, values);
    }

    public void append(int rowIndex, int colIndex, short value) {
        appendValue(rowIndex, colIndex, value);
    }

    public void setValues(short[][] originalValues) {
        for (int rowIndex = 0; rowIndex < originalValues.length; rowIndex++) {
            short[] row = originalValues[rowIndex];
            appendRow(rowIndex, row);
        }
    }

    public short getIntensityValue(int row, int col) {
        // An empty grid returns 0 early, which also avoids get(0) on an empty list.
        if (originalIndexes.size() == 0) {
            return 0;
        }
        int absoluteIndex = to1DIndex(row, col, originalColCount);
        // Cells before the first or after the last stored index cannot be stored, so the search is
        // skipped for them.
        if (absoluteIndex >= originalIndexes.get(0) && absoluteIndex <= originalIndexes.get(originalIndexes.size() - 1)) {
            int searchResult = Arrays.binarySearch(originalIndexes.getIntArray(), absoluteIndex);
            // A negative result means the cell is absent, i.e. an implicit zero.
            if (searchResult < 0) {
                return 0;
            } else {
                return values.get(searchResult);
            }
        } else {
            return 0;
        }
    }

    public ShortRangeValueProvider readRowRange(int row, int startCol, int endCol) {
        int absoluteStartIndex = to1DIndex(row, startCol, originalColCount);
        // endCol is exclusive, so this is the first index past the segment; with endCol equal to
        // colCount it is the first cell of the next row.
        int absoluteEndIndex = to1DIndex(row, endCol, originalColCount);

        int rawIndexRangeStart = Collections.binarySearch(originalIndexes, absoluteStartIndex);
        int rawIndexRangeEnd = Collections.binarySearch(originalIndexes, absoluteEndIndex);
        // Both searches returning -1 means both insertion points are 0, so every stored index lies
        // after the segment.
        if (rawIndexRangeEnd == -1 && rawIndexRangeStart == -1) {
            return emptyRangeValueProvider(startCol, endCol);
        }

        // Example: indexes [5, 12, 20], colCount 10, row 1, columns 0 to 10: start 10 gives -2, so
        // the slice starts at 1; end 20 is found at 2; the slice [1, 2) holds index 12.
        int finalIndexRangeStart = toFinalIndex(rawIndexRangeStart);
        int finalIndexRangeEnd = toFinalIndex(rawIndexRangeEnd);

        int originalIndexesSize = originalIndexes.size();
        // Both insertion points at the end means every stored index lies before the segment.
        if (finalIndexRangeStart == originalIndexesSize && finalIndexRangeEnd == originalIndexesSize) {
            return emptyRangeValueProvider(startCol, endCol);
        }
        return defaultRangeProvider(startCol, endCol, absoluteStartIndex, finalIndexRangeStart, finalIndexRangeEnd);
    }

    @Override
    public SparseRangesArray<Short> transpose() {
        int newColCount = originalRowCount;
        int newRowCount = originalColCount;

        ArrayIntList transposedIndexes = new ArrayIntList(values.size());
        for (Integer originalIndex : originalIndexes) {
            // Splits the index back into row and column using the old width.
            int originalRowIndex = originalIndex / originalColCount;
            int originalColIndex = originalIndex % originalColCount;

            // Cell (r, c) moves to (c, r) in a grid whose width is the old row count; this breaks
            // ascending order, hence the sort below.
            int transposedIndex = to1DIndex(originalColIndex, originalRowIndex, newColCount);
            transposedIndexes.add(transposedIndex);
        }

        return sortByIndexes(newColCount, newRowCount, transposedIndexes, values);
    }

    @Override
    public List<Short> getValues() {
        return new ArrayShortList(values);
    }

    @Override
    public ArrayIntList getOriginalIndexes() {
        return new ArrayIntList(originalIndexes);
    }

    public SparseRangesArrayShort subArray(int startRow, int endRowExcl, int startCol, int endColExcl) {
        int colCountInResult = endColExcl - startCol;
        int rowCountInResult = endRowExcl - startRow;
        // Capacity hint of 1% of the result area; the lists grow as needed.
        int maxResultSize = (int) (colCountInResult * rowCountInResult * 0.01);

        ArrayIntList resultingIndexes = new ArrayIntList(maxResultSize);
        ArrayShortList resultingValues = new ArrayShortList(maxResultSize);

        for (int rowIndex = startRow; rowIndex < endRowExcl; rowIndex++) {
            // Rows are processed top to bottom and each slice is ascending, so the collected
            // indexes stay sorted.
            ShortRangeValueProvider rangeValueProvider = readRowRange(rowIndex, startCol, endColExcl);
            ShortRangeValueProvider.RealValuesAndIndexes valuesAndIndexes = rangeValueProvider.realValues();
            resultingValues.addAll(valuesAndIndexes.values);
            int[] indexes = valuesAndIndexes.indexes.toIntArray();
            for (int originalIndex : indexes) {
                int originalRowIndex = originalIndex / originalColCount;
                int originalColIndex = originalIndex % originalColCount;
                // Example: colCount 10, startRow 2, startCol 3, endColExcl 7 gives width 4; index
                // 25 (row 2, col 5) becomes row 0, col 2, i.e. 2.
                int newRowIndex = originalRowIndex - startRow;
                int newColIndex = originalColIndex - startCol;
                int newAbsoluteIndex = to1DIndex(newRowIndex, newColIndex, colCountInResult);
                resultingIndexes.add(newAbsoluteIndex);
            }
        }
        return new SparseRangesArrayShort(rowCountInResult, colCountInResult, resultingValues, resultingIndexes);
    }

    /**
     * Both parts are read as sharing a row count: the result takes the left part's row count and
     * the sum of both widths. Entries are merged row by row with a row's left entries first, so
     * the merged indexes come out ascending.
     */
    public static SparseRangesArrayShort appendLeftAndRight(SparseRangesArrayShort leftPart, SparseRangesArrayShort rightPart) {
        short[] leftValues = leftPart.values.toShortArray();
        int[] leftIndexes = leftPart.originalIndexes.toIntArray();
        short[] rightValues = rightPart.values.toShortArray();
        int[] rightIndexes = rightPart.originalIndexes.toIntArray();

        int resultingArraySize = rightValues.length + leftValues.length;
        ArrayShortList newValues = new ArrayShortList(resultingArraySize);
        ArrayIntList newIndexes = new ArrayIntList(resultingArraySize);
        int newColCount = leftPart.originalColCount + rightPart.originalColCount;

        int currentRow = 0;
        int valuesProcessed = 0;
        int leftSidePointer = 0;
        int rightSidePointer = 0;

        // Each pass handles one row. Rows with no entries on either side just advance currentRow,
        // and the loop ends once every entry from both sides has been copied.
        while (valuesProcessed < resultingArraySize) {
            Integer leftSideRow = null;
            Integer rightSideRow = null;
            // leftSideRow is null at the start of each row, so the first entry is always examined.
            // The loop stops at the first entry of a later row and leaves the pointer on it for
            // that row's pass.
            while (leftSidePointer < leftIndexes.length && (leftSideRow == null || leftSideRow == currentRow)) {
                int leftIndex = leftIndexes[leftSidePointer];
                int originalRowIndex = leftIndex / leftPart.originalColCount;
                int originalColIndex = leftIndex % leftPart.originalColCount;

                leftSideRow = originalRowIndex;
                if (leftSideRow == currentRow) {
                    short leftValue = leftValues[leftSidePointer];
                    newValues.add(leftValue);
                    int newIndex = to1DIndex(originalRowIndex, originalColIndex, newColCount);
                    newIndexes.add(newIndex);

                    leftSidePointer++;
                    valuesProcessed++;
                }
            }

            while (rightSidePointer < rightIndexes.length && (rightSideRow == null || rightSideRow == currentRow)) {
                int rightIndex = rightIndexes[rightSidePointer];
                int originalRowIndex = rightIndex / rightPart.originalColCount;
                int originalColIndex = rightIndex % rightPart.originalColCount;

                rightSideRow = originalRowIndex;
                if (rightSideRow == currentRow) {
                    short rightValue = rightValues[rightSidePointer];
                    newValues.add(rightValue);
                    // Right columns shift by the left width, e.g. left width 3, right width 2:
                    // right index 4 (row 2, col 0) becomes row 2, col 3 in width 5, i.e. 13.
                    int newIndex = to1DIndex(originalRowIndex, originalColIndex + leftPart.originalColCount, newColCount);
                    newIndexes.add(newIndex);

                    rightSidePointer++;
                    valuesProcessed++;
                }
            }
            currentRow++;
        }
        return new SparseRangesArrayShort(leftPart.originalRowCount, newColCount, newValues, newIndexes);

    }

    /**
     * The result uses the top part's width for both halves, so the parts are read as having equal
     * widths. Top entries keep their indexes and bottom entries follow with rows shifted down, so
     * order stays ascending.
     */
    public static SparseRangesArrayShort appendTopAndBottom(SparseRangesArrayShort top, SparseRangesArrayShort bottom) {
        short[] topValues = top.values.toShortArray();
        int[] topIndexes = top.originalIndexes.toIntArray();
        short[] bottomValues = bottom.values.toShortArray();
        int[] bottomIndexes = bottom.originalIndexes.toIntArray();

        int resultingArraySize = topValues.length + bottomValues.length;
        ArrayShortList newValues = new ArrayShortList(resultingArraySize);
        ArrayIntList newIndexes = new ArrayIntList(resultingArraySize);

        newValues.addAll(topValues);
        newValues.addAll(bottomValues);
        newIndexes.addAll(topIndexes);

        for (int bottomIndex : bottomIndexes) {
            int originalRowIndex = bottomIndex / bottom.originalColCount;
            int originalColIndex = bottomIndex % bottom.originalColCount;
            // Example: a top part of 3 rows and width 4; bottom index 6 (row 1, col 2) becomes row
            // 4, col 2, i.e. 18.
            int newIndex = to1DIndex(originalRowIndex + top.originalRowCount, originalColIndex, top.originalColCount);
            newIndexes.add(newIndex);
        }

        return new SparseRangesArrayShort(top.originalRowCount + bottom.originalRowCount, top.originalColCount, newValues, newIndexes);
    }

    public short[][] inflate() {
        // Cells with no stored entry keep Java's default 0.
        short[][] result = new short[originalRowCount][originalColCount];

        int[] indexes = originalIndexes.toIntArray();
        short[] vals = values.toShortArray();
        for (int i = 0; i < indexes.length; i++) {
            int index = indexes[i];
            short value = vals[i];
            int originalRowIndex = index / originalColCount;
            int originalColIndex = index % originalColCount;
            result[originalRowIndex][originalColIndex] = value;
        }

        return result;
    }

    /**
     * Equality compares width, values and indexes, and hashCode mixes the same three fields, so
     * equal objects hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SparseRangesArrayShort that = (SparseRangesArrayShort) o;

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

    @Override
    public int getOriginalColCount() {
        return originalColCount;
    }

    @Override
    public int getOriginalRowCount() {
        return originalRowCount;
    }

    private ShortRangeValueProvider defaultRangeProvider(
            int startCol, int endCol,
            int absoluteStartIndex,
            int finalIndexRangeStart, int finalIndexRangeEnd) {
        // The provider holds this array's own values and index lists, not copies of them.
        return new DefaultShortRangeValueProvider(
                finalIndexRangeStart, finalIndexRangeEnd, endCol, startCol, absoluteStartIndex,
                originalColCount, values, originalIndexes
        );
    }

    private ShortRangeValueProvider emptyRangeValueProvider(int startCol, int endCol) {
        return new EmptyShortRangeValueProvider(startCol, endCol);
    }

    /**
     * Maps a binarySearch result to a list position. Found positions pass through, and a miss,
     * returned as -(insertion)-1, becomes the insertion point, e.g. -3 gives 2.
     */
    private static int toFinalIndex(int rawIndexRangeStart) {
        int finalIndexRangeStart;
        if (rawIndexRangeStart >= 0) {
            finalIndexRangeStart = rawIndexRangeStart;
        } else {
            finalIndexRangeStart = rawIndexRangeStart * -1 - 1;
        }
        return finalIndexRangeStart;
    }

    private void appendRow(int rowIndex, short[] row) {
        for (int colIndex = 0; colIndex < row.length; colIndex++) {
            short value = row[colIndex];
            appendValue(rowIndex, colIndex, value);
        }
    }

    private void appendValue(int rowIndex, int colIndex, short value) {
        // Zeros are never stored; absence from the index list stands for 0.
        if (value != 0) {
            values.add(value);
            int oneDIndex = to1DIndex(rowIndex, colIndex, originalColCount);
            originalIndexes.add(oneDIndex);
        }
    }

    private static int to1DIndex(int rowIndex, int colIndex, int originalColCount) {
        return rowIndex * originalColCount + colIndex;
    }

    private static SparseRangesArrayShort sortByIndexes(
            int colCount, int rowCount, ArrayIntList unsortedIndexes, ArrayShortList values
    ) {
        ArrayShortList resultingValues = new ArrayShortList(values.size());
        ArrayIntList resultingIndexes = new ArrayIntList(unsortedIndexes);
        // Each returned position is used as an index into the original values, pulling the values
        // into the order of the sorted indexes.
        int[] sortedPositions = resultingIndexes.sort();
        short[] rawValues = values.toShortArray();
        for (int sortedPosition : sortedPositions) {
            short aValue = rawValues[sortedPosition];
            resultingValues.add(aValue);
        }

        // The input list is sorted in place and becomes the new index list; resultingIndexes only
        // serves to obtain the positions.
        Collections.sort(unsortedIndexes);
        return new SparseRangesArrayShort(rowCount, colCount, resultingValues, unsortedIndexes);
    }

}
