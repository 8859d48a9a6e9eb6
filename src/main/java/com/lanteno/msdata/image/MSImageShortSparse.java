/*
 * Holds a short-intensity MS image, with rows as rt indexes and columns as mz indexes, in sparse
 * range arrays instead of a dense matrix. A row-major SparseRangesArrayShort holds the data, and
 * its transpose serves per-mz reads. updateTransposedMatrix rebuilds that transpose and has to
 * follow every replacement of the row array. The grid-only and chunk-local constructors leave the
 * transpose null. Chromatogram methods walk rows of the row array, while spectrum methods walk
 * rows of the column array. Chunks are stored as Snappy-compressed value and index arrays behind
 * negated rt and mz counts.
 */
package com.lanteno.msdata.image;

import com.lanteno.common.io.FileChannelHelper;
import com.lanteno.msdata.image.impl.sparse.SparseRangesArray;
import com.lanteno.msdata.image.impl.sparse.shortimpl.ShortRangeValueProvider;
import com.lanteno.msdata.image.impl.sparse.shortimpl.SparseRangesArrayShort;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.NotImplementedException;
import org.joda.primitives.list.impl.ArrayIntList;
import org.joda.primitives.list.impl.ArrayShortList;
import org.xerial.snappy.Snappy;

public class MSImageShortSparse
        extends MSImageShort
        implements SparseDataContainer<Short> {
    /**
     * Passed as the third argument whenever an empty SparseRangesArrayShort is sized from rowCount
     * and colCount.
     */
    public static final float REAL_VALUES_PERCENTAGE = 0.01f;

    /**
     * Rows are rt positions and columns are mz positions; both come from the grid through
     * updateDimensions, except in the chunk-local constructor.
     */
    private int rowCount;
    private int colCount;

    /**
     * Primary data: point reads, column appends, chromatograms, the values written to disk and the
     * source for both the transpose and the dense copy.
     */
    private SparseRangesArrayShort sparseRangesArrayShort;
    /**
     * Transpose of the row array: its row index is an mz position and its column index an rt
     * position; spectrum methods, getImage and the big-rt error path read it and need it non-null.
     */
    private SparseRangesArrayShort sparseColRangesArray;
    /**
     * Dense copy built on demand; updateTransposedMatrix sets it back to null.
     */
    private short[][] inflatedArray;

    /**
     * Starts with an empty row array sized to the whole grid; the column array stays null until a
     * read or updateTransposedMatrix.
     */
    public MSImageShortSparse(MSGrid grid) {
        super(grid);
        updateDimensions(grid);
        this.sparseRangesArrayShort = new SparseRangesArrayShort(rowCount, colCount, REAL_VALUES_PERCENTAGE);
    }

    /**
     * Sizes come from the rect rather than the grid, so rowCount and colCount can be smaller than
     * the grid's counts; the column array stays null here.
     */
    public MSImageShortSparse(MSGrid grid, MSIndexRect chunkLocalIndexRect) {
        super(grid);

        // Attention!  just a chunk LOCAL index rect units
        this.rowCount = chunkLocalIndexRect.getRtCount();
        this.colCount = chunkLocalIndexRect.getMzCount();
        this.sparseRangesArrayShort = new SparseRangesArrayShort(rowCount, colCount, REAL_VALUES_PERCENTAGE);
    }

    /**
     * updateRawIntensities fills the row array and also builds the transpose.
     */
    public MSImageShortSparse(MSGrid grid, short[][] intensities) {
        this(grid);
        updateRawIntensities(intensities);
    }

    /**
     * maxIntensity is stored as passed; it is not derived from the intensities.
     */
    public MSImageShortSparse(MSGrid grid, short[][] intensities, short maxIntensity) {
        this(grid, intensities);

        this.maxIntensity = maxIntensity;
    }

    /**
     * Builds the row array from the value/index pair, the same pair writeChunk stores, then
     * derives the column array from it.
     */
    public MSImageShortSparse(MSGrid grid, short[] nonZeroIntensities, int[] indexes) {
        super(grid);

        updateDimensions(grid);
        this.sparseRangesArrayShort = new SparseRangesArrayShort(rowCount, colCount, new ArrayShortList(nonZeroIntensities), new ArrayIntList(indexes));
        updateTransposedMatrix();
    }

    /**
     * Keeps a reference to the caller's array, so later changes made through either reference are
     * shared.
     */
    public MSImageShortSparse(MSGrid grid, SparseRangesArrayShort rowRangesArray) {
        super(grid);

        updateDimensions(grid);
        this.sparseRangesArrayShort = rowRangesArray;
        updateTransposedMatrix();
    }

    /**
     * Takes both arrays as given; the caller has to pass a column array that is the transpose of
     * the row array, as getImage does.
     */
    public MSImageShortSparse(MSGrid grid, SparseRangesArrayShort rowRangesArray, SparseRangesArrayShort colRangesArray) {
        super(grid);

        updateDimensions(grid);
        this.sparseRangesArrayShort = rowRangesArray;
        this.sparseColRangesArray = colRangesArray;
    }

    /**
     * Reads the point straight from the row array; no dense copy is built.
     */
    @Override
    public short getIntensityValue(int rtCnt, int mzCnt) {
        return sparseRangesArrayShort.getIntensityValue(rtCnt, mzCnt);
    }

    @Override
    public int getIntensityColumnSize() {
        return colCount;
    }

    @Override
    public int getIntensityRowSize() {
        return rowCount;
    }

    /**
     * Single-cell writes are refused outright; data changes go through setIntensityColumn or
     * updateRawIntensities.
     */
    @Override
    public void setIntensityValue(int rtInd, int mzInd, short newIntensity) {
        throw new NotImplementedException("Cannot set the intensity value directly due to inefficiency.");
    }

    /**
     * The array must have colCount entries, one per mz position, or IllegalArgumentException is
     * thrown; it is appended at columnInd, and neither the transpose nor the dense cache is
     * refreshed, so updateTransposedMatrix has to run before column-based reads.
     */
    @Override
    public void setIntensityColumn(int columnInd, short[] newIntensities) {
        if (colCount != newIntensities.length) {
            throw new IllegalArgumentException("The provided intensity column has wrong size. Expected " + colCount + ", but got " + newIntensities.length);
        }

        sparseRangesArrayShort.append(columnInd, newIntensities);
    }

    /**
     * Replaces all row data from the dense matrix, then rebuilds the transpose so both views
     * match.
     */
    @Override
    protected void updateRawIntensities(short[][] intensities) {
        sparseRangesArrayShort.setValues(intensities);
        updateTransposedMatrix();
    }

    /**
     * Clearing the dense cache here forces the next raw access to re-inflate from the new row
     * data.
     */
    public void updateTransposedMatrix() {
        sparseColRangesArray = (SparseRangesArrayShort) sparseRangesArrayShort.transpose();
        inflatedArray = null;
    }

    /**
     * A column here is a first-dimension entry of the inflated array: one rt position with
     * colCount mz values, matching the length rule of setIntensityColumn.
     */
    @Override
    public short[] getIntensityColumn(int columnInd) {
        System.err.println("WARN: raw intensity column of the sparse image are accessed directly");
        return inflatedArray()[columnInd];
    }

    private short[][] inflatedArray() {
        // The dense copy is cached and rebuilt when the sparse data is reloaded or its shape no
        // longer matches the sparse data.
        if (inflatedArray == null || inflatedArray.length != sparseRangesArrayShort.getOriginalRowCount() || inflatedArray[0].length != sparseRangesArrayShort.getOriginalColCount()) {
            inflatedArray = sparseRangesArrayShort.inflate();
        }
        return inflatedArray;
    }

    /**
     * Returns the cached dense array itself, so repeated calls hand out the same object until the
     * cache is cleared or rebuilt.
     */
    @Override
    public short[][] getIntensities() {
        System.err.println("WARN: raw intensities of the sparse image are accessed directly");
        return inflatedArray();
    }

    /**
     * The whole chunk replaces the row array; readAllFromChunk rejects files whose counts differ
     * from the current grid.
     */
    @Override
    public void readAllIntensities(File inFile) throws IOException {
        this.sparseRangesArrayShort = readAllFromChunk(inFile);
        updateTransposedMatrix();
    }

    /**
     * TODO : currently mimics conventional implementation with full chunk read
     *
     * @param inFile
     * @param indexRect
     * @throws IOException
     */
    @Override
    public void readIntensities(File inFile, MSIndexRect indexRect) throws IOException {
        // The rect is first passed through grid.campMSIndexRect, and everything below uses the
        // returned rect.
        indexRect = grid.campMSIndexRect(indexRect);

        // The whole chunk is read even for a small rect, and its counts must match the grid before
        // narrowing.
        SparseRangesArrayShort chunkContents = readAllFromChunk(inFile);

        // TODO: proper parsing for the given indexRect
        if (indexRect.startMz == 0 && indexRect.startRt == 0 &&
                indexRect.endMz == grid.getMzCount() &&
                indexRect.endRt == grid.getRtCount()) {
            this.sparseRangesArrayShort = chunkContents;
        } else {
            this.sparseRangesArrayShort = chunkContents.subArray(indexRect.startRt, indexRect.endRt, indexRect.startMz, indexRect.endMz);
        }

        // The grid is narrowed only after slicing, because subArray takes the old full-grid
        // coordinates; the dimensions and the transpose then follow the new grid.
        grid = grid.getMSGrid(indexRect);
        updateDimensions(grid);

        updateTransposedMatrix();
    }

    /**
     * @param input rect to descent to
     * @return descent image
     */
    @Override
    public MSImage getImage(MSIndexRect input) {
        // The row array is sliced as [rt][mz] and the column array as [mz][rt], so the new image
        // gets both views without transposing again.
        MSIndexRect indexRect = grid.campMSIndexRect(input);

        SparseRangesArrayShort newRowArray = sparseRangesArrayShort.subArray(indexRect.startRt, indexRect.endRt, indexRect.startMz, indexRect.endMz);
        SparseRangesArrayShort newColArray = sparseColRangesArray.subArray(indexRect.startMz, indexRect.endMz, indexRect.startRt, indexRect.endRt);
        MSGrid newGrid = grid.getMSGrid(indexRect);
        return new MSImageShortSparse(newGrid, newRowArray, newColArray);
    }

    /**
     * Currently stores the matrix by rows.
     *
     * @param outFile
     * @throws IOException
     */
    @Override
    public void writeChunk(File outFile) throws IOException {
        // The layout is: int negative rt count, int negative mz count, int compressed-values byte
        // length, int compressed-indexes byte length, then the two byte blocks. For example, a 120
        // × 4000 grid starts with -120 and -4000, which readAllFromChunk expects.
        FileChannel outChannel = new FileOutputStream(outFile).getChannel();

        // The cast requires getValues to return an ArrayShortList.
        ArrayShortList intensities = (ArrayShortList) sparseRangesArrayShort.getValues();
        ArrayIntList indexes = sparseRangesArrayShort.getOriginalIndexes();

        // TODO : fix marking different sparse file type instead of the legacy image by negative grid sizes.
        FileChannelHelper.writeInt(outChannel, -1 * grid.getRtCount());
        FileChannelHelper.writeInt(outChannel, -1 * grid.getMzCount());

        byte[] compressedIntensities = Snappy.compress(intensities.toShortArray());
        byte[] compressedIndexes = Snappy.compress(indexes.toIntArray());

        // Both lengths are written ahead of the data so the reader knows how many bytes each block
        // takes.
        FileChannelHelper.writeInt(outChannel, compressedIntensities.length);
        FileChannelHelper.writeInt(outChannel, compressedIndexes.length);

        FileChannelHelper.writeByteArray(outChannel, compressedIntensities);
        FileChannelHelper.writeByteArray(outChannel, compressedIndexes);

        closeOutChannel(outChannel);
    }

    /**
     * For each mz in the rect, sums that mz's row in the column array over the rt range, giving
     * one TIC point per mz; this needs the column array.
     */
    @Override
    public MSSpectrum getTicSpectrum(MSIndexRect indexRect) {
        indexRect = grid.campMSIndexRect(indexRect);

        int mzCount = indexRect.getMzCount();
        float[] ticIntensities = new float[mzCount];

        int startMz = indexRect.startMz;
        int endMz = indexRect.endMz;

        int startRt = indexRect.startRt;
        int endRt = indexRect.endRt;
        for (int i = startMz; i < endMz; i++) {
            int destPosition = i - startMz;
            ShortRangeValueProvider colShortRangeValueProvider = sparseColRangesArray.readRowRange(i, startRt, endRt);

            float sumValues = colShortRangeValueProvider.sumValues();
            ticIntensities[destPosition] = sumValues;
        }

        int[] mzs = grid.getMzs(startMz, endMz);

        return new MSSpectrum(mzs, ticIntensities, dataType);
    }

    /**
     * For each rt row, takes the highest value over the mz range. A negative max index gives mz 0.
     * Each slot starts at 0 and is visited once, so a row whose max is 0 or below keeps intensity
     * 0 and mz 0.
     */
    @Override
    public MSSpectrum getBpiChromatogram(MSIndexRect indexRect) {
        indexRect = grid.campMSIndexRect(indexRect);

        int rtCount = indexRect.getRtCount();
        float[] bpiIntensities = new float[rtCount];
        int[] bpiMzs = new int[rtCount];

        int startRt = indexRect.startRt;
        int endRt = indexRect.endRt;

        int[] mzs = grid.getMzs();

        for (int j = startRt; j < endRt; j++) {
            ShortRangeValueProvider shortRangeValueProvider = sparseRangesArrayShort.readRowRange(j, indexRect.startMz, indexRect.endMz);
            ShortRangeValueProvider.ValueAndIndex maxAndIndex = shortRangeValueProvider.findMaxAndIndex();
            short max = maxAndIndex.value;
            int maxIndex = maxAndIndex.index;
            // maxIndex is looked up in the full grid mz array, not in the rect's slice.
            int mz = maxIndex >= 0 ? mzs[maxIndex] : 0;

            if (bpiIntensities[j - startRt] < max) {
                bpiIntensities[j - startRt] = max;
                bpiMzs[j - startRt] = mz;
            }
        }

        return new MSSpectrum(SpectrumType.BPI_CHROMATOGRAM, grid.getRts(startRt, endRt), bpiMzs, bpiIntensities, dataType);
    }

    /**
     * For each mz, finds the highest value across the rt range of its column-array row with 0 as
     * the floor. A negative index gives rt 0, and other indexes are looked up in the full grid rt
     * array.
     */
    @Override
    public MSSpectrum getBpiSpectrum(MSIndexRect indexRect) {
        indexRect = grid.campMSIndexRect(indexRect);

        int mzCount = indexRect.getMzCount();
        float[] bpiIntensities = new float[mzCount];
        int[] bpiRts = new int[mzCount];

        int[] rts = grid.getRts();

        int startMz = indexRect.startMz;
        int endMz = indexRect.endMz;

        int startRt = indexRect.startRt;
        int endRt = indexRect.endRt;
        for (int i = startMz; i < endMz; i++) {
            int destPosition = i - startMz;
            ShortRangeValueProvider colShortRangeValueProvider = sparseColRangesArray.readRowRange(i, startRt, endRt);

            ShortRangeValueProvider.ValueAndIndex maxAndIndex = colShortRangeValueProvider.findMaxAndIndex((short)0); // 0 - min possible value
            bpiIntensities[destPosition] = maxAndIndex.value;
            bpiRts[destPosition] = maxAndIndex.index >= 0 ? rts[maxAndIndex.index] : 0;
        }

        return new MSSpectrum(SpectrumType.BPI_SPECTRUM, bpiRts, grid.getMzs(startMz, endMz), bpiIntensities, dataType);
    }

    /**
     * Sums each rt row over the mz range; each slot is visited once, so += here acts as plain
     * assignment. The spectrum is built only from rts and intensities, without a type or data
     * type.
     */
    @Override
    public MSSpectrum getTicChromatogram(MSIndexRect indexRect) {
        indexRect = grid.campMSIndexRect(indexRect);

        int rtCount = indexRect.getRtCount();
        float[] ticIntensities = new float[rtCount];

        int startRt = indexRect.startRt;
        int endRt = indexRect.endRt;

        for (int j = startRt; j < endRt; j++) {
            ShortRangeValueProvider shortRangeValueProvider = sparseRangesArrayShort.readRowRange(j, indexRect.startMz, indexRect.endMz);
            float sum = shortRangeValueProvider.sumValues();
            ticIntensities[j - startRt] += sum;
        }

        return new MSSpectrum(grid.getRts(indexRect.startRt, indexRect.endRt), ticIntensities);
    }

    /**
     * Reads the dense legacy format through the MSImageShort reader, then rebuilds the column
     * array from whatever row data that leaves.
     */
    public void readIntensitiesFromLegacyData(File inFile) throws Exception {
        super.readAllIntensities(inFile);
        updateTransposedMatrix();
    }

    public void readIntensitiesFromLegacyData(File inFile, MSIndexRect indexRect) throws Exception {
        super.readIntensities(inFile, indexRect);
        updateTransposedMatrix();
    }

    /**
     * Values and original indexes come from the row array: the same pair writeChunk compresses and
     * the index constructor accepts.
     */
    @Override
    public List<Short> getValues() {
        return sparseRangesArrayShort.getValues();
    }

    @Override
    public List<Integer> getIndexes() {
        return sparseRangesArrayShort.getOriginalIndexes();
    }

    @Override
    public SparseRangesArrayShort getRowSparseArray() {
        return sparseRangesArrayShort;
    }

    @Override
    public SparseRangesArray<Short> getColSparseArray() {
        return sparseColRangesArray;
    }

    /**
     * The added image needs the same rt count and minimum rt, and its mz range must not overlap
     * this one. A non-sparse image is converted through the dense constructor, which works only if
     * its intensities are short[][].
     */
    @Override
    public void appendImage(MSImage addedImage) {
        if(this.grid.getRtCount() != addedImage.getRtCount()){
            throw new RuntimeException("Can't apppend - wrong rt array size.");
        }
        if(this.getMinRt() != addedImage.getMinRt()){
            throw new RuntimeException("Can't apppend - rts don't correspond.");
        }
        int newMzCount = grid.getMzCount() + addedImage.getGrid().getMzCount();
        int[] addedMZs = addedImage.getMzs();
        int[] newMzs = new int[newMzCount];

        SparseDataContainer<Short> sparseAddedImage;
        if (addedImage instanceof SparseDataContainer) {
            sparseAddedImage = (SparseDataContainer<Short>) addedImage;
        } else {
            sparseAddedImage = new MSImageShortSparse(addedImage.getGrid(), (short[][]) addedImage.getIntensitiesAsObject());
        }

        SparseRangesArrayShort addedRowArray = (SparseRangesArrayShort) sparseAddedImage.getRowSparseArray();
        SparseRangesArrayShort addedColArray = (SparseRangesArrayShort) sparseAddedImage.getColSparseArray();

        // Mz ranges must not overlap; if they do, the append is refused.
        if(this.getMaxMz() < addedImage.getMinMz()) {
            System.arraycopy(grid.getMzs(), 0, newMzs, 0, grid.getMzCount());
            System.arraycopy(addedMZs, 0, newMzs, grid.getMzCount(), addedImage.getGrid().getMzCount());

            this.sparseRangesArrayShort = SparseRangesArrayShort.appendLeftAndRight(sparseRangesArrayShort, addedRowArray);
            this.sparseColRangesArray = SparseRangesArrayShort.appendTopAndBottom(sparseColRangesArray, addedColArray);

        } else if(addedImage.getMaxMz() < this.getMinMz()) {
            System.arraycopy(addedMZs, 0, newMzs, 0, addedImage.getGrid().getMzCount());
            System.arraycopy(grid.getMzs(), 0, newMzs, addedImage.getGrid().getMzCount(), grid.getMzCount());

            this.sparseRangesArrayShort = SparseRangesArrayShort.appendLeftAndRight(addedRowArray, sparseRangesArrayShort);
            this.sparseColRangesArray = SparseRangesArrayShort.appendTopAndBottom(addedColArray, sparseColRangesArray);

        } else {
            throw new RuntimeException("Can't apppend - mz ranges overlap.");
        }
        // The grid is rebuilt with the joined mzs and this grid's rts and settings;
        // updateDimensions then raises colCount to the combined mz count.
        this.grid = new MSGrid(grid.getRts(), newMzs, grid.getMzChunkSize(), grid.getImageType(),
                grid.getTransformationType(), grid.getCompressionType(), grid.getDataType(), grid.isGlobalRtGrid());
        updateDimensions(grid);
    }


    /**
     * Returns null when the clamped rect has no mz positions. When the rt span is larger than the
     * mz span (for example 500 rts against 40 mzs), the column-wise path is used; otherwise the
     * row-wise path.
     */
    @Override
    public float[] getRelativeMassError(MSIndexRect source, int targetMz, SpectrumType spectrumType) {
        MSGrid grid = getGrid();
        MSIndexRect indexRect = grid.campMSIndexRect(source);

        int mzCount = indexRect.endMz - indexRect.startMz;
        if (mzCount > 0) {
            if (indexRect.endRt - indexRect.startRt > mzCount){
                return errorsOptimizedForBigRtRange(targetMz, spectrumType, grid, indexRect);
            } else {
                return errorsOptimizedForBigMzRange(indexRect, targetMz, spectrumType);
            }
        }
        return null;
    }

    /**
     * TODO some refactoring for all image types here
     * @param indexRect
     * @param targetMz
     * @param spectrumType
     * @return
     */
    private float[] errorsOptimizedForBigMzRange(MSIndexRect indexRect, int targetMz, SpectrumType spectrumType) {
        int rtCount = indexRect.getRtCount();
        float[] mzError = new float[rtCount];

        double totalIntensity;
        double meanError;

        int startRt = indexRect.startRt;
        int endRt = indexRect.endRt;

        int[] gridMzs = getGrid().getMzs();

        int j;
        for (j = startRt; j < endRt; j++) {
            totalIntensity = 0;
            meanError = 0;

            ShortRangeValueProvider provider = sparseRangesArrayShort.readRowRange(j, indexRect.startMz + 1, indexRect.endMz - 1);
            Iterator<Short> iterator = provider.iterator();
            for (int i = indexRect.startMz + 1; iterator.hasNext(); i++) {
                float currentIntensity = iterator.next();
                int currentMz = gridMzs[i];
                boolean newMax = false;

                // TIC mode keeps a running intensity-weighted mean of mz offsets. With 10 at
                // offset 0.002, the mean is 0.002; adding 30 at offset 0.006 gives 0.002 +
                // 0.004·30/40 = 0.005, which equals (10·0.002 + 30·0.006)/40. Other modes reset
                // the mean on each new maximum and, with weight 1, keep only the highest peak's
                // offset.
                if (SpectrumType.TIC_CHROMATOGRAM.equals(spectrumType)){
                    totalIntensity += (double) currentIntensity;
                } else {
                    if (currentIntensity > totalIntensity) {
                        totalIntensity = currentIntensity;
                        newMax = true;
                        meanError = 0;
                    }
                }

                if (SpectrumType.TIC_CHROMATOGRAM.equals(spectrumType) || newMax) {
                    if (totalIntensity > 0) {
                        double deltaPeak = (currentMz - targetMz) / MzConversion.INT;
                        meanError += (deltaPeak - meanError) * currentIntensity / totalIntensity;
                    }
                }
            }

            double relativeMassError;

            // A zero target gives 0 instead of dividing by zero; otherwise the mean offset is
            // divided by targetMz / MzConversion.INT.
            if (targetMz == 0){
                relativeMassError =  0;
            } else {
                relativeMassError = meanError / (targetMz / MzConversion.INT);
            }

            mzError[j - startRt] = (float) relativeMassError;
        }

        return mzError;
    }

    /**
     * Same math as errorsOptimizedForBigMzRange, but it loops over mz columns of the column array,
     * with per-rt accumulators indexed from 0. Each rt still sees mz positions in ascending order,
     * startMz+1 to endMz-2.
     */
    private float[] errorsOptimizedForBigRtRange(int targetMz, SpectrumType spectrumType, MSGrid grid, MSIndexRect indexRect) {
        int[] gridMzs = grid.getMzs();

        int rtCount = indexRect.getRtCount();
        float[] mzError = new float[rtCount];

        int startRt = indexRect.startRt;
        int endRt = indexRect.endRt;

        // indexed relative to startRt
        double[] totalIntensities = new double[rtCount];
        double[] meanErrors = new double[rtCount];

        // For optimization of that summing we can use similar method like getTicSpectrum(MSIndexRect indexRect)
        // but it will be harder to understand that code.
        // Current method optimizes sums in local maximums by zero relative mass error
        // and maximums values of peak by Tic Chromatogram relative mass error.
        for (int i = indexRect.startMz + 1; i < indexRect.endMz - 1; i++) {
            ShortRangeValueProvider provider = sparseColRangesArray.readRowRange(i, startRt, endRt);
            Iterator<Short> iterator = provider.iterator();
            for (int j = 0; iterator.hasNext(); j++) {
                float currentIntensity = iterator.next();
                int currentMz = gridMzs[i];
                boolean newMax = false;

                if (SpectrumType.TIC_CHROMATOGRAM.equals(spectrumType)) {
                    totalIntensities[j] += (double) currentIntensity;
                } else {
                    if (currentIntensity > totalIntensities[j]) {
                        totalIntensities[j] = currentIntensity;
                        newMax = true;
                        meanErrors[j] = 0;
                    }
                }
                if (SpectrumType.TIC_CHROMATOGRAM.equals(spectrumType) || newMax) {
                    if (totalIntensities[j] > 0) {
                        double deltaPeak = (currentMz - targetMz) / MzConversion.INT;
                        meanErrors[j] += (deltaPeak - meanErrors[j]) * currentIntensity / totalIntensities[j];
                    }
                }
            }
        }

        int j;
        // Converts each accumulated mean into a relative error; a zero target gives 0.
        for (j = startRt; j < endRt; j++) {
            double relativeMassError;
            if (targetMz == 0){
                relativeMassError =  0;
            } else {
                relativeMassError =  meanErrors[j - startRt] / (targetMz / MzConversion.INT);;
            }
            mzError[j - startRt] = (float) relativeMassError;
        }

        return mzError;
    }

    /**
     * Compares the counts and both sparse arrays; the grid and the dense cache are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MSImageShortSparse that = (MSImageShortSparse) o;

        if (rowCount != that.rowCount) return false;
        if (colCount != that.colCount) return false;
        if (sparseRangesArrayShort != null ? !sparseRangesArrayShort.equals(that.sparseRangesArrayShort) : that.sparseRangesArrayShort != null)
            return false;
        return sparseColRangesArray != null ? sparseColRangesArray.equals(that.sparseColRangesArray) : that.sparseColRangesArray == null;

    }

    /**
     * Uses the same four fields as equals, so equal images produce equal hashes.
     */
    @Override
    public int hashCode() {
        int result = rowCount;
        result = 31 * result + colCount;
        result = 31 * result + (sparseRangesArrayShort != null ? sparseRangesArrayShort.hashCode() : 0);
        result = 31 * result + (sparseColRangesArray != null ? sparseColRangesArray.hashCode() : 0);
        return result;
    }

    /**
     * Reads the layout written by writeChunk. The channel is closed by try-with-resources even
     * when a check throws.
     */
    private SparseRangesArrayShort readAllFromChunk(File inFile) throws IOException {

        try (FileChannel inputChannel = new FileInputStream(inFile).getChannel()) {
            // TODO : fix marking different sparse file type instead of the legacy image by negative grid sizes.
            // temporarily marking sparse chunk by negative rt and mz sizes

            int rtCount = FileChannelHelper.readInt(inputChannel);
            // A stored -120 for a 120-rt grid passes as 120; a stored +120 throws. A stored 0
            // passes the sign check and is then compared with the grid.
            if (rtCount > 0) {
                throw new RuntimeException("Sparse images have negative rt count value written to file. Got: " + rtCount);
            } else {
                rtCount = -1 * rtCount;
                if (rtCount != grid.getRtCount()) {
                    throw new RuntimeException("RtCount in files: " + rtCount + " doesn't correspond the grid: " + grid.getRtCount());
                }
            }

            int mzCount = FileChannelHelper.readInt(inputChannel);
            if (mzCount > 0) {
                throw new RuntimeException("Sparse images have negative mz count value written to file. Got: " + mzCount);
            } else {
                mzCount = -1 * mzCount;
                if (mzCount != grid.getMzCount()) {
                    throw new RuntimeException("mzCount in files: " + mzCount + " doesn't correspond the grid: " + grid.getMzCount());
                }
            }

            // The two byte lengths come before both blocks, matching the write order; each block
            // is then uncompressed back to its short or int array.
            int compressedIntensitiesByteCount = FileChannelHelper.readInt(inputChannel);
            int compressedIndexesByteCount = FileChannelHelper.readInt(inputChannel);

            byte[] compressedIntensities = FileChannelHelper.readByteArray(inputChannel, compressedIntensitiesByteCount);
            byte[] compressedIndexes = FileChannelHelper.readByteArray(inputChannel, compressedIndexesByteCount);

            short[] intensities = Snappy.uncompressShortArray(compressedIntensities);
            int[] indexes = Snappy.uncompressIntArray(compressedIndexes);

            // Built with the counts read from the file; the checks above keep them equal to the
            // grid's.
            return new SparseRangesArrayShort(rtCount, mzCount, new ArrayShortList(intensities), new ArrayIntList(indexes));
        }
    }

    /**
     * Has to run whenever grid is replaced, since rowCount and colCount back the size getters and
     * the column-length check.
     */
    private void updateDimensions(MSGrid grid) {
        this.rowCount = grid.getRtCount();
        this.colCount = grid.getMzCount();
    }

}
