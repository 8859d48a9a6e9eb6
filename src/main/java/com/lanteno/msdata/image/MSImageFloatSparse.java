/*
 * Holds a two-dimensional intensity image, rt scans by mz bins, in sparse form and answers
 * chromatogram, spectrum and mass-error queries from it. Two sparse arrays are kept in step: one
 * with a row per rt, and its transpose with a row per mz. Row-wise queries read the first and
 * mz-wise queries read the second. updateTransposedMatrix rebuilds the transpose and must follow
 * any code that replaces the row array on its own. A dense float copy is built lazily, only when
 * raw intensities are asked for. Chunk files hold both counts negated, then Snappy-compressed
 * values and indexes, written by writeChunk and read back by readAllFromChunk.
 */
package com.lanteno.msdata.image;

import com.lanteno.common.io.FileChannelHelper;
import com.lanteno.msdata.image.impl.sparse.SparseRangesArray;
import com.lanteno.msdata.image.impl.sparse.floatimpl.FloatRangeValueProvider;
import com.lanteno.msdata.image.impl.sparse.floatimpl.SparseRangesArrayFloat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.NotImplementedException;
import org.joda.primitives.list.impl.ArrayFloatList;
import org.joda.primitives.list.impl.ArrayIntList;
import org.xerial.snappy.Snappy;

public class MSImageFloatSparse extends MSImageFloat implements SparseDataContainer<Float> {
    /**
     * Number of rt rows, taken from the grid's rt count or from the chunk rectangle.
     */
    private int rowCount;
    /**
     * Number of mz columns, taken from the grid's mz count or from the chunk rectangle.
     */
    private int colCount;

    /**
     * Row-major sparse data, read as (rt, mz). It is the source for writeChunk, getValues and
     * getIndexes.
     */
    private SparseRangesArrayFloat sparseRangesArrayFloat;
    /**
     * Transpose of the row array, read as (mz, rt). It serves the per-mz queries getTicSpectrum,
     * getBpiSpectrum and the big-rt-range mass error.
     */
    private SparseRangesArrayFloat sparseColRangesArray;

    /**
     * Lazily built dense copy of the row array. It is set to null whenever the transpose is
     * rebuilt.
     */
    private float[][] inflatedArray;

    public MSImageFloatSparse(MSGrid grid) {
        super(grid);
        updateDimensions(grid);
        sparseRangesArrayFloat = new SparseRangesArrayFloat(rowCount, colCount, 0.01f);
    }

    /**
     * Sizes the image from the chunk-local rectangle rather than from the grid, so the sparse
     * array can be smaller than the grid.
     */
    public MSImageFloatSparse(MSGrid grid, MSIndexRect chunkLocalIndexRect) {
        super(grid);

        rowCount = chunkLocalIndexRect.getRtCount();
        colCount = chunkLocalIndexRect.getMzCount();

        sparseRangesArrayFloat = new SparseRangesArrayFloat(rowCount, colCount, 0.01f);
    }

    public MSImageFloatSparse(MSGrid grid, float[][] intensities) {
        // Delegates so that the dimensions and an empty sparse array exist before the dense values
        // are loaded into it.
        this(grid);

        updateRawIntensities(intensities);
    }

    public MSImageFloatSparse(MSGrid grid, float[][] intensities, float maxIntensity) {
        this(grid, intensities);
        this.maxIntensity = maxIntensity;
    }

    /**
     * Builds the row array from parallel value and index lists, then derives the transpose from
     * it.
     */
    public MSImageFloatSparse(MSGrid source, float[] nonZeroIntensities, int[] indexes) {
        super(source);

        updateDimensions(source);

        this.sparseRangesArrayFloat = new SparseRangesArrayFloat(rowCount, colCount, new ArrayFloatList(nonZeroIntensities), new ArrayIntList(indexes));
        updateTransposedMatrix();
    }

    public MSImageFloatSparse(MSGrid source, SparseRangesArrayFloat rowRangesArray) {
        super(source);

        updateDimensions(source);

        this.sparseRangesArrayFloat = rowRangesArray;
        updateTransposedMatrix();
    }

    /**
     * Takes both arrays as given and does not transpose. The caller must pass arrays that are
     * transposes of each other, as getImage does.
     */
    public MSImageFloatSparse(MSGrid source, SparseRangesArrayFloat rowRangesArray, SparseRangesArrayFloat colRangesArray) {
        super(source);
        updateDimensions(source);

        this.sparseRangesArrayFloat = rowRangesArray;
        this.sparseColRangesArray = colRangesArray;
    }

    @Override
    public float getIntensityValue(int scanNumber, int mzNumber) {
        // Reads straight from the sparse row array. No dense copy is built.
        return sparseRangesArrayFloat.getIntensityValue(scanNumber, mzNumber);
    }

    @Override
    public int getIntensityColumnSize() {
        return colCount;
    }

    @Override
    public int getIntensityRowSize() {
        return rowCount;
    }

    @Override
    public void setIntensityValue(int scanNumber, int mzNumber, float intensityValue) {
        throw new NotImplementedException("Cannot set the intensity value directly due to inefficiency.");
    }

    @Override
    public void setIntensityColumn(int colIndex, float[] intensityColumn) {
        // The column length must equal the mz count. For example, with 200 mzs, a 199-element
        // array is rejected before anything is appended.
        if (colCount != intensityColumn.length) {
            throw new IllegalArgumentException("The provided intensity column has wrong size. Expected " + colCount + ", but got " + intensityColumn.length);
        }
        this.sparseRangesArrayFloat.append(colIndex, intensityColumn);
    }

    @Override
    protected void updateRawIntensities(float[][] newRawIntensities) {
        // Replacing the dense values invalidates both the transpose and the dense cache, so both
        // are refreshed right after.
        sparseRangesArrayFloat.setValues(newRawIntensities);
        updateTransposedMatrix();
    }

    public void updateTransposedMatrix() {
        // Rebuilds the column view from the current row array. Dropping the dense cache forces
        // inflatedArray to rebuild it from the new data.
        sparseColRangesArray = (SparseRangesArrayFloat) sparseRangesArrayFloat.transpose();
        inflatedArray = null;
    }

    @Override
    public float[] getIntensityColumn(int colIndex) {
        //too wasteful along with setIntensityColumn
        System.err.println("WARN: raw intensity column of the sparse image are accessed directly");
        // Goes through the cached dense copy, so repeated calls inflate once until the data
        // changes. The returned array is part of that cache.
        return inflatedArray()[colIndex];
    }

    @Override
    public float[][] getIntensities() {
        System.err.println("WARN: raw intensities of the sparse image are accessed directly");
        // Returns the cache itself, so writing into it does not reach the sparse arrays.
        return inflatedArray();
    }

    @Override
    public void readAllIntensities(File msChunkFile) throws IOException {
        // readAllFromChunk checks the file's counts against the current grid, so the grid must
        // already match the file.
        sparseRangesArrayFloat = readAllFromChunk(msChunkFile);
        updateTransposedMatrix();
    }

    @Override
    public void readIntensities(File msChunkFile, MSIndexRect inputIndexRect) throws IOException {
        MSIndexRect indexRect = grid.campMSIndexRect(inputIndexRect);
        // The whole chunk is read and checked against the full grid before the grid is narrowed
        // below. Reversing this order would compare the file with the narrowed grid.
        SparseRangesArrayFloat chunkContents = readAllFromChunk(msChunkFile);

        // When the rectangle covers the full grid, the decoded array is used as is and no copy is
        // made.
        if (indexRect.startMz == 0 && indexRect.startRt == 0 && indexRect.endMz == grid.getMzCount() && indexRect.endRt == grid.getRtCount()) {
            sparseRangesArrayFloat = chunkContents;
        } else {
            sparseRangesArrayFloat = chunkContents.subArray(indexRect.startRt, indexRect.endRt, indexRect.startMz, indexRect.endMz);
        }

        // Only after slicing is the grid replaced by the sub-grid, with rows, columns and the
        // transpose resized to match.
        grid = grid.getMSGrid(indexRect);
        updateDimensions(grid);
        updateTransposedMatrix();
    }

    /**
     * Creates new image from this image using the given indexRect;
     */
    @Override
    public MSImage getImage(MSIndexRect input) {
        MSIndexRect indexRect = grid.campMSIndexRect(input);

        // The row array is sliced rt-first and the transpose mz-first. This keeps the two slices
        // transposes of each other, so no new transpose is computed.
        SparseRangesArrayFloat newRowArray = sparseRangesArrayFloat.subArray(indexRect.startRt, indexRect.endRt, indexRect.startMz, indexRect.endMz);
        SparseRangesArrayFloat newColArray = sparseColRangesArray.subArray(indexRect.startMz, indexRect.endMz, indexRect.startRt, indexRect.endRt);

        MSGrid newGrid = grid.getMSGrid(indexRect);

        return new MSImageFloatSparse(newGrid, newRowArray, newColArray);
    }

    @Override
    public void appendImage(MSImage addedImage) {
        // Both images must share the same rt axis, checked by count and by first rt, because only
        // the mz axis grows.
        if (grid.getRtCount() != addedImage.getRtCount()) {
            throw new RuntimeException("Can't apppend - wrong rt array size.");
        }
        if (getMinRt() != addedImage.getMinRt()) {
            throw new RuntimeException("Can't apppend - rts don't correspond.");
        }

        // Example: 100 mzs here plus 50 added gives a 150-entry mz array.
        int newMzCount = grid.getMzCount() + addedImage.getGrid().getMzCount();
        final int[] addedMZs = addedImage.getMzs();
        int[] newMzs = new int[newMzCount];

        SparseDataContainer<Float> sparseAddedImage;
        if (addedImage instanceof SparseDataContainer) {
            // A sparse image is used directly. Any other image is first converted to sparse from
            // its dense float intensities.
            sparseAddedImage = (SparseDataContainer) addedImage;
        } else {
            sparseAddedImage = new MSImageFloatSparse(addedImage.getGrid(), (float[][]) addedImage.getIntensitiesAsObject());
        }

        final SparseRangesArrayFloat addedRowArray = (SparseRangesArrayFloat) sparseAddedImage.getRowSparseArray();
        final SparseRangesArrayFloat addedColArray = (SparseRangesArrayFloat) sparseAddedImage.getColSparseArray();

        // The added image is placed after this one when all its mzs are higher, before it when all
        // are lower. If the mz ranges overlap, the append is refused and the image is left as it
        // was.
        if (getMaxMz() < addedImage.getMinMz()) {
            System.arraycopy(grid.getMzs(), 0, newMzs, 0, grid.getMzCount());
            System.arraycopy(addedMZs, 0, newMzs, grid.getMzCount(), addedImage.getGrid().getMzCount());
            // The row arrays are joined side by side, since mz is their column axis. The
            // transposes are joined top to bottom, since mz is their row axis. This keeps both
            // views consistent without a new transpose.
            sparseRangesArrayFloat = SparseRangesArrayFloat.appendLeftAndRight(sparseRangesArrayFloat, addedRowArray);
            sparseColRangesArray = SparseRangesArrayFloat.appendTopAndBottom(sparseColRangesArray, addedColArray);
        } else if (addedImage.getMaxMz() < getMinMz()) {
            System.arraycopy(addedMZs, 0, newMzs, 0, addedImage.getGrid().getMzCount());
            System.arraycopy(grid.getMzs(), 0, newMzs, addedImage.getGrid().getMzCount(), grid.getMzCount());
            sparseRangesArrayFloat = SparseRangesArrayFloat.appendLeftAndRight(addedRowArray, sparseRangesArrayFloat);
            sparseColRangesArray = SparseRangesArrayFloat.appendTopAndBottom(addedColArray, sparseColRangesArray);
        } else {
            throw new RuntimeException("Can't apppend - mz ranges overlap.");
        }
        // todo check grid intervals here
        grid = new MSGrid(grid.getRts(), newMzs, grid.getMzChunkSize(), grid.getImageType(), grid.getTransformationType(), grid.getCompressionType(), grid.getDataType(), grid.isGlobalRtGrid());
        updateDimensions(grid);
    }

    @Override
    public MSSpectrum getTicSpectrum(MSIndexRect indexRect) {
        // All later indexes come from the rectangle this call returns, not from the caller's
        // argument.
        indexRect = grid.campMSIndexRect(indexRect);

        final int mzCount = indexRect.getMzCount();
        float[] ticIntensities = new float[mzCount];

        int startMz = indexRect.startMz;
        int endMz = indexRect.endMz;
        int startRt = indexRect.startRt;
        int endRt = indexRect.endRt;

        for (int i = startMz; i < endMz; i++) {
            int destPosition = i - startMz;

            // Each mz is a row of the transpose, so summing its rt range gives the total intensity
            // of that mz column.
            FloatRangeValueProvider colFloatRangeValueProvider = this.sparseColRangesArray.readRowRange(i, startRt, endRt);
            float sumValues = colFloatRangeValueProvider.sumValues();
            ticIntensities[destPosition] = sumValues;
        }

        // The returned mzs cover the same startMz to endMz range as the sums, so position k pairs
        // mz startMz+k with its total.
        int[] mzs = grid.getMzs(startMz, endMz);
        return new MSSpectrum(mzs, ticIntensities, dataType);
    }

    @Override
    public MSSpectrum getBpiChromatogram(MSIndexRect indexRect) {
        indexRect = this.grid.campMSIndexRect(indexRect);

        final int rtCount = indexRect.getRtCount();
        float[] bpiIntensities = new float[rtCount];
        int[] bpiMzs = new int[rtCount];

        int startRt = indexRect.startRt;
        int endRt = indexRect.endRt;
        int[] mzs = grid.getMzs();
        for (int j = startRt; j < endRt; j++) {
            FloatRangeValueProvider floatRangeValueProvider =
                    sparseRangesArrayFloat.readRowRange(j, indexRect.startMz, indexRect.endMz);

            // Each rt row is scanned across the mz range for its largest value and that value's
            // index.
            FloatRangeValueProvider.ValueAndIndex maxAndIndex = floatRangeValueProvider.findMaxAndIndex();

            float max = maxAndIndex.value;
            int maxIndex = maxAndIndex.index;
            // A negative index means no maximum was found, and the mz is then reported as 0.
            int mz = maxIndex >= 0 ? mzs[maxIndex] : 0;

            // The output arrays start at zero and each rt is written only once. A maximum of 0 or
            // less therefore leaves intensity 0 and mz 0.
            if (bpiIntensities[j - startRt] < max) {
                bpiIntensities[j - startRt] = max;
                bpiMzs[j - startRt] = mz;
            }
        }

        return new MSSpectrum(SpectrumType.BPI_CHROMATOGRAM, grid.getRts(startRt, endRt), bpiMzs, bpiIntensities, dataType);
    }

    @Override
    public MSSpectrum getBpiSpectrum(MSIndexRect indexRect) {
        indexRect = grid.campMSIndexRect(indexRect);

        final int mzCount = indexRect.getMzCount();
        float[] bpiIntensities = new float[mzCount];
        int[] bpiRts = new int[mzCount];

        int[] rts = grid.getRts();

        int startMz = indexRect.startMz;
        int endMz = indexRect.endMz;
        int startRt = indexRect.startRt;
        int endRt = indexRect.endRt;

        for (int i = startMz; i < endMz; i++) {
            int destPosition = i - startMz;

            FloatRangeValueProvider colFloatRangeValueProvider = sparseColRangesArray.readRowRange(i, startRt, endRt);

            // Looks for the highest value above 0.0 along the mz's rt range. The index picks the
            // rt, or the rt is reported as 0 when the index is negative.
            FloatRangeValueProvider.ValueAndIndex maxAndIndex = colFloatRangeValueProvider.findMaxAndIndex(0.0f);
            bpiIntensities[destPosition] = maxAndIndex.value;

            bpiRts[destPosition] = maxAndIndex.index >= 0 ? rts[(maxAndIndex.index)] : 0;
        }

        return new MSSpectrum(SpectrumType.BPI_SPECTRUM, bpiRts, grid.getMzs(startMz, endMz), bpiIntensities, dataType);
    }

    @Override
    public MSSpectrum getTicChromatogram(MSIndexRect indexRect) {
        indexRect = grid.campMSIndexRect(indexRect);

        final int rtCount = indexRect.getRtCount();
        float[] ticIntensities = new float[rtCount];

        int startRt = indexRect.startRt;
        int endRt = indexRect.endRt;

        for (int j = startRt; j < endRt; j++) {
            FloatRangeValueProvider floatRangeValueProvider =
                    sparseRangesArrayFloat.readRowRange(j, indexRect.startMz, indexRect.endMz);

            float sum = floatRangeValueProvider.sumValues();
            // Each slot starts at zero and is visited only once, so the add acts as a plain store
            // of the row sum.
            ticIntensities[j - startRt] += sum;
        }
        return new MSSpectrum(grid.getRts(indexRect.startRt, indexRect.endRt), ticIntensities);
    }


    //region Inherited DataContainer methods
    // todo: not inherited
    public void readIntensitiesFromLegacyData(File msChunkFile) throws Exception {
        // Reads through the superclass's dense reader, then rebuilds the transpose so that column
        // queries see the loaded data.
        super.readAllIntensities(msChunkFile);
        updateTransposedMatrix();
    }

    public void readIntensitiesFromLegacyData(File msChunkFile, MSIndexRect indexRect) throws Exception {
        super.readIntensities(msChunkFile, indexRect);
        updateTransposedMatrix();
    }

    /**
     * Writes a sparse image into the file.
     */
    @Override
    public void writeChunk(File msChunkFile) throws IOException {
        // Byte layout: negated rt count, negated mz count, compressed value byte length,
        // compressed index byte length, then the two compressed blocks. readAllFromChunk reads
        // them in this order.
        FileOutputStream msImage = new FileOutputStream(msChunkFile);
        FileChannel outChannel = msImage.getChannel();

        // Only the row array is saved. The transpose is rebuilt after each read.
        ArrayFloatList intensities = sparseRangesArrayFloat.getValues();
        ArrayIntList indexes = sparseRangesArrayFloat.getOriginalIndexes();

        // negative values, so that the sparse arrays could be identified
        FileChannelHelper.writeInt(outChannel, -1 * grid.getRtCount());
        // Example: a 100 by 200 grid writes -100 and -200. readAllFromChunk negates them back to
        // 100 and 200.
        FileChannelHelper.writeInt(outChannel, -1 * grid.getMzCount());

        // extracting the values
        byte[] compressedIntensities = Snappy.compress(intensities.toFloatArray());
        byte[] compressedIndexes = Snappy.compress(indexes.toIntArray());

        // writing array lengths here
        FileChannelHelper.writeInt(outChannel, compressedIntensities.length);
        FileChannelHelper.writeInt(outChannel, compressedIndexes.length);


        // writing all the things into the file
        FileChannelHelper.writeByteArray(outChannel, compressedIntensities);
        FileChannelHelper.writeByteArray(outChannel, compressedIndexes);

        closeOutChannel(outChannel);
    }

    @Override
    public float[] getRelativeMassError(MSIndexRect source, int targetMz, SpectrumType spectrumType) {
        MSGrid grid = getGrid();
        MSIndexRect indexRect = grid.campMSIndexRect(source);

        // An empty or inverted mz range gives null rather than an array.
        int mzCount = indexRect.endMz - indexRect.startMz;
        if (mzCount <= 0) {
            return null;
        } else if (indexRect.endRt - indexRect.startRt > mzCount) {
            // getting the error of the mz values
            return errorsOptimizedForBigRtRange(targetMz, spectrumType, grid, indexRect);
        } else {
            // otherwise would use mz range optimization
            return errorsOptimizedForBigMzRange(indexRect, targetMz, spectrumType);
        }
    }

    /**
     * Fills one error per rt by walking the transpose mz by mz and keeping a running total and a
     * running mean for every rt at the same time.
     */
    private float[] errorsOptimizedForBigRtRange(final int targetMz, SpectrumType spectrumType, MSGrid grid, MSIndexRect indexRect) {
        int[] gridMzs = grid.getMzs();
        int rtCount = indexRect.getRtCount();
        float[] mzError = new float[rtCount];

        int startRt = indexRect.startRt;
        int endRt = indexRect.endRt;

        // getting the error of the mz values, indexed relative to startRt
        double[] totalIntensities = new double[rtCount];
        double[] meanErrors = new double[rtCount];

        // starting not to disturb the outside starts
        for (int i = indexRect.startMz + 1; i < indexRect.endMz - 1; i++) {// TODO: last item in array is always 0? don't use last mz anyway?
            FloatRangeValueProvider provider = this.sparseColRangesArray.readRowRange(i, startRt, endRt);

            Iterator<Float> iterator = provider.iterator();
            // j counts the values in iteration order and is used as the offset from startRt.
            for (int j = 0; iterator.hasNext(); j++) {
                float currentIntensity = iterator.next();
                int currentMz = gridMzs[i];
                boolean newMax = false;

                // accumulating the total intensity
                if (SpectrumType.TIC_CHROMATOGRAM.equals(spectrumType)) {
                    totalIntensities[j] += currentIntensity;

                    // BPI is calculated
                } else {
                    // In BPI mode a new maximum resets the mean error to 0, and the step below
                    // then sets it to this peak's delta. Later, smaller peaks are skipped.
                    // Example: peaks 5 then 8 give the delta of the 8 peak.
                    if (currentIntensity > totalIntensities[j]) {
                        totalIntensities[j] = currentIntensity;
                        newMax = true;
                        meanErrors[j] = 0;
                    }
                }

                // if we're not yet in the maximum...
                if ((SpectrumType.TIC_CHROMATOGRAM.equals(spectrumType) || newMax) && totalIntensities[j] > 0) {
                    double deltaPeak = (currentMz - targetMz) / MzConversion.INT;
                    // Incremental weighted mean. With TIC intensities 2 and 6 and deltas 1 and 3,
                    // the mean is 1 after the first value and 1+(3-1)*6/8 = 2.5 after the second,
                    // which equals (2*1+6*3)/8.
                    meanErrors[j] += (deltaPeak - meanErrors[j]) * currentIntensity / totalIntensities[j];
                }
            }
        }

        for (int j = startRt; j < endRt; j++) {
            double relativeMassError;
            // A zero target gives an error of 0 instead of a division by zero.
            if (targetMz == 0) {
                relativeMassError = 0;
            } else {
                // Turns the absolute mz offset into a relative one by dividing by the target mz on
                // the same scale.
                relativeMassError = meanErrors[j - startRt] / (targetMz / MzConversion.INT);
            }

            mzError[j - startRt] = (float) relativeMassError;
        }
        return mzError;
    }

    /**
     * Computes the same per-rt error as the big-rt-range version, but takes one rt row at a time.
     * Only two scalars need to be kept, not arrays sized by rt count.
     */
    private float[] errorsOptimizedForBigMzRange(MSIndexRect indexRect, final int targetMz, SpectrumType spectrumType) {
        int rtCount = indexRect.getRtCount();
        float[] mzError = new float[rtCount];

		/*
		Takes the values unit by unit, sure, it's a performance overhead to
		iterate through the array multiple times for each rt, but it's better
		than for each mz once
		 */

        int startRt = indexRect.startRt;
        int endRt = indexRect.endRt;

        int[] gridMzs = getGrid().getMzs();

        for (int j = startRt; j < endRt; j++) {
            double totalIntensity = 0;
            double meanError = 0;

            FloatRangeValueProvider provider =
                    this.sparseRangesArrayFloat.readRowRange(j, indexRect.startMz + 1, indexRect.endMz - 1);

            Iterator<Float> iterator = provider.iterator();
            // i starts one past startMz so that it names the grid mz that matches each value
            // produced by the iterator.
            for (int i = indexRect.startMz + 1; iterator.hasNext(); i++) {
                float currentIntensity = iterator.next();
                int currentMz = gridMzs[i];
                boolean newMax = false;

                // accumulating the total intensity
                if (SpectrumType.TIC_CHROMATOGRAM.equals(spectrumType)) {
                    totalIntensity += currentIntensity;
                    // BPI is calculated
                } else {
                    if (currentIntensity > totalIntensity) {
                        totalIntensity = currentIntensity;
                        newMax = true;
                        meanError = 0;
                    }
                }

                // if we're not yet in the maximum...
                if ((SpectrumType.TIC_CHROMATOGRAM.equals(spectrumType) || newMax) && totalIntensity > 0) {
                    double deltaPeak = (currentMz - targetMz) / MzConversion.INT;
                    // Same running weighted mean as the other layout. In BPI mode a new maximum
                    // resets the mean, so the delta of the highest peak is what remains.
                    meanError += (deltaPeak - meanError) * currentIntensity / totalIntensity;
                }
            }

            double relativeMassError;
            if (targetMz == 0) {
                relativeMassError = 0;
            } else {
                relativeMassError = meanError / (targetMz / MzConversion.INT);
            }

            mzError[j - startRt] = (float) relativeMassError;
        }
        return mzError;
    }

    @Override
    public List<Float> getValues() {
        // Returns the value list of the row array, in the order given by its original indexes.
        return sparseRangesArrayFloat.getValues();
    }

    @Override
    public List<Integer> getIndexes() {
        return sparseRangesArrayFloat.getOriginalIndexes();
    }

    @Override
    public SparseRangesArrayFloat getRowSparseArray() {
        // Exposes the live row array. Callers such as appendImage on another image read from it
        // directly.
        return sparseRangesArrayFloat;
    }

    @Override
    public SparseRangesArray<Float> getColSparseArray() {
        return sparseColRangesArray;
    }

    @Override
    public boolean equals(Object o) {
        // Equality compares the dimensions and both sparse arrays. The grid and base-class state
        // are not part of the check, and hashCode uses the same fields to stay consistent.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MSImageFloatSparse that = (MSImageFloatSparse) o;

        if (rowCount != that.rowCount) return false;
        if (colCount != that.colCount) return false;
        if (sparseRangesArrayFloat != null ? !sparseRangesArrayFloat.equals(that.sparseRangesArrayFloat) : that.sparseRangesArrayFloat != null)
            return false;
        return sparseColRangesArray != null ? sparseColRangesArray.equals(that.sparseColRangesArray) : that.sparseColRangesArray == null;
    }

    @Override
    public int hashCode() {
        int result = rowCount;
        result = 31 * result + colCount;
        result = 31 * result + (sparseRangesArrayFloat != null ? sparseRangesArrayFloat.hashCode() : 0);
        result = 31 * result + (sparseColRangesArray != null ? sparseColRangesArray.hashCode() : 0);
        return result;
    }
    //endregion

    private SparseRangesArrayFloat readAllFromChunk(File msChunkFile) throws IOException {

        // try-with-resources closes the channel, and with it the file, even when a count check
        // throws.
        try (FileChannel inputChannel = new FileInputStream(msChunkFile).getChannel()) {
            // reading sparse array dimension values
            int rtCount = FileChannelHelper.readInt(inputChannel);

            // Positive counts are refused as not being sparse chunks. A stored zero passes the
            // sign check and is then compared with the grid.
            if (rtCount > 0) {
                throw new RuntimeException("Sparse images have negative rt count value written to file. Got: " + rtCount);
            } else {
                rtCount *= -1;
            }

            // The file must describe exactly the current grid. Callers that slice, such as
            // readIntensities, read before they narrow the grid.
            if (rtCount != grid.getRtCount()) {
                throw new RuntimeException("RtCount in files: " + rtCount + " doesn't correspond the grid: " + grid.getRtCount());
            }

            int mzCount = FileChannelHelper.readInt(inputChannel);

            if (mzCount > 0) {
                throw new RuntimeException("Sparse images have negative mz count value written to file. Got: " + mzCount);
            } else {
                mzCount *= -1;
            }

            if (mzCount != grid.getMzCount()) {
                throw new RuntimeException("mzCount in files: " + mzCount + " doesn't correspond the grid: " + grid.getMzCount());
            }

            // reading lengths and values
            int compressedIntensitiesByteCount = FileChannelHelper.readInt(inputChannel);
            int compressedIndexesByteCount = FileChannelHelper.readInt(inputChannel);

            byte[] compressedIntensities = FileChannelHelper.readByteArray(inputChannel, compressedIntensitiesByteCount);
            byte[] compressedIndexes = FileChannelHelper.readByteArray(inputChannel, compressedIndexesByteCount);

            // uncompressing
            float[] intensities = Snappy.uncompressFloatArray(compressedIntensities);
            int[] indexes = Snappy.uncompressIntArray(compressedIndexes);

            // The array is built with the counts read from the file, which were checked against the
            // grid above.
            return new SparseRangesArrayFloat(rtCount, mzCount, new ArrayFloatList(intensities), new ArrayIntList(indexes));
        }
    }

    private float[][] inflatedArray() {
        // The cached dense copy is rebuilt when updateTransposedMatrix drops it or its shape
        // differs from the sparse data. An array with zero rows would fail on the [0] access.
        if (inflatedArray == null || inflatedArray.length != sparseRangesArrayFloat.getOriginalRowCount() || inflatedArray[0].length != sparseRangesArrayFloat.getOriginalColCount()) {
            inflatedArray = sparseRangesArrayFloat.inflate();
        }
        return inflatedArray;
    }

    private void updateDimensions(MSGrid grid) {
        // Rows follow the rt axis and columns follow the mz axis, matching the order of the sparse
        // array constructors.
        rowCount = grid.getRtCount();
        colCount = grid.getMzCount();
    }
}
