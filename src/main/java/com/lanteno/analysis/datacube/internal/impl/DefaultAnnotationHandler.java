/*
 * Reads and writes a list of data columns as one binary content file, plus two further files for
 * text columns: a strings header and a strings content file. writeAnnotations lays out a 12-byte
 * header, fixed-width class names, fixed-width column names, int indexes, each column's data, an
 * offsets table and one attribute block per column. Text columns keep only per-row character
 * counts in the content file; their text is concatenated into the strings content file and found
 * through byte offsets in the strings header. The full read streams the columns in order, while
 * the trimmed and grid-based reads compute absolute file positions to fetch selected rows. Every
 * read then attaches attributes through the offsets table, and last replaces the character counts
 * of separately stored text columns with strings read from the strings files.
 */
package com.lanteno.analysis.datacube.internal.impl;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.lanteno.analysis.datacube.DataCubeException;
import com.lanteno.analysis.datacube.impl.AnnotationPositions;
import com.lanteno.analysis.datacube.impl.SkipColumn;
import com.lanteno.analysis.datacube.impl.StringsHeader;
import com.lanteno.analysis.datacube.impl.TextDataColumnItem;
import com.lanteno.analysis.datacube.internal.DataColumn;
import com.lanteno.analysis.datacube.internal.DataContainerStorageFiles;
import com.lanteno.analysis.datacube.internal.DataCubeAnnotationHandler;
import com.lanteno.analysis.datacube.internal.util.ArrayPersistenceUtils;
import com.lanteno.analysis.datacube.internal.util.ArrayPersistenceUtils.StringsStorageDetails;
import com.lanteno.common.io.FileChannelHelper;
import com.lanteno.datacube.impl.LongText;
import com.lanteno.utils.PrimitiveLists;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;

import org.apache.commons.io.Charsets;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;
import org.joda.primitives.list.PrimitiveList;
import org.joda.primitives.list.impl.ArrayIntList;

/**
 * The implementation detail of writing/reading annotations.
 * The main point here is the ability to read/write different types of data.
 */
public class DefaultAnnotationHandler implements DataCubeAnnotationHandler {

    /**
     * Width, in characters, of every fixed-size string field: class names, column names and
     * attribute keys. It is stored in the header, so readers use the width the file was written
     * with.
     */
    public static final int ANNOTATION_HANDLER_STRING_LENGTH = 50;

    /**
     * Written in place of a class name for a column whose data class is null; such a column gets
     * no data block in the content file.
     */
    public static final String NULL_DATA_CLASS_NAME = "__NULL__";

    private static final Logger LOGGER = Logger.getLogger(DefaultAnnotationHandler.class);

    private static final String CANT_GET_STRING_FOR_TYPE_ERROR_MSG = "Can't get a string for type: ";
    private static final String CANT_FIND_ANNOTATION_WITH_ID_ERROR_MSG = "Cannot find annotation with ID: ";
    /**
     * Above this many requested rows, the selective readers load a whole column in one sequential
     * read and pick rows from it. At or below it, they seek to each requested row separately.
     */
    public static final int READ_SEPARATELY_LINES_LIMIT = 1_000;

    /**
     * Reads one value at the channel's current position and stores it at index. A text type is
     * read through its storage details; any other type is read by its class name. The caller must
     * already have positioned the channel on the wanted row.
     */
    @SuppressWarnings("unchecked")
    private static void setDataArray(int index,
                                     PrimitiveList dataArray,
                                     FileChannel channel,
                                     String className,
                                     Optional<StringsStorageDetails> stringsStorageDetailsOptional) throws IOException {
        final Object obj = stringsStorageDetailsOptional.isPresent() ?
                ArrayPersistenceUtils.readObjectOfTextType(channel, stringsStorageDetailsOptional.get()) :
                ArrayPersistenceUtils.readObjectOfType(channel, className);
        dataArray.set(index, obj);
    }

    /**
     * Wraps the data in a DataColumn with its stored index and name, appends it to the result list
     * and returns it. The caller can then register it for text filling.
     */
    @SuppressWarnings("unchecked")
    private static DataColumn addColumn(List<DataColumn> dataColumns, PrimitiveList dataArray, int index, String name) {
        DataColumn dataColumn = new DataColumn(index, name, dataArray);
        dataColumns.add(dataColumn);
        return dataColumn;
    }

    /**
     * Registers a column for the later string-filling pass, keyed by its name. This happens only
     * when the class name parses as a text type persisted separately. The stored item carries the
     * function that turns a read string back into the column's original class (String or
     * LongText).
     */
    @SuppressWarnings("unchecked")
    private static void putStringColumn(Map<String, TextDataColumnItem> columnsToSpecifyTextData,
                                        Optional<StringsStorageDetails> stringsStorageDetailsOptional,
                                        DataColumn dataColumn) {
        if (stringsStorageDetailsOptional.isPresent()) {
            StringsStorageDetails stringsStorageDetails = stringsStorageDetailsOptional.get();
            if (stringsStorageDetails.persistedSeparately) {
                columnsToSpecifyTextData.put(dataColumn.getName(),
                        new TextDataColumnItem(dataColumn,
                                getValueInitialTextClass(stringsStorageDetails.clazz)));
            }
        }
    }

    /**
     * Reads dataColumnSize values from the current channel position. The caller must first
     * position the channel at the start of the column's data block.
     */
    private static PrimitiveList readWholeList(FileChannel channel,
                                               int dataColumnSize,
                                               String className,
                                               Optional<StringsStorageDetails> stringsStorageDetailsOptional) throws IOException {
        PrimitiveList wholeList;
        if (stringsStorageDetailsOptional.isPresent()) {
            StringsStorageDetails stringsStorageDetails = stringsStorageDetailsOptional.get();
            wholeList = ArrayPersistenceUtils.readPrimitiveListOfTextType(
                    channel,
                    stringsStorageDetails,
                    dataColumnSize);
        } else {
            wholeList = ArrayPersistenceUtils.readPrimitiveListOfType(
                    channel,
                    className,
                    dataColumnSize);
        }
        return wholeList;
    }

    /**
     * Sums the byte sizes of all column data blocks stored before position index, each being bytes
     * per row times dataColumnSize. Example: with 100 rows, a first column of 4 bytes per row and
     * a second of 8, index 2 gives 400 + 800 = 1200. Passing the column count gives the size of
     * the whole data section.
     */
    private static long determineSkippedArraysSize(Integer index,
                                                   List<String> classNames,
                                                   int dataColumnSize) {
        long toSkip = 0;
        //sum sizes of the arrays preceding the given index
        for (int i = 0; i < classNames.size() && i < index; i++) {
            String className = classNames.get(i);
            Optional<StringsStorageDetails> stringsStorageDetails =
                    StringsStorageDetails.parseStringStorageDetails(className);
            long dataTypeSize = stringsStorageDetails.isPresent() ?
                    ArrayPersistenceUtils.determineSizeInBytesForTextType(stringsStorageDetails.get())
                    :
                    ArrayPersistenceUtils.determineSizeInBytes(className);
            // A negative per-row size would move later positions backwards, so it stops the read
            // here.
            if (dataTypeSize < 0) {
                throw new DataCubeException("determineSizeInBytes works incorrect: returns:" + dataTypeSize);
            }
            toSkip += dataTypeSize * dataColumnSize;
        }
        return toSkip;
    }

    /**
     * Reads count consecutive longs, one offset per stored column, from the current channel
     * position.
     */
    private static List<Long> readOffsets(FileChannel channel, int count) throws IOException {
        List<Long> offsets = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            long offset = FileChannelHelper.readLong(channel);
            offsets.add(offset);
        }
        return offsets;
    }

    /**
     * Seeks to one row of one column. The position is the sum of four parts: the data blocks of
     * all earlier columns, the 12-byte header, the name and index fields, and rowIndex times the
     * row width. Example: header 12, name/index fields 612, earlier blocks 1200, row 5 of 8 bytes
     * each, giving 12 + 612 + 1200 + 40 = 1864.
     */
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
     * A negative result can only come from corrupt header values or arithmetic wrap-around, so it
     * is rejected before seeking.
     */
    private static void checkPosition(long position) {
        if (position < 0) {
            throw new DataCubeException("Calculated position is incorrect: returns:" + position);
        }
    }

    /**
     * Seeks to the first row of a column's data block. Note that this overload takes classNames
     * before dataColumnSize, the reverse order of the per-row overload above.
     */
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
     * Moves the channel past one column's data block without reading it, so the next column in a
     * sequential read starts at the right place.
     */
    private static void skip(FileChannel channel,
                             int dataColumnSize,
                             String className,
                             Optional<StringsStorageDetails> stringsStorageDetailsOptional) throws IOException {
        int sizeInBytes = stringsStorageDetailsOptional.isPresent() ?
                ArrayPersistenceUtils.determineSizeInBytesForTextType(stringsStorageDetailsOptional.get()) :
                ArrayPersistenceUtils.determineSizeInBytes(className);
        long dataSize = sizeInBytes * dataColumnSize;
        long currentPosition = channel.position();
        channel.position(currentPosition + dataSize);
    }

    /**
     * Maps item ids to row indexes by their position in the grid, which must be sorted ascending
     * for the binary search. Ids missing from the grid raise IllegalArgumentException.
     */
    @SuppressWarnings("unchecked")
    private static List<Integer> getRowIndexesToRead(List<Long> grid, List<Long> itemIds) {

        List<Integer> rowIndexesToRead = new ArrayList<>(itemIds.size());

        Long lastGridValue;
        if (grid.size() > 0)
            lastGridValue = grid.get(grid.size() - 1);
        else
            lastGridValue = null;

        // Fast path for an identity grid (first value 0, last value size minus one). In a sorted
        // grid of distinct ids, that means every id equals its own row index. Example: grid
        // [0,1,2,3] with id 2 gives row 2, and id 4 is rejected.
        if (lastGridValue != null && lastGridValue == grid.size() - 1 && grid.get(0) == 0) {
            for (Long id : itemIds) {
                if (id <= lastGridValue && id >= 0)
                    rowIndexesToRead.add(id.intValue());
                else
                    throw new IllegalArgumentException(CANT_FIND_ANNOTATION_WITH_ID_ERROR_MSG + id);
            }
        } else {
            // General path: the row is the id's position in the grid. Example: grid [10,20,30]
            // maps id 20 to row 1, and id 25 throws. With an empty grid, nothing is searched and
            // an empty list is returned even for non-empty itemIds.
            long[] gridPrimitive = ArrayUtils.toPrimitive(grid.toArray(new Long[grid.size()]));
            if (gridPrimitive.length != 0) {
                for (Long id : itemIds) {
                    int index = Arrays.binarySearch(gridPrimitive, id);
                    if (index >= 0)
                        rowIndexesToRead.add(index);
                    else
                        throw new IllegalArgumentException(CANT_FIND_ANNOTATION_WITH_ID_ERROR_MSG + id);
                }
            }

        }
        return rowIndexesToRead;
    }

    /**
     * Loads the strings header: row count, text column count, then one long byte offset per (row,
     * text column) pair. The writer lays these out row by row, with the columns in stored order
     * inside each row.
     */
    private static StringsHeader createStringsPositionsByRowIndexMap(File stringsHeader) throws IOException {
        try (FileInputStream stringsHeaderIs = new FileInputStream(stringsHeader);
             FileChannel stringsHeaderChannel = stringsHeaderIs.getChannel()
        ) {
            int rowsCount = FileChannelHelper.readInt(stringsHeaderChannel);
            int annotationsCount = FileChannelHelper.readInt(stringsHeaderChannel);
            long[] allPositions = FileChannelHelper.readLongArray(stringsHeaderChannel, rowsCount * annotationsCount);
            AnnotationPositions annotationPositions = new AnnotationPositions(allPositions, annotationsCount);
            return new StringsHeader(rowsCount, annotationPositions);
        }
    }

    /**
     * Returns the function that extracts text from a cell for the strings file: a cast for String,
     * getValue for any class whose name contains LongText. Any other class raises
     * IllegalStateException.
     */
    private static Function<Object, String> getObtainStringFunction(final Class dataClass) {
        if (String.class.equals(dataClass)) {
            return new Function<Object, String>() {
                @Override
                public String apply(Object o) {
                    return (String) o;
                }
            };
        } else if (dataClass.getName().contains("LongText")) {
            return new Function<Object, String>() {
                @Override
                public String apply(Object o) {
                    return ((LongText) o).getValue();
                }
            };
        } else {
            throw new IllegalStateException(CANT_GET_STRING_FOR_TYPE_ERROR_MSG + dataClass);
        }
    }

    /**
     * Inverse of getObtainStringFunction: turns a string read back from the strings file into the
     * column's original cell class.
     */
    private static Function<String, Object> getValueInitialTextClass(final Class dataClass) {
        if (String.class.equals(dataClass)) {
            return new Function<String, Object>() {
                @Override
                public String apply(String o) {
                    return o;
                }
            };
        } else if (dataClass.getName().contains("LongText")) {
            return new Function<String, Object>() {
                @Override
                public LongText apply(String o) {
                    return new LongText(o);
                }
            };
        } else {
            throw new IllegalStateException(CANT_GET_STRING_FOR_TYPE_ERROR_MSG + dataClass);
        }
    }

    @Override
    public void writeAnnotations(DataContainerStorageFiles targetFiles, List<DataColumn> annotationInfo) throws IOException {
        // The same width is written into the header and used for every name and attribute-key
        // field below.
        int stringLength = ANNOTATION_HANDLER_STRING_LENGTH;
        List<DataColumn> filteredColumns = filterColumns(annotationInfo);

        try (FileChannel contentChannel = new FileOutputStream(targetFiles.content).getChannel()) {
            // These three ints form the 12-byte header that the trimmed and grid readers skip as
            // headerSize: column count, row count, string field width.
            FileChannelHelper.writeInt(contentChannel, filteredColumns.size());

            // The row count is taken from the first column, and every column's data block is
            // written and later read with this many rows. With no columns, it is written as 0.
            if (filteredColumns.size() == 0)
                FileChannelHelper.writeInt(contentChannel, 0);
            else
                FileChannelHelper.writeInt(contentChannel, filteredColumns.iterator().next().size());

            FileChannelHelper.writeInt(contentChannel, stringLength);
            String className;

            for (DataColumn dataColumn : filteredColumns) {
                Class dataClass = dataColumn.getDataClass();
                // Text columns get the suffix on their class name so readers, through
                // StringsStorageDetails, recognise that the text lives in the strings files. The
                // content file then holds only per-row lengths for them.
                if (dataClass != null && ArrayPersistenceUtils.isStringColumn(dataClass.getName())) {
                    className = dataClass.getName() + "_p:sep";
                } else {
                    className = dataClass != null ? dataClass.getName() : NULL_DATA_CLASS_NAME;
                }
                writeString(contentChannel, className, stringLengthToLengthInBytes(stringLength));
            }

            for (DataColumn dataColumn : filteredColumns) {
                LOGGER.debug(" *** Data column to write: " + dataColumn.getName());
                writeString(contentChannel, dataColumn.getName(), stringLengthToLengthInBytes(stringLength));
            }

            // Column indexes are 4-byte ints, matching indexFieldSize in the selective readers.
            for (DataColumn dataColumn : filteredColumns) {
                FileChannelHelper.writeInt(contentChannel, dataColumn.getIndex());
            }

            // Data blocks follow the names and indexes, in the same column order. Readers rely on
            // that order to sum the sizes of preceding blocks.
            for (DataColumn dataColumn : filteredColumns) {
                writeColumnData(contentChannel, dataColumn.getDataClass(), dataColumn.getData());
            }

            // Attributes go after all data blocks; the readers find them by computing or reaching
            // the end of the data section.
            writeAtTheEnd(contentChannel, filteredColumns, stringLength);
            FileChannelHelper.writeEndOfFile(contentChannel);
            // Text is written to the strings files after the content file, using the same filtered
            // columns. Their column order is therefore the order in which readers count text
            // columns.
            writeStringAnnotations(targetFiles.stringsHeader, targetFiles.stringsContent, filteredColumns);

        }
    }

    @Override
    public List<DataColumn> readAnnotations(DataContainerStorageFiles targetFiles) throws IOException {
        return doReadAnnotations(targetFiles, null);
    }

    @Override
    public List<DataColumn> readAnnotations(DataContainerStorageFiles targetFiles, final Set<String> columnNamesToRead) throws IOException {
        // A SkipColumn returning true means the column is not loaded. A null name set skips
        // nothing, so every column is read.
        return doReadAnnotations(targetFiles, new SkipColumn() {
            @Override
            public boolean skip(String columnName) {
                return columnNamesToRead != null && !columnNamesToRead.contains(columnName);
            }
        });
    }

    @Override
    public List<DataColumn> readAnnotations(DataContainerStorageFiles targetFiles, List<Long> grid, SortedSet<Long> itemIds) throws IOException {
        // The sorted set is copied to a list in ascending order before mapping ids to rows.
        return doReadAnnotations(targetFiles, grid, Lists.newArrayList(itemIds), null);
    }

    @Override
    public List<DataColumn> readAnnotations(DataContainerStorageFiles targetFiles, List<Long> grid, List<Long> itemIds) throws IOException {
        return doReadAnnotations(targetFiles, grid, itemIds, null);
    }

    @Override
    public List<DataColumn> readAnnotations(DataContainerStorageFiles targetFiles,
                                            List<Long> grid,
                                            SortedSet<Long> itemIds,
                                            Set<String> columnNamesToRead) throws IOException {
        return doReadAnnotations(targetFiles, grid, Lists.newArrayList(itemIds),
                columnName -> (columnNamesToRead != null && !columnNamesToRead.contains(columnName)));
    }

    @Override
    public List<DataColumn> readAnnotations(DataContainerStorageFiles targetFiles,
                                            List<Long> grid,
                                            List<Long> itemIds,
                                            Set<String> columnNamesToRead) throws IOException {
        return doReadAnnotations(targetFiles, grid, itemIds,
                columnName -> (columnNamesToRead != null && !columnNamesToRead.contains(columnName)));
    }

    @Override
    public List<DataColumn> readAnnotationsTrimmed(DataContainerStorageFiles targetFiles,
                                                   List<Integer> itemIndexes) throws IOException {
        return doReadAnnotationsTrimmed(targetFiles, itemIndexes, null);
    }

    @Override
    public List<DataColumn> readAnnotationsTrimmed(DataContainerStorageFiles targetFiles,
                                                   List<Integer> itemIndexes,
                                                   Set<String> columnNamesToRead) throws IOException {
        return doReadAnnotationsTrimmed(targetFiles, itemIndexes,
                columnName -> (columnNamesToRead != null && !columnNamesToRead.contains(columnName)));
    }

    protected void writeAtTheEnd(FileChannel channel, List<DataColumn> dataColumns, int stringsLength)
            throws IOException {
        // Start of the offsets table. One 8-byte placeholder is written per column, then each slot
        // is back-patched once its attribute block's position is known.
        final long offsetsPartOffset = channel.position();
        for (DataColumn ignore : dataColumns) {
            FileChannelHelper.writeLong(channel, 0);
        }
        for (int i = 0; i < dataColumns.size(); i++) {
            long currentPosition = channel.position();
            // Slot i sits i longs after the table start, e.g. column 2's offset is stored at
            // offsetsPartOffset + 16.
            long offsetToWriteOffset = offsetsPartOffset + i * 8;
            channel.position(offsetToWriteOffset);
            FileChannelHelper.writeLong(channel, currentPosition);
            // Returns to the end of the written data, so the attribute block starts exactly at the
            // offset just recorded.
            channel.position(currentPosition);

            SortedMap<String, Serializable> attributes = dataColumns.get(i).getAttributes();
            int attributesSize = attributes.size();
            FileChannelHelper.writeInt(channel, attributesSize);
            // Attributes come from a SortedMap, so keys are written in sorted order as fixed-width
            // strings, each followed by its serialized value.
            for (String attributeKey : attributes.keySet()) {
                writeString(channel, attributeKey, stringLengthToLengthInBytes(stringsLength));
                Serializable attributeValue = attributes.get(attributeKey);
                FileChannelHelper.writeSerializable(channel, attributeValue);
            }
        }
    }

    protected List<DataColumn> doReadAnnotations(DataContainerStorageFiles targetFiles,
                                                 SkipColumn skipColumn) throws IOException {
        List<DataColumn> dataColumns;
        // Collects text columns that need their lengths replaced by strings; only loaded columns
        // end up here.
        Map<String, TextDataColumnItem> columnsToSpecifyTextData = Maps.newHashMap();
        // Insertion-ordered, and filled for every separately stored text column, including skipped
        // ones. Its order therefore gives each text column's position in the strings header.
        Set<String> textColumnsPersistedSeparately = Sets.newLinkedHashSet();
        try (FileInputStream is = new FileInputStream(targetFiles.content);
             FileChannel channel = is.getChannel()) {
            int totalAnnotations = FileChannelHelper.readInt(channel);
            int dataColumnSize = FileChannelHelper.readInt(channel);
            int stringLength = FileChannelHelper.readInt(channel);
            dataColumns = new ArrayList<>(totalAnnotations);
            List<String> classNames = new ArrayList<>(totalAnnotations);
            List<String> columnNames = new ArrayList<>(totalAnnotations);
            List<Integer> indexes = new ArrayList<>(totalAnnotations);

            String className;
            String columnName;
            for (int i = 0; i < totalAnnotations; i++) {
                classNames.add(readString(channel, stringLengthToLengthInBytes(stringLength)));
            }
            for (int i = 0; i < totalAnnotations; i++) {
                columnNames.add(readString(channel, stringLengthToLengthInBytes(stringLength)));
            }
            LOGGER.debug(" *** Reading data columns: " + columnNames);
            for (int i = 0; i < totalAnnotations; i++) {
                indexes.add(FileChannelHelper.readInt(channel));
            }

            for (int i = 0; i < totalAnnotations; i++) {
                columnName = columnNames.get(i);
                className = classNames.get(i);

                Optional<StringsStorageDetails> stringsStorageDetailsOptional =
                        StringsStorageDetails.parseStringStorageDetails(className);

                if (stringsStorageDetailsOptional.isPresent()) {
                    if (stringsStorageDetailsOptional.get().persistedSeparately) {
                        textColumnsPersistedSeparately.add(columnName);
                    }
                }

                // Columns are read in stored order, so a skipped column's block must still be
                // passed over to keep the channel aligned for the next one.
                if (skipColumn != null && skipColumn.skip(columnName)) {
                    skip(channel, dataColumnSize, className, stringsStorageDetailsOptional);
                } else {
                    if (className.equals(NULL_DATA_CLASS_NAME)) {
                        // Null-typed columns have no data block, so nothing is read and the column
                        // is returned with null data.
                        dataColumns.add(new DataColumn(indexes.get(i), columnName, null));
                    } else {
                        PrimitiveList data;
                        if (stringsStorageDetailsOptional.isPresent()) {
                            StringsStorageDetails stringsStorageDetails = stringsStorageDetailsOptional.get();
                            data = ArrayPersistenceUtils.readPrimitiveListOfTextType(channel, stringsStorageDetails, dataColumnSize);
                        } else {
                            data = ArrayPersistenceUtils.readPrimitiveListOfType(channel, className, dataColumnSize);
                        }
                        DataColumn dc = addColumn(dataColumns, data, indexes.get(i), columnName);
                        // Text columns still hold per-row character counts at this point; the
                        // strings pass later replaces them.
                        putStringColumn(columnsToSpecifyTextData, stringsStorageDetailsOptional, dc);
                    }
                }

            }

            // After streaming every block or skipping past it, the channel sits at the end of the
            // data section, which is where the offsets table starts.
            long endPosition = channel.position();
            readFromTheEnd(channel, dataColumns, columnNames, stringLength, endPosition);
            fillDataColumnsWithStringValues(
                    targetFiles.stringsHeader,
                    targetFiles.stringsContent,
                    columnsToSpecifyTextData, textColumnsPersistedSeparately, Optional.<List<Integer>>absent(), false);
        }
        return dataColumns;
    }

    @SuppressWarnings("unchecked")
    protected List<DataColumn> doReadAnnotationsTrimmed(DataContainerStorageFiles targetFiles,
                                                        List<Integer> itemIndexes,
                                                        SkipColumn skipColumn) throws IOException {
        try (FileChannel channel = new FileInputStream(targetFiles.content).getChannel()) {
            int totalAnnotations = FileChannelHelper.readInt(channel);
            int dataColumnSize = FileChannelHelper.readInt(channel);

            int stringLength = FileChannelHelper.readInt(channel);
            List<DataColumn> dataColumns = new ArrayList<>(totalAnnotations);

            String className;
            String columnName;

            Map<String, TextDataColumnItem> columnsToSpecifyTextData = Maps.newHashMap();
            Set<String> textColumnsPersistedSeparately = Sets.newLinkedHashSet();

            List<String> classNames = new ArrayList<>(totalAnnotations);
            List<String> columnNames = new ArrayList<>(totalAnnotations);
            List<Integer> indexes = new ArrayList<>(totalAnnotations);


            for (int i = 0; i < totalAnnotations; i++) {
                classNames.add(readString(channel, stringLengthToLengthInBytes(stringLength)));
            }

            // The header is three ints written by writeAnnotations: column count, row count and
            // string width.
            int headerSize = 12;
            int classNameFieldSize = stringLengthToLengthInBytes(stringLength);
            int columnNameFieldSize = stringLengthToLengthInBytes(stringLength);
            int indexFieldSize = 4;


            for (int i = 0; i < totalAnnotations; i++) {
                columnNames.add(readString(channel, stringLengthToLengthInBytes(stringLength)));
            }


            for (int i = 0; i < totalAnnotations; i++) {
                indexes.add(FileChannelHelper.readInt(channel));
            }

            // Bytes taken by the class-name, column-name and index fields. Example: 3 columns with
            // width 50 give 3 * (100 + 100 + 4) = 612, so data starts at byte 624.
            int sizeOfOtherFields = totalAnnotations * (classNameFieldSize + columnNameFieldSize + indexFieldSize);


            for (int dataArrayIndex = 0; dataArrayIndex < totalAnnotations; dataArrayIndex++) {
                columnName = columnNames.get(dataArrayIndex);
                className = classNames.get(dataArrayIndex);
                Optional<StringsStorageDetails> stringsStorageDetailsOptional =
                        StringsStorageDetails.parseStringStorageDetails(className);
                if (stringsStorageDetailsOptional.isPresent()) {
                    if (stringsStorageDetailsOptional.get().persistedSeparately) {
                        textColumnsPersistedSeparately.add(columnName);
                    }
                }
                if (skipColumn != null && skipColumn.skip(columnName)) {
                    skip(channel, dataColumnSize, className, stringsStorageDetailsOptional);
                } else {
                    // Null-typed columns are left out of the result entirely here, unlike the full
                    // read, which adds them with null data. The attribute pass finds each returned
                    // column's block by its stored name, so dropped columns shift nothing.
                    if (className.equals(NULL_DATA_CLASS_NAME)) {

                        continue;
                    }

                    // Bytes per row for this column, used to seek straight to one row when reading
                    // rows separately.
                    int sizeOfDataType = stringsStorageDetailsOptional.isPresent() ?
                            ArrayPersistenceUtils.determineSizeInBytesForTextType(stringsStorageDetailsOptional.get()) :
                            ArrayPersistenceUtils.determineSizeInBytes(className);

                    // The result holds only the requested rows: slot i receives the row numbered
                    // itemIndexes.get(i).
                    PrimitiveList dataArray = PrimitiveLists.prefilledListOfType(
                            className,
                            itemIndexes.size(),
                            stringsStorageDetailsOptional);


                    // Example: with 1001 requested indexes the whole column is read once; with
                    // 1000 or fewer, each row gets its own seek.
                    if (itemIndexes.size() > READ_SEPARATELY_LINES_LIMIT) {
                        setRowPosition(channel, classNames, dataColumnSize, headerSize, sizeOfOtherFields, dataArrayIndex);
                        PrimitiveList wholeList = readWholeList(channel, dataColumnSize, className, stringsStorageDetailsOptional);

                        for (int index = 0; index < itemIndexes.size(); index++) {
                            Integer rowIndex = itemIndexes.get(index);
                            // Copies the row numbered rowIndex into slot index, so the output
                            // order follows itemIndexes, repeats included.
                            dataArray.set(index, wholeList.get(rowIndex));
                        }
                    } else {
                        for (int i = 0; i < itemIndexes.size(); i++) {
                            // Each requested row is located absolutely, so the order of
                            // itemIndexes does not affect correctness.
                            setRowPosition(channel, dataColumnSize, classNames, headerSize, sizeOfOtherFields, dataArrayIndex,
                                    sizeOfDataType, itemIndexes.get(i));
                            setDataArray(i, dataArray, channel, className, stringsStorageDetailsOptional);

                        }
                    }

                    DataColumn dataColumn = addColumn(dataColumns, dataArray, indexes.get(dataArrayIndex),
                            columnNames.get(dataArrayIndex));
                    putStringColumn(columnsToSpecifyTextData, stringsStorageDetailsOptional, dataColumn);
                }
            }

            // After per-row seeks the channel is not at the end of data, so the end is recomputed
            // from the sizes of all columns' blocks.
            long dataSize = determineSkippedArraysSize(classNames.size(), classNames, dataColumnSize);

            long endOfFilePosition = dataSize + headerSize + sizeOfOtherFields;

            readFromTheEnd(channel, dataColumns, columnNames, stringLength, endOfFilePosition);
            fillDataColumnsWithStringValues(
                    targetFiles.stringsHeader,
                    targetFiles.stringsContent,
                    columnsToSpecifyTextData,
                    textColumnsPersistedSeparately,
                    Optional.of(itemIndexes), true);
            return dataColumns;
        }
    }

    protected List<DataColumn> doReadAnnotations(DataContainerStorageFiles targetFiles,
                                                 List<Long> grid,
                                                 List<Long> itemIds,
                                                 SkipColumn skipColumn) throws IOException {
        try (FileChannel channel = new FileInputStream(targetFiles.content).getChannel()) {
            int totalAnnotations = FileChannelHelper.readInt(channel);
            int dataColumnSize = FileChannelHelper.readInt(channel);

            int stringLength = FileChannelHelper.readInt(channel);
            List<DataColumn> dataColumns = new ArrayList<>(totalAnnotations);

            String className;
            String columnName;

            Map<String, TextDataColumnItem> columnsToSpecifyTextData = Maps.newHashMap();
            Set<String> textColumnsPersistedSeparately = Sets.newLinkedHashSet();

            List<String> classNames = new ArrayList<>(totalAnnotations);
            List<String> columnNames = new ArrayList<>(totalAnnotations);
            List<Integer> indexes = new ArrayList<>(totalAnnotations);


            // Ids are resolved before any column is read, so an unknown id fails with
            // IllegalArgumentException without reading column data.
            List<Integer> rowIndexesToRead = getRowIndexesToRead(grid, itemIds);

            for (int i = 0; i < totalAnnotations; i++) {
                classNames.add(readString(channel, stringLengthToLengthInBytes(stringLength)));
            }

            int headerSize = 12;
            int classNameFieldSize = stringLengthToLengthInBytes(stringLength);
            int columnNameFieldSize = stringLengthToLengthInBytes(stringLength);
            int indexFieldSize = 4;


            for (int i = 0; i < totalAnnotations; i++) {
                columnNames.add(readString(channel, stringLengthToLengthInBytes(stringLength)));
            }


            for (int i = 0; i < totalAnnotations; i++) {
                indexes.add(FileChannelHelper.readInt(channel));
            }

            int sizeOfOtherFields = totalAnnotations * (classNameFieldSize + columnNameFieldSize + indexFieldSize);


            for (int dataArrayIndex = 0; dataArrayIndex < totalAnnotations; dataArrayIndex++) {
                columnName = columnNames.get(dataArrayIndex);
                className = classNames.get(dataArrayIndex);

                Optional<StringsStorageDetails> stringsStorageDetailsOptional =
                        StringsStorageDetails.parseStringStorageDetails(className);

                if (stringsStorageDetailsOptional.isPresent()) {
                    if (stringsStorageDetailsOptional.get().persistedSeparately) {
                        textColumnsPersistedSeparately.add(columnName);
                    }
                }

                if (skipColumn != null && skipColumn.skip(columnName)) {
                    skip(channel, dataColumnSize, className, stringsStorageDetailsOptional);
                } else {
                    if (className.equals(NULL_DATA_CLASS_NAME)) {

                        // As in the trimmed read, null-typed columns are left out of the result.
                        continue;
                    }

                    int sizeOfDataType = stringsStorageDetailsOptional.isPresent() ?
                            ArrayPersistenceUtils.determineSizeInBytesForTextType(stringsStorageDetailsOptional.get()) :
                            ArrayPersistenceUtils.determineSizeInBytes(className);

                    // Unlike the trimmed read, the array has the full row count. Only requested
                    // rows are overwritten at their own row index; all others keep the prefilled
                    // values.
                    PrimitiveList dataArray = PrimitiveLists.prefilledListOfType(className, dataColumnSize, stringsStorageDetailsOptional);

                    if (rowIndexesToRead.size() > READ_SEPARATELY_LINES_LIMIT) {
                        setRowPosition(channel, classNames, dataColumnSize, headerSize, sizeOfOtherFields, dataArrayIndex);
                        PrimitiveList wholeList = readWholeList(channel, dataColumnSize, className, stringsStorageDetailsOptional);

                        for (Integer rowIndex : rowIndexesToRead) {
                            // Same row index on both sides: the output keeps the file's row
                            // positions rather than the request order.
                            dataArray.set(rowIndex, wholeList.get(rowIndex));
                        }
                    } else {
                        for (Integer rowIndex : rowIndexesToRead) {
                            setRowPosition(channel, dataColumnSize, classNames, headerSize, sizeOfOtherFields,
                                    dataArrayIndex, sizeOfDataType, rowIndex);
                            setDataArray(rowIndex, dataArray, channel, className, stringsStorageDetailsOptional);
                        }
                    }

                    DataColumn column = addColumn(dataColumns, dataArray, indexes.get(dataArrayIndex),
                            columnNames.get(dataArrayIndex));
                    putStringColumn(columnsToSpecifyTextData, stringsStorageDetailsOptional, column);
                }
            }

            // The end of the data section is recomputed from all stored blocks, since the per-row
            // seeks leave the channel anywhere.
            long dataSize = determineSkippedArraysSize(classNames.size(), classNames, dataColumnSize);

            long endOfFilePosition = dataSize + headerSize + sizeOfOtherFields;

            readFromTheEnd(channel, dataColumns, columnNames, stringLength, endOfFilePosition);
            fillDataColumnsWithStringValues(
                    targetFiles.stringsHeader,
                    targetFiles.stringsContent,
                    columnsToSpecifyTextData,
                    textColumnsPersistedSeparately, Optional.of(rowIndexesToRead), false);
            return dataColumns;
        }
    }

    /**
     * Reads the offsets table at endOfFilePosition and gives each returned column the attribute
     * block of its stored column, matched by name. This relies on dataColumns keeping the stored
     * column order.
     */
    protected void readFromTheEnd(FileChannel channel,
                                  List<DataColumn> dataColumns,
                                  List<String> storedColumnNames,
                                  int stringLength,
                                  long endOfFilePosition) throws IOException {
        channel.position(endOfFilePosition);
        List<Long> offsets = readOffsets(channel, storedColumnNames.size());
        int storedIndex = 0;
        for (DataColumn dataColumn : dataColumns) {
            // Advances past stored columns that are not in the result. Since storedIndex moves
            // beyond each match, two returned columns with the same name take successive stored
            // blocks.
            while (!storedColumnNames.get(storedIndex).equals(dataColumn.getName())) {
                storedIndex++;
            }
            long attributesInfoPosition = offsets.get(storedIndex);
            readColumnAttributes(attributesInfoPosition, channel, stringLength, dataColumn);
            storedIndex++;
        }
    }

    /**
     * Hook for choosing which columns get written; this implementation writes the list as given.
     * The filtered list drives the content file and the strings files alike.
     */
    protected List<DataColumn> filterColumns(List<DataColumn> columns) {
        return columns;
    }

    protected void writeString(FileChannel channel,
                               String value,
                               int stringsLengthInBytes) throws IOException {
        // Callers pass a width in bytes; it is halved into the character count the helper takes,
        // e.g. 100 bytes becomes 50 characters.
        FileChannelHelper.writeString(channel, value, stringsLengthInBytes / 2);
    }

    protected String readString(FileChannel channel,
                                int stringsLengthInBytes) throws IOException {
        // Mirror of writeString: the byte width is halved into a character count before reading.
        return FileChannelHelper.readString(channel, stringsLengthInBytes / 2);
    }

    protected int stringLengthToLengthInBytes(int length) {
        // Two bytes per character, e.g. width 50 gives 100-byte fields. The selective readers'
        // position arithmetic depends on this conversion.
        return length * 2;
    }

    protected int getStringLengthInBytes(String value) {
        // Byte length used for the offsets in the strings header, e.g. "abc" counts as 6 bytes.
        return value.length() * 2;
    }

    protected String getStringFromBytes(byte[] bytes) {
        // Decodes a slice of the bulk-read strings content; used only by readAllStringsAndFill.
        return new String(bytes, Charsets.UTF_16);
    }

    protected int getStringDataLength(String value) {
        // Value stored per row in a text column's data block: the character count, which readers
        // later convert to bytes to read the text.
        return value.length();
    }

    private void readColumnAttributes(long offset, FileChannel channel, int stringLength, DataColumn dataColumn) throws IOException {
        channel.position(offset);
        // Block layout matches writeAtTheEnd: an int count, then fixed-width key and serialized
        // value pairs.
        int attributesSize = FileChannelHelper.readInt(channel);
        for (int j = 0; j < attributesSize; j++) {
            String attributeKey = readString(channel, stringLengthToLengthInBytes(stringLength));
            Serializable attributeValue = FileChannelHelper.readSerializable(channel);
            // An unreadable value drops only that attribute; the rest of the block is still read.
            if (attributeValue == null) {
                LOGGER.warn("Attribute with name: " + attributeKey + " could not be deserialized. It will be skipped.");
            } else {
                dataColumn.setAttribute(attributeKey, attributeValue);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void fillDataColumnsWithStringValues(File stringsHeaderFile,
                                                 File stringsContentFile,
                                                 Map<String, TextDataColumnItem> requiredToFillColumns,
                                                 Set<String> allTextColumnNames,
                                                 Optional<List<Integer>> rowIndexesToRead,
                                                 boolean trimmed) throws IOException {
        // Nothing to do when no loaded column stores its text separately, so the strings files are
        // not even opened.
        if (requiredToFillColumns.isEmpty()) {
            return;
        }

        StringsHeader stringsHeader = createStringsPositionsByRowIndexMap(stringsHeaderFile);

        try (FileInputStream stringsContentIs = new FileInputStream(stringsContentFile);
             FileChannel channel = stringsContentIs.getChannel()) {
            // Length of each output string list: the number of requested rows for a trimmed read,
            // otherwise the full row count from the strings header.
            int stringHeaderSize = rowIndexesToRead.transform(
                    rowIndexes -> trimmed ? rowIndexes.size() : stringsHeader.rowsCount).or(stringsHeader.rowsCount);
            Map<String, PrimitiveList> stringDataByColumn = Maps.newHashMap();
            for (String columnName : allTextColumnNames) {
                TextDataColumnItem textColumnItem = requiredToFillColumns.get(columnName);
                if (textColumnItem != null) {
                    stringDataByColumn.put(textColumnItem.dataColumn.getName(),
                            PrimitiveLists.getPrefilledStringPrimitiveList(stringHeaderSize));
                }
            }
            if (rowIndexesToRead.isPresent()) {
                specifyTextValuesForDataColumns(requiredToFillColumns, allTextColumnNames,
                        rowIndexesToRead, stringsHeader, channel, stringDataByColumn, trimmed);
            } else if (requiredToFillColumns.keySet().equals(allTextColumnNames)) {
                readAllStringsAndFill(requiredToFillColumns, allTextColumnNames, stringsHeader,
                        channel, stringDataByColumn);
            } else {
                for (int rowIndex = 0; rowIndex < stringHeaderSize; rowIndex++) {
                    specifyTextValuesForDataColumns(requiredToFillColumns, allTextColumnNames,
                            stringsHeader, channel, stringDataByColumn, rowIndex, rowIndex);
                }
            }
            // Swapping in the strings must come after all reading, because the readers take each
            // row's length from the column's current data, which still holds the counts.
            for (String columnName : allTextColumnNames) {
                TextDataColumnItem textColumnItem = requiredToFillColumns.get(columnName);
                if (textColumnItem != null) {
                    textColumnItem.dataColumn.setData(stringDataByColumn.get(textColumnItem.dataColumn.getName()));
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void specifyTextValuesForDataColumns(Map<String, TextDataColumnItem> requiredToFillColumns,
                                                 Set<String> allTextColumnNames,
                                                 Optional<List<Integer>> rowIndexesToRead,
                                                 StringsHeader stringsHeader,
                                                 FileChannel channel,
                                                 Map<String, PrimitiveList> stringDataByColumn,
                                                 boolean trimmed) throws IOException {
        // Only called with a present list.
        List<Integer> integers = rowIndexesToRead.get();
        if (trimmed) {
            // Trimmed: header row integers.get(i) is read into slot i, e.g. requested rows [7, 2]
            // fill slot 0 from row 7 and slot 1 from row 2.
            for (int i = 0; i < integers.size(); i++) {
                specifyTextValuesForDataColumns(requiredToFillColumns, allTextColumnNames, stringsHeader, channel,
                        stringDataByColumn, i, integers.get(i));
            }
        } else {
            for (int rowIndex : integers) {
                specifyTextValuesForDataColumns(requiredToFillColumns, allTextColumnNames, stringsHeader, channel,
                        stringDataByColumn, rowIndex, rowIndex);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void readAllStringsAndFill(Map<String, TextDataColumnItem> requiredToFillColumns, Set<String> allTextColumnNames, StringsHeader stringsHeader, FileChannel channel, Map<String, PrimitiveList> stringDataByColumn) throws IOException {
        int totalLengthOfStringsInBytes = 0;
        for (TextDataColumnItem columnItem : requiredToFillColumns.values()) {
            if (columnItem != null) {
                for (int rowIndex = 0; rowIndex < stringsHeader.rowsCount; rowIndex++) {
                    // The column's data still holds the character count per row, doubled here to
                    // bytes.
                    int stringLengthInBytes = stringLengthToLengthInBytes((Integer) columnItem.dataColumn.getData().get(rowIndex));
                    totalLengthOfStringsInBytes += stringLengthInBytes;
                }
            }
        }
        channel.position(0);
        byte[] compositeStringBytes = FileChannelHelper.readByteArray(channel, totalLengthOfStringsInBytes);
        for (int rowIndex = 0; rowIndex < stringsHeader.rowsCount; rowIndex++) {
            int textColumnIndex = 0;
            for (String columnName : allTextColumnNames) {
                TextDataColumnItem textColumnItem = requiredToFillColumns.get(columnName);
                if (textColumnItem != null) {
                    // textColumnIndex counts every text column in stored order, matching the
                    // column position inside each header row.
                    int startIndex = stringsHeader.annotationPositions.getPosition(rowIndex, textColumnIndex).intValue();
                    int stringLengthInBytes = stringLengthToLengthInBytes((Integer) textColumnItem.dataColumn.getData().get(rowIndex));
                    int endIndex = startIndex + stringLengthInBytes;
                    // The slice end is clamped to the bytes actually read, with a warning, instead
                    // of failing.
                    if (endIndex > compositeStringBytes.length) {
                        endIndex = compositeStringBytes.length;
                        LOGGER.warn("Trying to read more than string has. Preventing OutOfBounds exception.");
                    }
                    String value = getStringFromBytes(Arrays.copyOfRange(
                            compositeStringBytes, startIndex, endIndex));
                    stringDataByColumn.get(textColumnItem.dataColumn.getName()).set(rowIndex,
                            (textColumnItem.transformerToInitialType.apply(value)));
                }
                // Advances even for columns that are not required, keeping the header column
                // position aligned.
                textColumnIndex += 1;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void specifyTextValuesForDataColumns(Map<String, TextDataColumnItem> requiredToFillColumns,
                                                 Set<String> allTextColumnNames,
                                                 StringsHeader stringsHeader,
                                                 FileChannel channel,
                                                 Map<String, PrimitiveList> stringDataByColumn,
                                                 int rowIndex,
                                                 int rowDataIndex) throws IOException {
        int textColumnIndex = 0;
        for (String columnName : allTextColumnNames) {
            TextDataColumnItem textColumnItem = requiredToFillColumns.get(columnName);
            if (textColumnItem != null) {
                long position = stringsHeader.annotationPositions.getPosition(rowDataIndex, textColumnIndex);
                channel.position(position);
                // The length is read from the column's own data at rowIndex, which in a trimmed
                // read is already the trimmed slot.
                int stringLengthInBytes = stringLengthToLengthInBytes((Integer) textColumnItem.dataColumn.getData().get(rowIndex));
                String value = readString(channel, stringLengthInBytes);
                stringDataByColumn.get(textColumnItem.dataColumn.getName()).set(rowIndex,
                        textColumnItem.transformerToInitialType.apply(value));
            }
            // The counter advances for every stored text column, not just required ones, so it
            // keeps matching the header's column order.
            textColumnIndex += 1;
        }
    }

    private void writeStringAnnotations(File headerFile,
                                        File contentFile,
                                        Collection<DataColumn> annotations) throws IOException {
        // Text columns are those whose class name ArrayPersistenceUtils treats as a string type;
        // null-typed columns are excluded.
        Collection<DataColumn> stringColumns = Collections2.filter(annotations, new Predicate<DataColumn>() {
            @SuppressWarnings("unchecked")
            @Override
            public boolean apply(DataColumn dataColumn) {
                return dataColumn.getDataClass() != null &&
                        ArrayPersistenceUtils.isStringColumn(dataColumn.getDataClass().getName());
            }
        });
        if (stringColumns.isEmpty()) {
            return;
        }

        // The row count comes from the first text column, and that many rows are then read from
        // every text column.
        int rowsCount = stringColumns.iterator().next().size();
        boolean hasLongText = false;

        Map<String, Function<Object, String>> stringObtainerMap = Maps.newHashMap();

        for (DataColumn stringColumn : stringColumns) {
            Class dataClass = stringColumn.getDataClass();
            // If any column is LongText, every value goes through its column's extractor;
            // otherwise each value is cast to String directly.
            hasLongText = hasLongText || (dataClass.equals(LongText.class));

            stringObtainerMap.put(stringColumn.getName(), getObtainStringFunction(dataClass));
        }
        try (FileChannel headerChannel = new FileOutputStream(headerFile).getChannel();
             FileChannel contentChannel = new FileOutputStream(contentFile).getChannel()) {
            FileChannelHelper.writeInt(headerChannel, rowsCount);
            FileChannelHelper.writeInt(headerChannel, stringColumns.size());
            long currentContentChannelPosition = 0;
            // One byte offset per row and text column, filled row by row in column order. This is
            // the layout the readers index as (row, column).
            long[] positions = new long[rowsCount * stringColumns.size()];
            int totalPositionsFilled = 0;
            StringBuilder concatenatedBuilder = new StringBuilder();

            for (int rowIndex = 0; rowIndex < rowsCount; rowIndex++) {
                for (DataColumn stringColumn : stringColumns) {
                    // Example: row 0 with "ab" and "xyz" records offsets 0 and 4, and row 1's
                    // first value then starts at 10.
                    positions[totalPositionsFilled] = currentContentChannelPosition;
                    String value;
                    if (hasLongText) {
                        value = stringObtainerMap.get(stringColumn.getName()).apply(stringColumn.getData().get(rowIndex));
                    } else {
                        value = (String) stringColumn.getData().get(rowIndex);
                    }
                    int stringLengthInBytes = getStringLengthInBytes(value);
                    concatenatedBuilder.append(value);
                    currentContentChannelPosition += stringLengthInBytes;
                    totalPositionsFilled += 1;
                }
            }
            String concatString = concatenatedBuilder.toString();
            // The whole concatenation is written in one call; its byte length is halved back to
            // its character count by writeString.
            writeString(contentChannel, concatString, getStringLengthInBytes(concatString));
            FileChannelHelper.writeLongArray(headerChannel, positions);

            FileChannelHelper.writeEndOfFile(headerChannel);
            FileChannelHelper.writeEndOfFile(contentChannel);
        }
    }

    @SuppressWarnings("unchecked")
    private void writeColumnData(FileChannel channel, Class dataClass, PrimitiveList data) throws IOException {
        // Null-typed columns contribute no data block, matching readers that read nothing for
        // them.
        if (dataClass == null) {
            return;
        }
        PrimitiveList rawArray;
        Class rowTypeToWrite;
        // For text columns only each row's character count is stored as an int, e.g. "hello"
        // stores 5; the text itself goes to the strings files.
        if (ArrayPersistenceUtils.isStringColumn(dataClass.getName())) {
            Function<Object, String> stringObtainer = getObtainStringFunction(dataClass);
            rawArray = new ArrayIntList(data.size());
            for (int i = 0; i < data.size(); i++) {
                String value = stringObtainer.apply(data.get(i));
                rawArray.add(i, getStringDataLength(value));
            }
            rowTypeToWrite = int.class;
        } else {
            rowTypeToWrite = dataClass;
            rawArray = data;
        }
        // Other types are written as they are, using their own class as the row type.
        ArrayPersistenceUtils.writeRowOfType(channel, rawArray, rowTypeToWrite);
    }
}
