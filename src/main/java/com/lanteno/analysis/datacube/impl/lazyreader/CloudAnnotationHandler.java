/*
 * Reads data cube annotation columns from a content file held in cloud storage. The trimmed reads
 * fetch only the bytes they need through a CloudLazyChannel. They read the fixed header and the
 * class names, column names and indexes, then work out the byte offsets of the requested rows, or
 * of a whole column when more than 1000 rows are asked for, and then read each column's attributes
 * from an offset table at the end of the file. Copying into the result lists is deferred until
 * every read has been resolved, and separately stored text is then filled in from local strings
 * files. Every other read downloads the whole content file and delegates to
 * DefaultAnnotationHandler, and writing always throws.
 */
package com.lanteno.analysis.datacube.impl.lazyreader;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.lanteno.analysis.datacube.DataCubeException;
import com.lanteno.analysis.datacube.impl.AnnotationPositions;
import com.lanteno.analysis.datacube.impl.CloudDataCubeDownloader;
import com.lanteno.analysis.datacube.impl.SkipColumn;
import com.lanteno.analysis.datacube.impl.StringsHeader;
import com.lanteno.analysis.datacube.impl.TextDataColumnItem;
import com.lanteno.analysis.datacube.internal.DataColumn;
import com.lanteno.analysis.datacube.internal.DataContainerStorageFiles;
import com.lanteno.analysis.datacube.internal.DataCubeAnnotationHandler;
import com.lanteno.analysis.datacube.internal.impl.DefaultAnnotationHandler;
import com.lanteno.analysis.datacube.internal.util.ArrayPersistenceUtils.StringsStorageDetails;
import com.lanteno.analysis.storage.cloud.CloudStorageService;
import com.lanteno.common.io.FileChannelHelper;
import com.lanteno.datacube.impl.LongText;
import com.lanteno.utils.PrimitiveLists;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.apache.commons.io.Charsets;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.log4j.Logger;
import org.joda.primitives.list.PrimitiveList;

import static com.google.common.base.Optional.of;
import static com.google.common.collect.Maps.newHashMap;
import static com.lanteno.analysis.datacube.internal.util.ArrayPersistenceUtils.StringsStorageDetails.parseStringStorageDetails;
import static com.lanteno.analysis.datacube.internal.util.ArrayPersistenceUtils.determineSizeInBytes;
import static com.lanteno.analysis.datacube.internal.util.ArrayPersistenceUtils.determineSizeInBytesForTextType;
import static com.lanteno.analysis.datacube.internal.util.ArrayPersistenceUtils.readPrimitiveListOfTextType;
import static com.lanteno.analysis.datacube.internal.util.ArrayPersistenceUtils.readPrimitiveListOfType;
import static com.lanteno.common.io.FileChannelHelper.readByteArray;
import static com.lanteno.common.io.FileChannelHelper.readInt;
import static com.lanteno.common.io.FileChannelHelper.readLong;
import static com.lanteno.common.io.FileChannelHelper.readLongArray;
import static com.lanteno.utils.PrimitiveLists.getPrefilledStringPrimitiveList;
import static java.util.Arrays.binarySearch;
import static java.util.Arrays.copyOfRange;

/**
 * Implements DataCubeAnnotationHandler in two ways: ranged lazy reads for the trimmed methods, and
 * a full download followed by a local read for the rest.
 */
public class CloudAnnotationHandler implements DataCubeAnnotationHandler {
    /**
     * Width in characters of a String value stored inline in the content file, and the default
     * width of a LongText value that has no persisted length; stringLengthToLengthInBytes turns 50
     * characters into 100 bytes.
     */
    public static final int ANNOTATION_HANDLER_STRING_LENGTH = 50;

    private static final Logger LOGGER = Logger.getLogger(CloudAnnotationHandler.class);

    /**
     * Passed to every CloudLazyChannel created by doReadAnnotationsTrimmed, so the trimmed reads
     * go through it instead of downloading the file.
     */
    private final CloudStorageService cloudStorageService;
    /**
     * Used only by triggerFullDownload, before delegating to the local handler.
     */
    private final CloudDataCubeDownloader cloudDataCubeDownloader;

    public CloudAnnotationHandler(CloudStorageService cloudStorageService,
                                  CloudDataCubeDownloader cloudDataCubeDownloader) {
        this.cloudStorageService = cloudStorageService;
        this.cloudDataCubeDownloader = cloudDataCubeDownloader;
    }

    /**
     * Calls get on each lazy result in order and appends the values, so the target list keeps the
     * file order. The lazy reads must already be resolvable when this runs.
     */
    private static <T> void unlazyCollection(List<LazyReadResult<T>> sourceLazyCollection, List<T> targetCollection) {
        for (LazyReadResult<T> lazyResult : sourceLazyCollection) {
            targetCollection.add(lazyResult.get());
        }
    }

    /**
     * Wraps a data array with its stored annotation index and name, and appends it to the result
     * list. The created column is returned so the caller can register it for later text filling.
     */
    private static DataColumn addColumn(List<DataColumn> dataColumns, PrimitiveList dataArray, int index,
                                        String name) {
        DataColumn dataColumn = new DataColumn(index, name, dataArray);
        dataColumns.add(dataColumn);
        return dataColumn;
    }

    /**
     * Registers a column for the strings pass only when it is a text type persisted separately.
     * Its data array then holds string lengths that fillDataColumnsWithStringValues later replaces
     * with values converted by getValueInitialTextClass. Non-text and inline text columns are left
     * out.
     */
    private static void putStringColumn(Map<String, TextDataColumnItem> columnsToSpecifyTextData,
                                        Optional<StringsStorageDetails> stringsStorageDetailsOptional,
                                        DataColumn dataColumn) {
        if (stringsStorageDetailsOptional.isPresent()) {
            StringsStorageDetails stringsStorageDetails = stringsStorageDetailsOptional.get();
            if (stringsStorageDetails.persistedSeparately) {
                columnsToSpecifyTextData.put(dataColumn.getName(), new TextDataColumnItem(dataColumn, getValueInitialTextClass(stringsStorageDetails.clazz)));
            }
        }
    }

    private static PrimitiveList readWholeList(FileChannel channel, int dataColumnSize, String className, Optional<StringsStorageDetails> stringsStorageDetailsOptional) throws IOException {
        final PrimitiveList wholeList;
        if (stringsStorageDetailsOptional.isPresent()) {
            StringsStorageDetails stringsStorageDetails = stringsStorageDetailsOptional.get();
            wholeList = readPrimitiveListOfTextType(channel, stringsStorageDetails, dataColumnSize);
        } else {
            wholeList = readPrimitiveListOfType(channel, className, dataColumnSize);
        }
        return wholeList;
    }

    /**
     * Sums the byte sizes of the data arrays stored before the given annotation index, each being
     * its per-value size times dataColumnSize. The loop stops at the smaller of the index and the
     * class name count, so passing classNames.size() gives the size of all arrays. For example,
     * with an int column and a double column before it and 1000 rows, the result is 4*1000 +
     * 8*1000 = 12000. A negative per-value size throws DataCubeException.
     */
    private static long determineSkippedArraysSize(Integer index, List<String> classNames, int dataColumnSize) {
        long toSkip = 0;
        for (int i = 0; i < classNames.size() && i < index; i++) {
            String className = classNames.get(i);
            Optional<StringsStorageDetails> stringsStorageDetails = parseStringStorageDetails(className);
            final long dataTypeSize;
            if (stringsStorageDetails.isPresent()) {
                dataTypeSize = determineSizeInBytesForTextType(stringsStorageDetails.get());
            } else {
                dataTypeSize = determineSizeInBytes(className);
            }
            if (dataTypeSize < 0) {
                throw new DataCubeException("determineSizeInBytes works incorrect: returns:" + dataTypeSize);
            }
            toSkip += dataTypeSize * dataColumnSize;
        }
        return toSkip;
    }

    private static List<Long> readOffsets(FileChannel channel, int count) throws IOException {
        List<Long> offsets = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            long offset = readLong(channel);
            offsets.add(offset);
        }
        return offsets;
    }

    /**
     * Issues count sequential long reads from the current channel position. This is how
     * readFromTheEndLazy reads one offset per annotation.
     */
    private static List<LazyReadResult<Long>> readOffsetsLazy(CloudLazyChannel channel, int count) throws IOException {
        List<LazyReadResult<Long>> offsets = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            LazyReadResult<Long> offset = channel.readLong();
            offsets.add(offset);
        }
        return offsets;
    }

    private static void setRowPosition(FileChannel channel,
                                       int dataColumnSize,
                                       List<String> classNames,
                                       int headerSize,
                                       int sizeOfOtherFields,
                                       int dataArrayIndex,
                                       int sizeOfDataType,
                                       long rowIndex) throws IOException {
        long previousArraysSize = determineSkippedArraysSize(dataArrayIndex, classNames, dataColumnSize);
        long position = previousArraysSize + headerSize + sizeOfOtherFields + rowIndex * sizeOfDataType;
        checkPosition(position);
        channel.position(position);
    }

    /**
     * A negative position means the size or offset arithmetic produced an impossible value, so
     * this throws before the channel is moved there.
     */
    private static void checkPosition(long position) {
        if (position < 0) {
            throw new DataCubeException("Calculated position is incorrect: returns:" + position);
        }
    }

    private static void setRowPosition(FileChannel channel,
                                       List<String> classNames,
                                       int dataColumnSize,
                                       int headerSize,
                                       int sizeOfOtherFields,
                                       int dataArrayIndex) throws IOException {
        long previousArraysSize = determineSkippedArraysSize(dataArrayIndex, classNames, dataColumnSize);
        long position = previousArraysSize + headerSize + sizeOfOtherFields;
        checkPosition(position);
        channel.position(position);
    }

    /**
     * Moves to one row of one column. The position is the preceding arrays, plus the 12-byte
     * header, plus the name and index fields, plus rowIndex times the value width. For example,
     * with 3 annotations of 50 characters the fields take 3*(100+100+4) = 612 bytes. Row 7 of a
     * long column preceded by 12000 bytes of arrays then sits at 12000 + 12 + 612 + 7*8 = 12680.
     */
    private static void setRowPositionLazy(CloudLazyChannel channel,
                                           int dataColumnSize,
                                           List<String> classNames,
                                           int headerSize,
                                           int sizeOfOtherFields,
                                           int dataArrayIndex,
                                           int sizeOfDataType,
                                           long rowIndex) throws IOException {
        long previousArraysSize = determineSkippedArraysSize(dataArrayIndex, classNames, dataColumnSize);
        long position = previousArraysSize + headerSize + sizeOfOtherFields + rowIndex * sizeOfDataType;
        checkPosition(position);
        channel.position(position);
    }

    /**
     * Moves to the first value of a column, using the same formula as the per-row overload with
     * rowIndex 0. It is used before reading a whole column at once.
     */
    private static void setRowPositionLazy(CloudLazyChannel channel,
                                           List<String> classNames,
                                           int dataColumnSize,
                                           int headerSize,
                                           int sizeOfOtherFields,
                                           int dataArrayIndex) throws IOException {
        long previousArraysSize = determineSkippedArraysSize(dataArrayIndex, classNames, dataColumnSize);
        long position = previousArraysSize + headerSize + sizeOfOtherFields;
        checkPosition(position);
        channel.position(position);
    }

    private static void skip(FileChannel channel,
                             int dataColumnSize,
                             String className,
                             Optional<StringsStorageDetails> stringsStorageDetailsOptional) throws IOException {
        int sizeInBytes = stringsStorageDetailsOptional.isPresent()
                ? determineSizeInBytesForTextType(stringsStorageDetailsOptional.get())
                : determineSizeInBytes(className);
        long dataSize = sizeInBytes * dataColumnSize;
        long currentPosition = channel.position();
        channel.position(currentPosition + dataSize);
    }

    /**
     * Moves the channel past one whole column of dataColumnSize values of the given class,
     * relative to the current position.
     */
    private static void skipLazy(CloudLazyChannel channel,
                                 int dataColumnSize,
                                 String className,
                                 Optional<StringsStorageDetails> stringsStorageDetailsOptional) throws IOException {
        int sizeInBytes = stringsStorageDetailsOptional.isPresent()
                ? determineSizeInBytesForTextType(stringsStorageDetailsOptional.get())
                : determineSizeInBytes(className);
        long dataSize = sizeInBytes * dataColumnSize;
        long currentPosition = channel.getCurrentPosition();
        channel.position(currentPosition + dataSize);
    }

    private static List<Integer> getRowIndexesToRead(List<Long> grid, List<Long> itemIds) {
        List<Integer> rowIndexesToRead = new ArrayList<>(itemIds.size());
        final Long lastGridValue;
        if (grid.size() > 0) {
            lastGridValue = grid.get(grid.size() - 1);
        } else {
            lastGridValue = null;
        }
        if (lastGridValue != null && lastGridValue == grid.size() - 1 && grid.get(0) == 0) {
            //Means that grid is complete from 0 to ... and we can just read by indexes
            for (Long id : itemIds) {
                if (id > lastGridValue || id < 0) {
                    throw new IllegalArgumentException("Cannot find annotation with ID: " + id);
                }
                rowIndexesToRead.add(id.intValue());
            }
        } else {
            long[] gridPrimitive = ArrayUtils.toPrimitive(grid.toArray(new Long[grid.size()]));
            if (gridPrimitive.length != 0) {
                for (Long id : itemIds) {
                    int index = binarySearch(gridPrimitive, id);
                    if (index < 0) {
                        throw new IllegalArgumentException("Cannot find annotation with ID: " + id);
                    }
                    rowIndexesToRead.add(index);
                }
            }
        }
        return rowIndexesToRead;
    }

    /**
     * The strings header file starts with two ints, the row count and the annotation count. After
     * them come rowsCount*annotationsCount longs, which AnnotationPositions indexes by row and
     * text column to give start offsets in the strings content file.
     */
    private static StringsHeader createStringsPositionsByRowIndexMap(File stringsHeader) throws IOException {
        try (FileInputStream stringsHeaderStream = new FileInputStream(stringsHeader);
             FileChannel stringsHeaderChannel = stringsHeaderStream.getChannel()) {
            int rowsCount = readInt(stringsHeaderChannel);
            int annotationsCount = readInt(stringsHeaderChannel);
            long[] allPositions = readLongArray(stringsHeaderChannel, rowsCount * annotationsCount);
            AnnotationPositions annotationPositions = new AnnotationPositions(allPositions, annotationsCount);
            return new StringsHeader(rowsCount, annotationPositions);
        }
    }

    private static Function<Object, String> getObtainStringFunction(final Class dataClass) {
        if (String.class.equals(dataClass)) {
            return (Function<Object, String>) s -> (String) s;
        } else if (dataClass.getName().contains("LongText")) {
            return o -> ((LongText) o).getValue();
        } else {
            throw new IllegalStateException("Can't get a string for type: " + dataClass);
        }
    }

    /**
     * Builds the converter from a decoded string back to the column's declared type. String passes
     * the value through, and any class whose name contains LongText wraps it in a LongText. Any
     * other class throws IllegalStateException.
     */
    private static Function<String, Object> getValueInitialTextClass(final Class dataClass) {
        if (String.class.equals(dataClass)) {
            return (Function<String, Object>) s -> s;
        } else if (dataClass.getName().contains("LongText")) {
            return (Function<String, Object>) s -> new LongText(s);
        } else {
            throw new IllegalStateException("Can't get a string for type: " + dataClass);
        }
    }

    /**
     * Picks the channel read for one value from the boxed or primitive class name. The channel
     * advances by that type's width at once, while the value is produced only on get.
     */
    public static LazyReadResult readObjectOfTypeLazy(final LazyChannel channel, String className) throws IOException {
        if (int.class.getName().equals(className) || Integer.class.getName().equals(className)) {
            return channel.readInt();
        } else if (byte.class.getName().equals(className) || Byte.class.getName().equals(className)) {
            return channel.readByte();
        } else if (long.class.getName().equals(className) || Long.class.getName().equals(className)) {
            return channel.readLong();
        } else if (float.class.getName().equals(className) || Float.class.getName().equals(className)) {
            return channel.readFloat();
        } else if (double.class.getName().equals(className) || Double.class.getName().equals(className)) {
            return channel.readDouble();
        } else if (boolean.class.getName().equals(className) || Boolean.class.getName().equals(className)) {
            // Booleans are stored as one byte, and only the byte value 1 reads as true; every
            // other byte value reads as false.
            final LazyReadResult<Byte> lazyByte = channel.readByte();
            return new LazyReadResult<Boolean>() {
                @Override
                public Boolean get() {
                    return lazyByte.get() == 1;
                }
            };
        } else {
            throw new IllegalArgumentException("Unsupported type: " + className);
        }
    }

    /**
     * An attribute value is stored as an int byte length followed by that many bytes of Java
     * serialization. Both reads are resolved at once with get. A class that cannot be found yields
     * null, and the caller logs and skips it. Other IOExceptions propagate.
     */
    private static Serializable readSerializableLazy(CloudLazyChannel channel) throws IOException {
        int objectSize = channel.readInt().get();
        byte[] bytes = channel.readByteArray(objectSize).get();
        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        ObjectInputStream objectStream = new ObjectInputStream(in);
        try {
            Object object = objectStream.readObject();
            return (Serializable) object;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Chooses the whole-column lazy reader for a primitive or boxed class name, so that one read
     * covers dataColumnSize values. Unknown names throw IllegalArgumentException.
     */
    public static List<LazyReadResult> readPrimitiveListOfTypeLazy(final LazyChannel channel, String className,
                                                                    final int dataColumnSize) throws IOException {
        if (int.class.getName().equals(className) || Integer.class.getName().equals(className)) {
            return readIntArrayLazy(channel, dataColumnSize);
        } else if (byte.class.getName().equals(className) || Byte.class.getName().equals(className)) {
            return readByteArrayLazy(channel, dataColumnSize);
        } else if (long.class.getName().equals(className) || Long.class.getName().equals(className)) {
            return readLongArrayLazy(channel, dataColumnSize);
        } else if (float.class.getName().equals(className) || Float.class.getName().equals(className)) {
            return readFloatArrayLazy(channel, dataColumnSize);
        } else if (double.class.getName().equals(className) || Double.class.getName().equals(className)) {
            return readDoubleArrayLazy(channel, dataColumnSize);
        } else if (boolean.class.getName().equals(className) || Boolean.class.getName().equals(className)) {
            return readBooleanArrayLazy(channel, dataColumnSize);
        } else {
            throw new IllegalArgumentException("Error reading primitive list from file. Unsupported type: " + className);
        }
    }

    /**
     * Issues a single read of the whole int array and returns a list whose get(index) lazily picks
     * one element. The returned ArrayList subclass holds no elements, so size() is 0 and iteration
     * yields nothing, and callers must use get(int) only. The index is bounds-checked only when
     * the returned result is evaluated. The sibling readers below follow the same pattern.
     */
    private static List<LazyReadResult> readIntArrayLazy(final LazyChannel channel, final int dataColumnSize) {
        final LazyReadResult<int[]> lazyIntArray = channel.readIntArray(dataColumnSize);
        return new ArrayList<LazyReadResult>() {
            @Override
            public LazyReadResult get(int index) {
                return () -> lazyIntArray.get()[index];
            }
        };
    }

    private static List<LazyReadResult> readByteArrayLazy(final LazyChannel channel, final int dataColumnSize) {
        final LazyReadResult<byte[]> lazyIntArray = channel.readByteArray(dataColumnSize);
        return new ArrayList<LazyReadResult>() {
            @Override
            public LazyReadResult get(int index) {
                return () -> lazyIntArray.get()[index];
            }
        };
    }

    private static List<LazyReadResult> readLongArrayLazy(final LazyChannel channel, final int dataColumnSize) {
        final LazyReadResult<long[]> lazyIntArray = channel.readLongArray(dataColumnSize);
        return new ArrayList<LazyReadResult>() {
            @Override
            public LazyReadResult get(int index) {
                return () -> lazyIntArray.get()[index];
            }
        };
    }

    private static List<LazyReadResult> readFloatArrayLazy(final LazyChannel channel, final int dataColumnSize) {
        final LazyReadResult<float[]> lazyIntArray = channel.readFloatArray(dataColumnSize);
        return new ArrayList<LazyReadResult>() {
            @Override
            public LazyReadResult get(int index) {
                return () -> lazyIntArray.get()[index];
            }
        };
    }

    private static List<LazyReadResult> readDoubleArrayLazy(final LazyChannel channel, final int dataColumnSize) {
        final LazyReadResult<double[]> lazyIntArray = channel.readDoubleArray(dataColumnSize);
        return new ArrayList<LazyReadResult>() {
            @Override
            public LazyReadResult get(int index) {
                return () -> lazyIntArray.get()[index];
            }
        };
    }

    /**
     * Reads the column as bytes and maps each element to true only when it equals 1, as
     * readObjectOfTypeLazy does for single values.
     */
    private static List<LazyReadResult> readBooleanArrayLazy(final LazyChannel channel, final int dataColumnSize) {
        final LazyReadResult<byte[]> lazyIntArray = channel.readByteArray(dataColumnSize);
        return new ArrayList<LazyReadResult>() {
            @Override
            public LazyReadResult get(int index) {
                return () -> lazyIntArray.get()[index] == 1;
            }
        };
    }

    /**
     * Always throws NotImplementedException; persisting has to be done by a local handler.
     */
    @Override
    public void writeAnnotations(DataContainerStorageFiles targetFiles, List<DataColumn> annotationInfo) throws IOException {
        throw new NotImplementedException("Cloud annotation handler is not able to persist annotations. Use local annotation handler and upload the data manually instead");
    }

    /**
     * Every non-trimmed read first downloads the whole content file and then lets a fresh
     * DefaultAnnotationHandler read the local copy. These overloads differ only in the arguments
     * they pass on.
     */
    @Override
    public List<DataColumn> readAnnotations(DataContainerStorageFiles targetFiles) throws IOException {
        triggerFullDownload(targetFiles);
        return localHandler().readAnnotations(targetFiles);
    }

    @Override
    public List<DataColumn> readAnnotations(DataContainerStorageFiles targetFiles, Set<String> columnNamesToRead) throws IOException {
        triggerFullDownload(targetFiles);
        return localHandler().readAnnotations(targetFiles, columnNamesToRead);
    }

    @Override
    public List<DataColumn> readAnnotations(DataContainerStorageFiles targetFiles, List<Long> grid, SortedSet<Long> itemIds) throws IOException {
        triggerFullDownload(targetFiles);
        return localHandler().readAnnotations(targetFiles, grid, itemIds);
    }

    @Override
    public List<DataColumn> readAnnotations(DataContainerStorageFiles targetFiles, List<Long> grid, List<Long> itemIds) throws IOException {
        triggerFullDownload(targetFiles);
        return localHandler().readAnnotations(targetFiles, grid, itemIds);
    }

    @Override
    public List<DataColumn> readAnnotations(DataContainerStorageFiles targetFiles, List<Long> grid, SortedSet<Long> itemIds, Set<String> columnNamesToRead) throws IOException {
        triggerFullDownload(targetFiles);
        return localHandler().readAnnotations(targetFiles, grid, itemIds, columnNamesToRead);
    }

    @Override
    public List<DataColumn> readAnnotations(DataContainerStorageFiles targetFiles, List<Long> grid, List<Long> itemIds, Set<String> columnNamesToRead) throws IOException {
        triggerFullDownload(targetFiles);
        return localHandler().readAnnotations(targetFiles, grid, itemIds, columnNamesToRead);
    }

    /**
     * Passing null as the skip rule makes doReadAnnotationsTrimmed read every column.
     */
    @Override
    public List<DataColumn> readAnnotationsTrimmed(DataContainerStorageFiles targetFiles, List<Integer> itemIndexes) throws IOException {
        return doReadAnnotationsTrimmed(targetFiles, itemIndexes, null);
    }

    @Override
    public List<DataColumn> readAnnotationsTrimmed(DataContainerStorageFiles targetFiles, List<Integer> itemIndexes, Set<String> columnNamesToRead) throws IOException {
        // A column is skipped only when a name set is given and does not contain it; a null set
        // reads all columns.
        return doReadAnnotationsTrimmed(targetFiles, itemIndexes, columnName -> columnNamesToRead != null && !columnNamesToRead.contains(columnName));
    }

    /**
     * Registers the content file's cloud reference and its local target with the downloader, then
     * runs the download. It must complete before the local handler opens the file.
     */
    private void triggerFullDownload(DataContainerStorageFiles targetFiles) {
        cloudDataCubeDownloader.addFile(targetFiles.contentRef, targetFiles.content);
        cloudDataCubeDownloader.download();
    }

    /**
     * The result has one DataColumn per read, non-null column, in file order. Each column holds
     * one value per entry of itemIndexes, in the order of that list. Reads are issued in three
     * phases: the header fields, then the row data and attributes, and only after the second
     * executeAllPending are the values copied into the arrays. Text persisted separately is filled
     * in last from the local strings files.
     */
    protected List<DataColumn> doReadAnnotationsTrimmed(DataContainerStorageFiles targetFiles, List<Integer> itemIndexes, SkipColumn skipColumn) throws IOException {
        // The file starts with three ints: annotation count, rows per column and string length in
        // characters. These account for the headerSize of 12 used below.
        CloudLazyChannel cloudLazyChannel = new CloudLazyChannel(targetFiles.contentRef, cloudStorageService, 10);
        LazyReadResult<Integer> totalAnnotationsRes = cloudLazyChannel.readInt();
        LazyReadResult<Integer> dataColumnSizeRes = cloudLazyChannel.readInt();
        LazyReadResult<Integer> stringLengthRes = cloudLazyChannel.readInt();

        // These three values must be resolved before anything else, because every later size and
        // offset depends on them.
        int totalAnnotations = totalAnnotationsRes.get();
        int dataColumnSize = dataColumnSizeRes.get();
        int stringLength = stringLengthRes.get();

        // Header strings are fixed-width UTF-16 fields, for example 50 characters taking 100
        // bytes.
        int stringLengthInBytes = stringLengthToLengthInBytes(stringLength);

        List<DataColumn> dataColumns = new ArrayList<>(totalAnnotations);
        // Keyed by column name; holds only the requested columns whose text is stored in the
        // separate strings file.
        Map<String, TextDataColumnItem> columnsToSpecifyTextData = Maps.newHashMap();
        // Holds every separately persisted text column in file order, skipped ones included,
        // because the strings header numbers its columns over all of them. A LinkedHashSet keeps
        // that insertion order.
        Set<String> textColumnsPersistedSeparately = Sets.newLinkedHashSet();
        final List<String> classNames = new ArrayList<>(totalAnnotations);
        final List<String> columnNames = new ArrayList<>(totalAnnotations);
        final List<Integer> indexes = new ArrayList<>(totalAnnotations);
        // Maps each result column back to its original annotation index, which is needed to look
        // up its entry in the offset table.
        final List<Integer> readColumnIndexes = new ArrayList<>(totalAnnotations);

        final List<LazyReadResult<String>> lazyClassNames = new ArrayList<>(totalAnnotations);
        final List<LazyReadResult<String>> lazyColumnNames = new ArrayList<>(totalAnnotations);
        final List<LazyReadResult<Integer>> lazyIndexes = new ArrayList<>(totalAnnotations);


        // The class names come first, then the column names, then one int index per annotation.
        // The reads are issued in that order so the channel walks the header sequentially.
        for (int i = 0; i < totalAnnotations; i++) {
            LazyReadResult<String> lazyClassName = readString(cloudLazyChannel, stringLengthInBytes);
            lazyClassNames.add(lazyClassName);
        }
        // Each binding copies resolved values into a result array. They are run only after the
        // final executeAllPending, so that no get happens on a read that is still pending.
        List<PostponedBinding> postponedBindings = new LinkedList<>();
        int headerSize = 12;
        int classNameFieldSize = stringLengthInBytes;
        int columnNameFieldSize = stringLengthInBytes;
        int indexFieldSize = 4;
        //Read header in lazy way
        for (int i = 0; i < totalAnnotations; i++) {
            lazyColumnNames.add(readString(cloudLazyChannel, stringLengthInBytes));
        }
        for (int i = 0; i < totalAnnotations; i++) {
            lazyIndexes.add(cloudLazyChannel.readInt());
        }
        // The total width of the name and index fields, for example 3*(100+100+4) = 612 bytes.
        // Column data starts at headerSize plus this value.
        int sizeOfOtherFields = totalAnnotations * (classNameFieldSize + columnNameFieldSize + indexFieldSize);
        // All header reads are issued before this call, and get is used on them only after it.
        cloudLazyChannel.executeAllPending();
        unlazyCollection(lazyClassNames, classNames);
        unlazyCollection(lazyColumnNames, columnNames);
        unlazyCollection(lazyIndexes, indexes);


        for (int dataArrayIndex = 0; dataArrayIndex < totalAnnotations; dataArrayIndex++) {
            String columnName = columnNames.get(dataArrayIndex);
            String className = classNames.get(dataArrayIndex);
            Optional<StringsStorageDetails> stringsStorageDetailsOptional = parseStringStorageDetails(className);
            // This check runs before the skip rule so that skipped text columns still count toward
            // the strings header column numbering.
            if (stringsStorageDetailsOptional.isPresent() && stringsStorageDetailsOptional.get().persistedSeparately) {
                textColumnsPersistedSeparately.add(columnName);
            }
            // Skipped columns produce no DataColumn and no entry in readColumnIndexes.
            if (skipColumn != null && skipColumn.skip(columnName)) {
                skipLazy(cloudLazyChannel, dataColumnSize, className, stringsStorageDetailsOptional);
            } else {
                // Columns of class __NULL__ are not read and are left out of the result.
                if (!className.equals("__NULL__")) {
                    final int sizeOfDataType;
                    if (stringsStorageDetailsOptional.isPresent()) {
                        sizeOfDataType = determineSizeInBytesForTextType(stringsStorageDetailsOptional.get());
                    } else {
                        sizeOfDataType = determineSizeInBytes(className);
                    }
                    //read data
                    final PrimitiveList dataArray = PrimitiveLists.prefilledListOfType(className, itemIndexes.size(), stringsStorageDetailsOptional);
                    // For more than 1000 requested rows, the whole column is fetched with one read
                    // and the rows are picked afterwards. Otherwise one positioned read is issued
                    // per requested row.
                    if (itemIndexes.size() > 1000) {
                        setRowPositionLazy(cloudLazyChannel, classNames, dataColumnSize, headerSize, sizeOfOtherFields, dataArrayIndex);
                        final List<LazyReadResult> wholeList = readWholeListLazy(cloudLazyChannel, dataColumnSize, className, stringsStorageDetailsOptional);
                        // Each requested row index must be below dataColumnSize, since it indexes
                        // the whole-column list when the binding runs.
                        postponedBindings.add(() -> {
                            for (int index = 0; index < itemIndexes.size(); index++) {
                                Integer rowIndex = itemIndexes.get(index);
                                dataArray.set(index, wholeList.get(rowIndex).get());
                            }
                        });
                    } else {
                        // Each value is read at an absolute position computed from its row, so
                        // requested rows may come in any order or repeat.
                        for (int i = 0; i < itemIndexes.size(); i++) {
                            setRowPositionLazy(cloudLazyChannel, dataColumnSize, classNames, headerSize, sizeOfOtherFields, dataArrayIndex, sizeOfDataType, itemIndexes.get(i));
                            final LazyReadResult obj = stringsStorageDetailsOptional.isPresent()
                                    ? readObjectOfTextTypeLazy(cloudLazyChannel, stringsStorageDetailsOptional.get())
                                    : readObjectOfTypeLazy(cloudLazyChannel, className);
                            // A copy of the loop counter that the lambda can capture.
                            int targetIndex = i;
                            postponedBindings.add(() -> dataArray.set(targetIndex, obj.get()));
                        }
                    }
                    // The DataColumn keeps the annotation index stored in the header, which may
                    // differ from its position in the file.
                    DataColumn dataColumn = addColumn(dataColumns, dataArray, indexes.get(dataArrayIndex), columnNames.get(dataArrayIndex));
                    readColumnIndexes.add(dataArrayIndex);
                    putStringColumn(columnsToSpecifyTextData, stringsStorageDetailsOptional, dataColumn);
                }
            }
        }

        // Passing the full class count sums every data array. The offset table starts right after
        // the header fields and all arrays, for example at 12 + 612 + 12000.
        long dataSize = determineSkippedArraysSize(classNames.size(), classNames, dataColumnSize);
        long endOfFilePosition = dataSize + headerSize + sizeOfOtherFields;
        // Called with the start of the offset table before it is read.
        cloudLazyChannel.precache(endOfFilePosition);
        // The attribute reads are queued on the same channel as the row reads, so the next
        // executeAllPending covers both.
        readFromTheEndLazy(cloudLazyChannel, dataColumns, readColumnIndexes, totalAnnotations, stringLengthInBytes, endOfFilePosition);
        cloudLazyChannel.executeAllPending();

        // Copies every row value into its result array. This must come before the strings pass,
        // which reads the string lengths out of these arrays.
        for (PostponedBinding aBinding : postponedBindings) {
            aBinding.bind();
        }

        // Always trimmed here, so strings are fetched by the requested row numbers but stored at
        // result positions 0 to n-1.
        fillDataColumnsWithStringValues(targetFiles.stringsHeader, targetFiles.stringsContent, columnsToSpecifyTextData,
                textColumnsPersistedSeparately, of(itemIndexes), true);

        return dataColumns;
    }

    /**
     * The offset table holds one long per annotation, in file order. For each result column, its
     * original index from columnIndexes selects the offset of that column's attribute block. The
     * stringLength parameter is a width in bytes.
     */
    protected void readFromTheEndLazy(final CloudLazyChannel channel, final List<DataColumn> dataColumns,
                                      List<Integer> columnIndexes, int totalAnnotations, int stringLength,
                                      long endOfFilePosition) throws IOException {
        channel.position(endOfFilePosition);
        List<LazyReadResult<Long>> offsets = readOffsetsLazy(channel, totalAnnotations);
        for (int i = 0; i < dataColumns.size(); i++) {
            // Resolving the offset with get here means the offset reads are resolved before the
            // attribute block is positioned.
            long attributesInfoPosition = offsets.get(columnIndexes.get(i)).get();
            DataColumn dataColumn = dataColumns.get(i);
            readColumnAttributesLazy(attributesInfoPosition, channel, stringLength, dataColumn);
        }

    }

    /**
     * Dispatches a whole-column read to the text reader when the class name carries string storage
     * details, and to the primitive reader otherwise.
     */
    private List<LazyReadResult> readWholeListLazy(CloudLazyChannel channel, int dataColumnSize, String className,
                                                   Optional<StringsStorageDetails> stringsStorageDetailsOptional) throws IOException {
        final List<LazyReadResult> wholeList;
        if (stringsStorageDetailsOptional.isPresent()) {
            StringsStorageDetails stringsStorageDetails = stringsStorageDetailsOptional.get();
            wholeList = readPrimitiveListOfTextTypeLazy(channel, stringsStorageDetails, dataColumnSize);
        } else {
            wholeList = readPrimitiveListOfTypeLazy(channel, className, dataColumnSize);
        }
        return wholeList;
    }

    /**
     * An attribute block is an int count followed by that many pairs of a fixed-width key string
     * and a serialized value. Values are resolved immediately with get, so this walks the block
     * sequentially.
     */
    private void readColumnAttributesLazy(long offset, CloudLazyChannel channel,
                                          int stringLength,
                                          DataColumn dataColumn) throws IOException {
        channel.position(offset);
        int attributesSize = channel.readInt().get();
        for (int j = 0; j < attributesSize; j++) {
            String attributeKey = readString(channel, stringLength).get();
            Serializable attributeValue = readSerializableLazy(channel);
            // Values whose class cannot be found are left out, and the rest of the attributes are
            // still read.
            if (attributeValue == null) {
                LOGGER.warn("Attribute with name: " + attributeKey + " could not be deserialized. It will be skipped.");
            } else {
                dataColumn.setAttribute(attributeKey, attributeValue);
            }
        }
    }


    /**
     * For each registered text column, the data array holds string lengths in characters. This
     * reads the strings from the strings content file at the positions given by the strings
     * header. It then replaces each column's data with the converted values. Nothing is done, and
     * no file is opened, when no column is registered.
     */
    private void fillDataColumnsWithStringValues(File stringsHeaderFile, File stringsContentFile,
                                                 Map<String, TextDataColumnItem> requiredToFillColumns,
                                                 Set<String> allTextColumnNames,
                                                 Optional<List<Integer>> rowIndexesToRead,
                                                 boolean trimmed) throws IOException {
        if (requiredToFillColumns.isEmpty()) {
            return;
        }
        // Both strings files are local Files opened with FileInputStream, so they must already be
        // on disk.
        StringsHeader stringsHeader = createStringsPositionsByRowIndexMap(stringsHeaderFile);
        try (FileInputStream stringsContentStream = new FileInputStream(stringsContentFile);
             FileChannel channel = stringsContentStream.getChannel()
        ) {
            // Result list length: the number of requested rows when trimmed, or the full row count
            // when untrimmed or when no rows are given.
            int stringHeaderSize = rowIndexesToRead.transform(given -> trimmed ? given.size() : stringsHeader.rowsCount).or(stringsHeader.rowsCount);
            Map<String, PrimitiveList> stringDataByColumn = newHashMap();

            // Builds one prefilled string list per registered column, keyed by data column name.
            for (String columnName : allTextColumnNames) {
                final TextDataColumnItem textColumnItem = requiredToFillColumns.get(columnName);
                if (textColumnItem != null) {
                    stringDataByColumn.put(textColumnItem.dataColumn.getName(), getPrefilledStringPrimitiveList(stringHeaderSize));
                }
            }

            // When rows are given, only those rows are read. Otherwise the code either reads
            // everything in bulk, when all text columns are requested, or reads row by row for the
            // requested subset.
            if (rowIndexesToRead.isPresent()) {
                specifyTextValuesForDataColumns(requiredToFillColumns, allTextColumnNames, rowIndexesToRead, stringsHeader, channel, stringDataByColumn, trimmed);
            } else {
                if (requiredToFillColumns.keySet().equals(allTextColumnNames)) {
                    readAllStringsAndFill(requiredToFillColumns, allTextColumnNames, stringsHeader, channel, stringDataByColumn);
                } else {
                    for (int rowIndex = 0; rowIndex < stringHeaderSize; rowIndex++) {
                        specifyTextValuesForDataColumns(requiredToFillColumns, allTextColumnNames, stringsHeader, channel, stringDataByColumn, rowIndex, rowIndex);
                    }
                }
            }
            // The new data is set only after all reads are done, because those reads take the
            // string lengths from the same columns' current data.
            for (String columnName : allTextColumnNames) {
                final TextDataColumnItem textColumnItem = requiredToFillColumns.get(columnName);
                if (textColumnItem != null) {
                    textColumnItem.dataColumn.setData(stringDataByColumn.get(textColumnItem.dataColumn.getName()));
                }
            }
        }
    }

    /**
     * When trimmed, result position i reads header row integers[i]: for rows [5, 9], positions 0
     * and 1 are filled from header rows 5 and 9. When untrimmed, each row number is used for both
     * the data and the header.
     */
    private void specifyTextValuesForDataColumns(Map<String, TextDataColumnItem> requiredToFillColumns, Set<String> allTextColumnNames, Optional<List<Integer>> rowIndexesToRead, StringsHeader stringsHeader, FileChannel channel, Map<String, PrimitiveList> stringDataByColumn, boolean trimmed) throws IOException {
        List<Integer> integers = rowIndexesToRead.get();
        if (trimmed) {
            for (int i = 0; i < integers.size(); i++) {
                specifyTextValuesForDataColumns(requiredToFillColumns, allTextColumnNames, stringsHeader, channel, stringDataByColumn, i, integers.get(i));
            }
        } else {
            for (int rowIndex : integers) {
                specifyTextValuesForDataColumns(requiredToFillColumns, allTextColumnNames, stringsHeader, channel, stringDataByColumn, rowIndex, rowIndex);
            }
        }
    }

    /**
     * Reads a single block from the start of the strings content file, sized as the sum in bytes
     * of every registered column's string lengths over all rows. Each value is then sliced out at
     * its header position, taken as an offset into that block.
     */
    private void readAllStringsAndFill(Map<String, TextDataColumnItem> requiredToFillColumns, Set<String> allTextColumnNames, StringsHeader stringsHeader, FileChannel channel, Map<String, PrimitiveList> stringDataByColumn) throws IOException {
        int totalLengthOfStringsInBytes = 0;
        for (TextDataColumnItem columnItem : requiredToFillColumns.values()) {
            if (columnItem != null) {
                for (int rowIndex = 0; rowIndex < stringsHeader.rowsCount; rowIndex++) {
                    // Lengths are stored as character counts and doubled to bytes, for example 12
                    // characters give 24 bytes.
                    int stringLengthInBytes = stringLengthToLengthInBytes(((Integer) columnItem.dataColumn.getData().get(rowIndex)));
                    totalLengthOfStringsInBytes += stringLengthInBytes;
                }
            }
        }
        channel.position(0);
        byte[] compositeStringBytes = readByteArray(channel, totalLengthOfStringsInBytes);
        for (int rowIndex = 0; rowIndex < stringsHeader.rowsCount; rowIndex++) {
            int textColumnIndex = 0;
            for (String columnName : allTextColumnNames) {
                final TextDataColumnItem textColumnItem = requiredToFillColumns.get(columnName);
                if (textColumnItem != null) {
                    int startIndex = stringsHeader.annotationPositions.getPosition(rowIndex, textColumnIndex).intValue();
                    int stringLengthInBytes = stringLengthToLengthInBytes(((Integer) textColumnItem.dataColumn.getData().get(rowIndex)));
                    int endIndex = startIndex + stringLengthInBytes;
                    // An end beyond the block is cut back to the block length and logged, so
                    // copyOfRange gets a valid end.
                    if (endIndex > compositeStringBytes.length) {
                        endIndex = compositeStringBytes.length;
                        LOGGER.warn("Trying to read more than string has. Preventing OutOfBounds exception.");
                    }
                    String value = getStringFromBytes(copyOfRange(compositeStringBytes, startIndex, endIndex));
                    stringDataByColumn.get(textColumnItem.dataColumn.getName()).set(rowIndex, textColumnItem.transformerToInitialType.apply(value));
                }
                // The counter advances for every text column, requested or not, so it stays
                // aligned with the strings header's column numbering.
                textColumnIndex++;
            }
        }
    }

    /**
     * rowIndex is the position in the result and in the length data, while rowDataIndex is the row
     * in the strings header. These are equal except for trimmed reads.
     */
    private void specifyTextValuesForDataColumns(Map<String, TextDataColumnItem> requiredToFillColumns, Set<String> allTextColumnNames, StringsHeader stringsHeader, FileChannel channel, Map<String, PrimitiveList> stringDataByColumn, int rowIndex, int rowDataIndex) throws IOException {
        int textColumnIndex = 0;
        for (String columnName : allTextColumnNames) {
            final TextDataColumnItem textColumnItem = requiredToFillColumns.get(columnName);
            if (textColumnItem != null) {
                // Each string is located separately by seeking to its absolute header position in
                // the content channel.
                long position = stringsHeader.annotationPositions.getPosition(rowDataIndex, textColumnIndex);
                channel.position(position);
                // The length comes from the column's current data, which at this point still holds
                // lengths rather than strings.
                int stringLengthInBytes = stringLengthToLengthInBytes(((Integer) textColumnItem.dataColumn.getData().get(rowIndex)));
                String value = readString(channel, stringLengthInBytes);
                stringDataByColumn.get(textColumnItem.dataColumn.getName()).set(rowIndex, textColumnItem.transformerToInitialType.apply(value));
            }
            textColumnIndex++;
        }
    }

    /**
     * Returns a lazy read for one text value at the current position. For separately persisted
     * text it is only the int length. Inline String values use the fixed 50-character width.
     * Inline LongText values use stringPersistedLength as a byte count when it is set, and the
     * same 100 bytes otherwise.
     */
    public LazyReadResult readObjectOfTextTypeLazy(CloudLazyChannel channel, StringsStorageDetails storageDetails) throws IOException {
        if (storageDetails.persistedSeparately) {
            return channel.readInt();//length of the string kept in the strings content file
        } else {
            if (String.class.equals(storageDetails.clazz)) {
                return readString(channel, stringLengthToLengthInBytes(ANNOTATION_HANDLER_STRING_LENGTH));
            } else if (storageDetails.clazz.getName().contains("LongText")) {
                int dataTypeLength = storageDetails.stringPersistedLength == null
                        ? stringLengthToLengthInBytes(ANNOTATION_HANDLER_STRING_LENGTH)
                        : storageDetails.stringPersistedLength;
                final LazyReadResult<String> stringLazyReadResult = readString(channel, dataTypeLength);
                return () -> {
                    String rawString = stringLazyReadResult.get();
                    return new LongText(rawString);
                };
            } else {
                throw new IllegalArgumentException("Unsupported text type: " + storageDetails);
            }
        }
    }

    /**
     * Whole-column counterpart of readObjectOfTextTypeLazy. Separately persisted text yields the
     * int lengths. Inline text is fetched as one byte block of valueLength bytes per row and
     * decoded per index on demand. The returned lists accept get(int) only.
     */
    public List<LazyReadResult> readPrimitiveListOfTextTypeLazy(CloudLazyChannel channel, StringsStorageDetails storageDetails, int dataColumnSize) throws IOException {
        if (String.class.equals(storageDetails.clazz)) {
            if (storageDetails.persistedSeparately) {
                //Read lengths of the separately kept strings as int values
                return readIntArrayLazy(channel, dataColumnSize);
            } else {
                // Each value takes determineSizeInBytesForTextType bytes in the file, the same
                // width used to position and skip the column, in UTF-16 as ArrayPersistenceUtils
                // reads it.
                final int valueLength = determineSizeInBytesForTextType(storageDetails);
                final LazyReadResult<byte[]> columnBytes = channel.readByteArray(valueLength * dataColumnSize);

                return new ArrayList<LazyReadResult>() {
                    @Override
                    public LazyReadResult get(int index) {
                        return () -> decodeValue(columnBytes.get(), index, valueLength);
                    }
                };
            }
        } else if (storageDetails.clazz.getName().contains("LongText")) {
            if (storageDetails.persistedSeparately) {
                //Read lengths of the separately kept strings as int values
                return readIntArrayLazy(channel, dataColumnSize);
            } else {
                final int valueLength = determineSizeInBytesForTextType(storageDetails);
                final LazyReadResult<byte[]> columnBytes = channel.readByteArray(valueLength * dataColumnSize);
                return new ArrayList<LazyReadResult>() {
                    @Override
                    public LazyReadResult get(int index) {
                        return () -> new LongText(decodeValue(columnBytes.get(), index, valueLength));
                    }
                };
            }
        } else {
            throw new DataCubeException("Error reading primitive text list from file: " + storageDetails);
        }
    }

    /**
     * Slices the bytes of one value, for example bytes 300 to 400 for index 3 with a width of 100,
     * and decodes them as UTF-16. trim then drops the leading and trailing whitespace and control
     * characters that pad the fixed-width field.
     */
    private static String decodeValue(byte[] columnBytes, int index, int valueLength) {
        return new String(copyOfRange(columnBytes, index * valueLength, (index + 1) * valueLength), Charsets.UTF_16).trim();
    }


    /**
     * Converts a width in bytes into a character count for the channel, two bytes per UTF-16
     * character, so 100 bytes read 50 characters.
     */
    protected LazyReadResult<String> readString(CloudLazyChannel channel, int stringsLengthInBytes) throws IOException {
        return channel.readString(stringsLengthInBytes / 2);
    }

    /**
     * FileChannel counterpart of the lazy readString, used for the local strings content file.
     */
    protected String readString(FileChannel channel, int stringLengthInBytes) throws IOException {
        return FileChannelHelper.readString(channel, stringLengthInBytes / 2);
    }

    /**
     * Two bytes per character, the inverse of the halving in readString.
     */
    protected int stringLengthToLengthInBytes(int length) {
        return length * 2;
    }

    /**
     * Decodes a slice of the bulk strings block; unlike decodeValue, it does not trim.
     */
    protected String getStringFromBytes(byte[] bytes) {
        return new String(bytes, Charsets.UTF_16);
    }

    /**
     * Returns a new DefaultAnnotationHandler on every call. It reads the files that
     * triggerFullDownload has just downloaded.
     */
    protected DataCubeAnnotationHandler localHandler() {
        return new DefaultAnnotationHandler();
    }

    /**
     * A deferred copy of resolved lazy values into a result array, run once after all pending
     * reads have executed.
     */
    private interface PostponedBinding {
        void bind();
    }
}
