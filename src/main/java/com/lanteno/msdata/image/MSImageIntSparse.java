/*
 * Holds an integer intensity image over a retention-time by m/z grid in sparse form, as a row
 * array indexed by rt then mz plus its transpose indexed by mz then rt. Methods that load new
 * values into the row array call updateTransposedMatrix, which rebuilds the column array and drops
 * the dense cache so the two orientations agree. Chromatograms read rt rows from the row array,
 * and spectra read mz rows from the column array. Relative mass error walks whichever orientation
 * spans more cells. Chunks are written and read as two negated counts, two compressed lengths,
 * then Snappy-compressed values and indexes.
 */
package com.lanteno.msdata.image;

import com.lanteno.common.io.FileChannelHelper;
import com.lanteno.msdata.image.impl.sparse.SparseRangesArray;
import com.lanteno.msdata.image.impl.sparse.intimpl.IntRangeValueProvider;
import com.lanteno.msdata.image.impl.sparse.intimpl.SparseRangesArrayInt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.NotImplementedException;
import org.joda.primitives.list.impl.ArrayIntList;
import org.xerial.snappy.Snappy;

/**
 * Exposes both sparse orientations through SparseDataContainer, so appending another sparse image
 * joins arrays directly instead of inflating them.
 */
public class MSImageIntSparse extends MSImageInt implements SparseDataContainer<Integer> {
    /**
     * Number of rt rows; updateDimensions copies it from the grid, except in the chunk-local
     * constructor, which takes it from the rect.
     */
    private int rowCount;
    /**
     * Number of mz columns, set alongside rowCount by the same paths.
     */
    private int colCount;
    /**
     * Row-major store, one row per rt with mz positions as columns; it is the source for point
     * reads, values, indexes and writeChunk.
     */
    private SparseRangesArrayInt sparseRowRangesArray;
    /**
     * Transpose of the row array, one row per mz; the grid-only and chunk constructors leave it
     * null until data is loaded and transposed.
     */
    private SparseRangesArrayInt sparseColRangesArray;

    /**
     * Lazily built dense copy returned by the raw-access getters; null means it must be rebuilt.
     */
    private int[][] inflatedArray;

    /**
     * Starts with an empty row array sized from the grid, passing the same 0.01f argument as the
     * chunk constructor.
     */
    public MSImageIntSparse(MSGrid grid) {
        super(grid);
        updateDimensions(grid);
        this.sparseRowRangesArray = new SparseRangesArrayInt(rowCount, colCount, 0.01f);
    }

    /**
     * Dimensions come from the chunk-local rect rather than the grid, so rowCount and colCount can
     * differ from the grid's counts here.
     */
    public MSImageIntSparse(MSGrid grid, MSIndexRect chunkLocalIndexRect) {
        super(grid);
        this.rowCount = chunkLocalIndexRect.getRtCount();
        this.colCount = chunkLocalIndexRect.getMzCount();
        this.sparseRowRangesArray = new SparseRangesArrayInt(rowCount, colCount, 0.01f);
    }

    /**
     * this(grid) sizes the empty row array first, then updateRawIntensities fills it and builds
     * the column array.
     */
    public MSImageIntSparse(MSGrid grid, int[][] intensities) {
        this(grid);
        updateRawIntensities(intensities);
    }

    /**
     * The given maximum is stored after loading, replacing whatever value the earlier constructor
     * steps left in maxIntensity.
     */
    public MSImageIntSparse(MSGrid grid, int[][] intensities, int maxIntensity) {
        this(grid, intensities);
        this.maxIntensity = maxIntensity;
    }

    /**
     * Builds the row array from the same values and index lists that writeChunk stores, then
     * derives the column array from it.
     */
    public MSImageIntSparse(MSGrid grid, int[] nonZeroIntensities, int[] indexes) {
        super(grid);
        updateDimensions(grid);
        this.sparseRowRangesArray = new SparseRangesArrayInt(rowCount, colCount,
                new ArrayIntList(nonZeroIntensities),
                new ArrayIntList(indexes));
        updateTransposedMatrix();
    }

    /**
     * Only the row orientation is supplied, so the column array is derived by transposing it.
     */
    public MSImageIntSparse(MSGrid grid, SparseRangesArrayInt rowRangesArray) {
        super(grid);
        updateDimensions(grid);
        this.sparseRowRangesArray = rowRangesArray;
        updateTransposedMatrix();
    }

    /**
     * Both orientations are stored as given with no transpose, so the caller must pass a matched
     * pair, as getImage does.
     */
    public MSImageIntSparse(MSGrid grid, SparseRangesArrayInt rowRangesArray, SparseRangesArrayInt colRangesArray) {
        super(grid);
        updateDimensions(grid);
        this.sparseRowRangesArray = rowRangesArray;
        this.sparseColRangesArray = colRangesArray;
    }

    @Override
    public int getIntensityValue(int i, int j) {
        // i selects the rt row and j the mz column of the row-major store.
        return sparseRowRangesArray.getIntensityValue(i, j);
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
    public void setIntensityValue(int i, int j, int value) {
        // Point writes are refused, so callers must fill the image in bulk through
        // setIntensityColumn or the array-based constructors.
        throw new NotImplementedException("Cannot set the intensity value directly due to inefficiency.");
    }

    @Override
    public void setIntensityColumn(int i, int[] values) {
        // Checked against colCount because the values are laid out across the mz axis and become a
        // single rt row.
        if (colCount != values.length) {
            throw new IllegalArgumentException("The provided intensity column has wrong size. Expected " + colCount + ", but got " + values.length);
        }
        // Only the row array changes; the column array and dense cache are left as they were until
        // updateTransposedMatrix is called.
        sparseRowRangesArray.append(i, values);
    }

    @Override
    protected void updateRawIntensities(int[][] intensities) {
        // Replaces the whole contents, then re-transposes so column-based spectra see the new
        // values.
        sparseRowRangesArray.setValues(intensities);
        updateTransposedMatrix();
    }

    /**
     * Must follow any change to the row array; dropping the dense cache forces the next raw access
     * to re-inflate from the new data.
     */
    public void updateTransposedMatrix() {
        this.sparseColRangesArray = (SparseRangesArrayInt) sparseRowRangesArray.transpose();
        this.inflatedArray = null;
    }

    @Override
    public int[] getIntensityColumn(int i) {
        System.err.println("WARN: raw intensity column of the sparse image are accessed directly");
        // The dense copy is rt-major, so index i picks an rt row of every mz value.
        return inflatedArray()[i];
    }

    @Override
    public int[][] getIntensities() {
        System.err.println("WARN: raw intensities of the sparse image are accessed directly");
        return inflatedArray();
    }

    @Override
    public void readAllIntensities(File inFile) throws IOException {
        // readAllFromChunk throws unless the file's counts match the current grid, so the grid
        // must already describe this chunk.
        this.sparseRowRangesArray = readAllFromChunk(inFile);
        updateTransposedMatrix();
    }

    @Override
    public void readIntensities(File inFile, MSIndexRect inputIndexRect) throws IOException {
        // The rect is clamped to the grid before use, and the whole chunk is decoded regardless of
        // the requested region.
        MSIndexRect indexRect = grid.campMSIndexRect(inputIndexRect);
        SparseRangesArrayInt chunkContents = readAllFromChunk(inFile);
        if (indexRect.startMz == 0 && indexRect.startRt == 0 && indexRect.endMz == grid.getMzCount() && indexRect.endRt == grid.getRtCount()) {
            this.sparseRowRangesArray = chunkContents;

        } else {
            // Sub-array bounds are in the old grid's coordinates, which is why the grid is
            // replaced only afterwards. Example: a 100 by 50 grid with rt 10 to 20 and full mz
            // gives a 10 by 50 array.
            this.sparseRowRangesArray = chunkContents.subArray(indexRect.startRt, indexRect.endRt, indexRect.startMz, indexRect.endMz);
        }
        // Narrows the grid to the region so dimensions, mz lists and rt lists line up with the
        // sliced array.
        this.grid = this.grid.getMSGrid(indexRect);
        updateDimensions(grid);
        updateTransposedMatrix();
    }

    @Override
    public MSImage getImage(MSIndexRect input) {
        // Both arrays are sliced with their axis arguments swapped, so the new image gets a
        // consistent pair without transposing again.
        MSIndexRect indexRect = grid.campMSIndexRect(input);
        SparseRangesArrayInt newRowArray = sparseRowRangesArray.subArray(indexRect.startRt, indexRect.endRt, indexRect.startMz, indexRect.endMz);
        SparseRangesArrayInt newColArray = sparseColRangesArray.subArray(indexRect.startMz, indexRect.endMz, indexRect.startRt, indexRect.endRt);
        MSGrid newGrid = this.grid.getMSGrid(indexRect);

        return new MSImageIntSparse(newGrid, newRowArray, newColArray);
    }

    @Override
    public void appendImage(MSImage addedImage) {
        // Appending extends only the mz axis, so both images must share rt count and starting rt.
        if (grid.getRtCount() != addedImage.getRtCount()) {
            throw new RuntimeException("Can't apppend - wrong rt array size.");
        }
        if (getMinRt() != addedImage.getMinRt()) {
            throw new RuntimeException("Can't apppend - rts don't correspond.");
        }
        int newMzCount = grid.getMzCount() + addedImage.getGrid().getMzCount();
        int[] addedMZs = addedImage.getMzs();
        int[] newMzs = new int[newMzCount];

        SparseDataContainer<Integer> sparseAddedImage;

        // A dense image is first wrapped as a sparse one so both paths can join row and column
        // arrays the same way.
        if (addedImage instanceof SparseDataContainer) {
            sparseAddedImage = (SparseDataContainer) addedImage;
        } else {
            sparseAddedImage = new MSImageIntSparse(addedImage.getGrid(), (int[][]) addedImage.getIntensitiesAsObject());
        }

        SparseRangesArrayInt addedRowArray = (SparseRangesArrayInt) sparseAddedImage.getRowSparseArray();
        SparseRangesArrayInt addedColArray = (SparseRangesArrayInt) sparseAddedImage.getColSparseArray();

        // Example: this image covers mz 100 to 200 and the added one 300 to 400, so this image's
        // mzs come first. Row arrays are joined side by side, adding columns, and column arrays
        // stacked, adding rows.
        if (getMaxMz() < addedImage.getMinMz()) {
            System.arraycopy(grid.getMzs(), 0, newMzs, 0, grid.getMzCount());
            System.arraycopy(addedMZs, 0, newMzs, grid.getMzCount(), addedImage.getGrid().getMzCount());

            this.sparseRowRangesArray = SparseRangesArrayInt.appendLeftAndRight(sparseRowRangesArray, addedRowArray);
            this.sparseColRangesArray = SparseRangesArrayInt.appendTopAndBottom(sparseColRangesArray, addedColArray);
        } else if (addedImage.getMaxMz() < getMinMz()) {
            System.arraycopy(addedMZs, 0, newMzs, 0, addedImage.getGrid().getMzCount());
            System.arraycopy(grid.getMzs(), 0, newMzs, addedImage.getGrid().getMzCount(), grid.getMzCount());

            this.sparseRowRangesArray = SparseRangesArrayInt.appendLeftAndRight(addedRowArray, sparseRowRangesArray);
            this.sparseColRangesArray = SparseRangesArrayInt.appendTopAndBottom(addedColArray, sparseColRangesArray);
        } else {
            // Touching or overlapping mz ranges match neither strict comparison and are rejected.
            throw new RuntimeException("Can't apppend - mz ranges overlap.");
        }

        // The rebuilt grid keeps the rts and every other setting, swapping in only the merged mz
        // list.
        this.grid = new MSGrid(this.grid.getRts(),
                newMzs,
                grid.getMzChunkSize(),
                grid.getImageType(),
                grid.getTransformationType(),
                grid.getCompressionType(),
                grid.getDataType(),
                grid.isGlobalRtGrid());
        updateDimensions(grid);
    }

    @Override
    public MSSpectrum getTicSpectrum(MSIndexRect indexRect) {
        // Each mz row of the column array is summed over the rt range, giving one total per mz,
        // stored at offset i minus startMz.
        indexRect = grid.campMSIndexRect(indexRect);

        int mzCount = indexRect.getMzCount();
        float[] ticIntensities = new float[mzCount];
        int startMz = indexRect.startMz;
        int endMz = indexRect.endMz;

        int startRt = indexRect.startRt;
        int endRt = indexRect.endRt;

        for (int i = startMz; i < endMz; i++) {
            int destPosition = i - startMz;
            IntRangeValueProvider colIntRangeValueProvider = sparseColRangesArray.readRowRange(i, startRt, endRt);

            float sumValues = colIntRangeValueProvider.sumValues();
            ticIntensities[destPosition] = sumValues;
        }

        int[] mzs = grid.getMzs(startMz, endMz);

        return new MSSpectrum(mzs, ticIntensities, dataType);
    }

    @Override
    public MSSpectrum getBpiChromatogram(MSIndexRect indexRect) {
        // For each rt, the row is scanned over the mz range for its largest value and that value's
        // position.
        indexRect = grid.campMSIndexRect(indexRect);

        int rtCount = indexRect.getRtCount();

        float[] bpiIntensities = new float[rtCount];
        int[] bpiMzs = new int[rtCount];
        int startRt = indexRect.startRt;
        int endRt = indexRect.endRt;
        int[] mzs = grid.getMzs();
        for (int j = startRt; j < endRt; j++) {
            IntRangeValueProvider intRangeValueProvider = sparseRowRangesArray.readRowRange(j, indexRect.startMz, indexRect.endMz);
            IntRangeValueProvider.ValueAndIndex maxAndIndex = intRangeValueProvider.findMaxAndIndex();
            int max = maxAndIndex.value;
            int maxIndex = maxAndIndex.index;
            // A negative index means no maximum was found, and mz 0 is reported in that case.
            int mz = maxIndex>=0?mzs[maxIndex]:0;

            // The slots start at zero, so a row whose maximum is zero or below keeps intensity 0
            // and mz 0.
            if (bpiIntensities[j - startRt] < max) {
                bpiIntensities[j - startRt] = max;
                bpiMzs[j - startRt] = mz;
            }
        }
        return new MSSpectrum(SpectrumType.BPI_CHROMATOGRAM, grid.getRts(startRt, endRt), bpiMzs, bpiIntensities, dataType);
    }

    @Override
    public MSSpectrum getBpiSpectrum(MSIndexRect indexRect) {
        // Mirrors the BPI chromatogram on the other axis, taking each mz row's maximum over the rt
        // range from the column array.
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
            IntRangeValueProvider colIntRangeValueProvider = sparseColRangesArray.readRowRange(i, startRt, endRt);

            IntRangeValueProvider.ValueAndIndex maxAndIndex = colIntRangeValueProvider.findMaxAndIndex(0);
            bpiIntensities[destPosition] = maxAndIndex.value;
            // As in the chromatogram, a negative index yields rt 0 instead of indexing the rt
            // list.
            bpiRts[destPosition] = maxAndIndex.index>=0?rts[maxAndIndex.index]:0;

        }

        return new MSSpectrum(SpectrumType.BPI_SPECTRUM, bpiRts, grid.getMzs(startMz, endMz), bpiIntensities, dataType);
    }

    @Override
    public MSSpectrum getTicChromatogram(MSIndexRect indexRect) {
        // Each rt row is summed across the mz range; the two-argument MSSpectrum constructor is
        // used, so no data type is passed.
        indexRect = grid.campMSIndexRect(indexRect);

        int rtCount = indexRect.getRtCount();
        float[] ticIntensities = new float[rtCount];
        int startRt = indexRect.startRt;
        int endRt = indexRect.endRt;
        for (int j = startRt; j < endRt; j++) {
            IntRangeValueProvider intRangeValueProvider = sparseRowRangesArray.readRowRange(j,
                    indexRect.startMz,
                    indexRect.endMz);
            float sum = intRangeValueProvider.sumValues();
            ticIntensities[j - startRt] += sum;
        }

        return new MSSpectrum(grid.getRts(indexRect.startRt, indexRect.endRt), ticIntensities);
    }

    /**
     * The superclass reads the legacy format into the row array, and the column array must then be
     * rebuilt to match.
     */
    public void readIntensitiesFromLegacyData(File inFile) throws Exception {
        super.readAllIntensities(inFile);
        updateTransposedMatrix();
    }

    public void readIntensitiesFromLegacyData(File inFile, MSIndexRect indexRect) throws Exception {
        super.readIntensities(inFile, indexRect);
        updateTransposedMatrix();
    }

    @Override
    public void writeChunk(File outFile) throws IOException {
        // The layout matches readAllFromChunk: negated rt count, negated mz count, both compressed
        // lengths, then both byte arrays.
        final FileChannel outChannel = new FileOutputStream(outFile).getChannel();
        ArrayIntList intensities = sparseRowRangesArray.getValues();
        ArrayIntList indexes = sparseRowRangesArray.getOriginalIndexes();

        // Counts are written negated and the reader rejects positive values, so the sign marks a
        // sparse chunk. Example: 10 rts and 5 mzs are stored as -10 and -5.
        FileChannelHelper.writeInt(outChannel, -1 * grid.getRtCount());
        FileChannelHelper.writeInt(outChannel, -1 * grid.getMzCount());

        byte[] compressedIntensities = Snappy.compress(intensities.toIntArray());
        byte[] compressedIndexes = Snappy.compress(indexes.toIntArray());

        // Both lengths come before either payload so the reader can size each byte array before
        // reading it.
        FileChannelHelper.writeInt(outChannel, compressedIntensities.length);
        FileChannelHelper.writeInt(outChannel, compressedIndexes.length);
        FileChannelHelper.writeByteArray(outChannel, compressedIntensities);
        FileChannelHelper.writeByteArray(outChannel, compressedIndexes);

        closeOutChannel(outChannel);
    }

    @Override
    public float[] getRelativeMassError(MSIndexRect source, int targetMz, SpectrumType spectrumType) {
        MSGrid grid = getGrid();
        MSIndexRect indexRect = grid.campMSIndexRect(source);

        // An empty or inverted mz span returns null.
        int mzCount = indexRect.endMz - indexRect.startMz;
        if (mzCount > 0) {
            // The walk follows the longer axis. Example: 1000 rts by 20 mzs reads 18 column rows,
            // while 20 rts by 1000 mzs reads 20 row ranges.
            if ((indexRect.endRt - indexRect.startRt) > mzCount) {
                return errorsOptimizedForBigRtRange(targetMz, spectrumType, grid, indexRect);
            } else {
                return errorsOptimizedForBigMzRange(indexRect, targetMz, spectrumType);
            }
        }
        return null;
    }

    /**
     * Builds one error per rt by reading interior mz columns, startMz plus one to endMz minus two,
     * from the column array, keeping one running total and mean per rt.
     */
    private float[] errorsOptimizedForBigRtRange(int targetMz, SpectrumType spectrumType, MSGrid grid, MSIndexRect indexRect) {
        int[] gridMzs = grid.getMzs();
        int rtCount = indexRect.getRtCount();
        float[] mzError = new float[rtCount];
        int startRt = indexRect.startRt;
        int endRt = indexRect.endRt;

        double[] totalIntensities = new double[rtCount];
        double[] meanErrors = new double[rtCount];

        for (int i = indexRect.startMz + 1; i < indexRect.endMz - 1; i++) {

            IntRangeValueProvider provider = sparseColRangesArray.readRowRange(i, startRt, endRt);
            Iterator<Integer> iterator = provider.iterator();

            // position relative to startRt
            int j = 0;
            // j advances once per value yielded and serves as the offset from startRt into both
            // accumulators.
            while (iterator.hasNext()) {
                float currentIntensity = iterator.next();
                int currentMz = gridMzs[i];
                boolean newMax = false;

                // TIC mode adds every intensity to the total; any other type keeps only the
                // largest intensity seen so far for that rt.
                if (SpectrumType.TIC_CHROMATOGRAM.equals(spectrumType)) {
                    totalIntensities[j] += currentIntensity;
                } else {
                    if (currentIntensity > totalIntensities[j]) {
                        totalIntensities[j] = currentIntensity;
                        newMax = true;
                        // A new maximum resets the mean, so the update below sets it to exactly
                        // that peak's delta, because intensity over total is 1.
                        meanErrors[j] = 0;
                    }
                }

                if (SpectrumType.TIC_CHROMATOGRAM.equals(spectrumType) || newMax) {
                    if (totalIntensities[j] > 0) {
                        // The integer mz difference is scaled by MzConversion.INT, as the target
                        // is in the final division.
                        double deltaPeak = (currentMz - targetMz) / MzConversion.INT;
                        // Running weighted mean. Example: intensities 10 then 30 with deltas 0.002
                        // and 0.006 give 0.002, then 0.002 + 0.004 * 30 / 40 = 0.005.
                        meanErrors[j] += ((deltaPeak - meanErrors[j]) * currentIntensity / totalIntensities[j]);
                    }
                }

                j++;
            }
        }

        for (int j = startRt; j < endRt; j++) {
            double relativeMassError;
            // A zero target yields 0 instead of dividing by zero.
            if (targetMz == 0) {
                relativeMassError = 0;
            } else {
                // Dividing the mean offset by the scaled target mz turns it into an error relative
                // to that mass.
                relativeMassError = meanErrors[j - startRt] / (targetMz / MzConversion.INT);
            }

            mzError[j - startRt] = (float) relativeMassError;
        }
        return mzError;
    }

    /**
     * Same accumulation as the column-wise path but one rt row at a time, so a single total and
     * mean suffice per row.
     */
    private float[] errorsOptimizedForBigMzRange(MSIndexRect indexRect, int targetMz, SpectrumType spectrumType) {
        int rtCount = indexRect.getRtCount();
        float[] mzError = new float[rtCount];
        int startRt = indexRect.startRt;
        int endRt = indexRect.endRt;
        int[] gridMzs = getGrid().getMzs();

        for (int j = startRt; j < endRt; j++) {
            double totalIntensity = 0;
            double meanError = 0;

            IntRangeValueProvider provider = sparseRowRangesArray.readRowRange(j, indexRect.startMz + 1, indexRect.endMz - 1);
            Iterator<Integer> iterator = provider.iterator();

            // i starts at the first interior mz and advances with each yielded value, so it
            // indexes the grid's mz list absolutely.
            int i = indexRect.startMz + 1;
            while (iterator.hasNext()) {
                float currentIntensity = iterator.next();
                int currentMz = gridMzs[i];
                boolean newMax = false;

                if (SpectrumType.TIC_CHROMATOGRAM.equals(spectrumType)) {
                    totalIntensity += currentIntensity;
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
                        meanError += ((deltaPeak - meanError) * currentIntensity / totalIntensity);
                    }
                }

                i++;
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
    public List<Integer> getValues() {
        // Returns the row array's value list, the same list writeChunk compresses.
        return sparseRowRangesArray.getValues();
    }

    @Override
    public List<Integer> getIndexes() {
        // These indexes pair with getValues and are what writeChunk stores alongside the values.
        return sparseRowRangesArray.getOriginalIndexes();
    }

    @Override
    public SparseRangesArrayInt getRowSparseArray() {
        // Read by appendImage when this image is the one being appended.
        return sparseRowRangesArray;
    }

    @Override
    public SparseRangesArray<Integer> getColSparseArray() {
        return sparseColRangesArray;
    }

    @Override
    public boolean equals(Object o) {
        // Compares dimensions and both sparse arrays only; grid and dense cache are not part of
        // equality.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MSImageIntSparse that = (MSImageIntSparse) o;

        if (rowCount != that.rowCount) return false;
        if (colCount != that.colCount) return false;
        if (sparseRowRangesArray != null ? !sparseRowRangesArray.equals(that.sparseRowRangesArray) : that.sparseRowRangesArray != null)
            return false;
        return sparseColRangesArray != null ? sparseColRangesArray.equals(that.sparseColRangesArray) : that.sparseColRangesArray == null;

    }

    @Override
    public int hashCode() {
        // Combines the same four fields equals compares, so equal images hash alike.
        int result = rowCount;
        result = 31 * result + colCount;
        result = 31 * result + (sparseRowRangesArray != null ? sparseRowRangesArray.hashCode() : 0);
        result = 31 * result + (sparseColRangesArray != null ? sparseColRangesArray.hashCode() : 0);
        return result;
    }

    private SparseRangesArrayInt readAllFromChunk(File inFile) throws IOException {
        // The try-with-resources closes the channel even when a count check throws.
        try (FileChannel inputChannel = new FileInputStream(inFile).getChannel()) {

            int rtCount = FileChannelHelper.readInt(inputChannel);
            // A positive count means the file is not a sparse chunk; a zero or negative count is
            // negated back to its size.
            if (rtCount > 0) {
                throw new RuntimeException("Sparse images have negative rt count value written to file. Got: " + rtCount);
            } else {
                rtCount *= -1;
            }

            // Counts must match the current grid exactly, so readIntensities always decodes the
            // full chunk and slices it afterwards.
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

            // Both lengths precede both payloads, matching the order writeChunk wrote them.
            int compressedIntensitiesByteCount = FileChannelHelper.readInt(inputChannel);
            int compressedIndexesByteCount = FileChannelHelper.readInt(inputChannel);
            byte[] compressedIntensities = FileChannelHelper.readByteArray(inputChannel, compressedIntensitiesByteCount);
            byte[] compressedIndexes = FileChannelHelper.readByteArray(inputChannel, compressedIndexesByteCount);

            int[] intensities = Snappy.uncompressIntArray(compressedIntensities);
            int[] indexes = Snappy.uncompressIntArray(compressedIndexes);

            // The array is sized from the counts just read from the file, which the checks above
            // matched to the grid.
            return new SparseRangesArrayInt(rtCount, mzCount,
                    new ArrayIntList(intensities),
                    new ArrayIntList(indexes));
        }
    }

    private void updateDimensions(MSGrid grid) {
        // rt count becomes rows and mz count columns, matching the row array's orientation.
        this.rowCount = grid.getRtCount();
        this.colCount = grid.getMzCount();
    }

    private int[][] inflatedArray() {
        // The dense copy is rebuilt only when it is missing or its dimensions no longer match the
        // row array. It is also dropped whenever updateTransposedMatrix rebuilds the column array.
        if (inflatedArray == null || inflatedArray.length != sparseRowRangesArray.getOriginalRowCount() ||
                inflatedArray[0].length != sparseRowRangesArray.getOriginalColCount()) {
            this.inflatedArray = sparseRowRangesArray.inflate();
        }
        return inflatedArray;
    }
}
