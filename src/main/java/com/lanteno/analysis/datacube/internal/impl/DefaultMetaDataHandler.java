/*
 * Serializes a data cube header to a file and reads it back in one fixed order: string width, cube
 * name, row and column counts, row and column type names, chunk size, sheet count, every sheet
 * name, every sheet element type name, then a count-prefixed list of named serialized attributes.
 * writeHeader(File, DataCube) gathers these values into a MetaData and hands it to
 * writeHeader(File, MetaData), and readMetaData mirrors each write with a read of the same kind.
 * Strings go through the protected writeString/readString hooks and the attribute tail through
 * writeAtTheEnd/readFromTheEnd, so subclasses can change encoding or extend the tail while the
 * layout stays aligned.
 */
package com.lanteno.analysis.datacube.internal.impl;

import com.google.common.collect.ImmutableSet;
import com.google.common.primitives.Primitives;
import com.lanteno.analysis.datacube.DataCube;
import com.lanteno.analysis.datacube.DataCubeException;
import com.lanteno.analysis.datacube.internal.DataCubeMetaDataHandler;
import com.lanteno.analysis.datacube.internal.LineDataType;
import com.lanteno.analysis.datacube.internal.matrix.Matrix;
import com.lanteno.common.io.FileChannelHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class DefaultMetaDataHandler implements DataCubeMetaDataHandler {

    /**
     * Width used for every header string; it is also written as the first int of the file, so the
     * reader takes the width from the file rather than from this constant.
     */
    public static final int STRING_METADATA_LENGTH = 50;
    private static final Logger LOGGER = Logger.getLogger(DefaultMetaDataHandler.class);

    @Override
    public void writeHeader(File targetFile, DataCube dataCube, int chunkSize) throws IOException {
        // The sheet count comes from getSheetMatrix().size() while the sheet entries come from
        // getRawSheets(); readMetaData loops over that count, so the two must match or every later
        // field is read at the wrong offset.
        MetaData metaData = new MetaData(dataCube.getName(), dataCube.getRowCount(), dataCube.getColumnCount(),
                dataCube.getRowsDataType(), dataCube.getColumnsDataType(), chunkSize, dataCube.getSheetMatrix().size());
        
        Map<String, Matrix> rawSheets = dataCube.getRawSheets();
        for (Map.Entry<String, Matrix> sheetEntry : rawSheets.entrySet()) {
            // The element type is kept as a Class so its getName() can be written and later
            // matched by findPrimitiveClass, e.g. int.class is written as "int".
            metaData.sheetInfo.add(new MatrixSheetInfo(sheetEntry.getKey(), sheetEntry.getValue().getPrimitiveType()));
        }

        metaData.attributes.putAll(dataCube.getAttributes());
        writeHeader(targetFile, metaData);
    }

    @Override
    public void writeHeader(File targetFile, MetaData metaData) throws IOException {
        int stringsLength = STRING_METADATA_LENGTH;

        // The channel is closed by the explicit close() at the end of the method rather than by
        // try-with-resources, hence the suppressed warning.
        @SuppressWarnings("resource")
        FileChannel channel = new FileOutputStream(targetFile).getChannel();
        String name = metaData.dataCubeName;
        FileChannelHelper.writeInt(channel, stringsLength);
        writeString(channel, name, stringsLength);
        FileChannelHelper.writeInt(channel, metaData.rowCount);
        FileChannelHelper.writeInt(channel, metaData.colCount);
        // A null line type is written as an empty string, which readMetaData turns back into null.
        String rowsDataTypeName = metaData.rowType == null ? "" : metaData.rowType.name();
        String colsDataTypeName = metaData.colType == null ? "" : metaData.colType.name();
        writeString(channel, rowsDataTypeName, stringsLength);
        writeString(channel, colsDataTypeName, stringsLength);
        FileChannelHelper.writeInt(channel, metaData.chunkSize);
        FileChannelHelper.writeInt(channel, metaData.sheetMatrixCount);

        Set<MatrixSheetInfo> sheetInfos = metaData.sheetInfo;

        // Names and types are written in two passes over the same set, so both follow its
        // iteration order and the reader can pair name i with type i.
        for (MatrixSheetInfo sheetInfo : sheetInfos) {
            // Null entries and null names are written as empty strings.
            String preparedName = sheetInfo == null ? "" : sheetInfo.sheetName == null ? "" : sheetInfo.sheetName;
            writeString(channel, preparedName, stringsLength);
        }

        for (MatrixSheetInfo sheetInfo : sheetInfos) {
            writeString(channel, sheetInfo.sheetDataType.getName(), stringsLength);
        }

        // The attribute block comes after all sheet fields; an override here must be matched by
        // readFromTheEnd.
        writeAtTheEnd(channel, metaData);

        FileChannelHelper.writeEndOfFile(channel);

        channel.close();
    }

    protected void writeAtTheEnd(FileChannel channel, MetaData metaData) throws IOException {
        int stringsLength = STRING_METADATA_LENGTH;
        SortedMap<String, Serializable> dataCubeAttributes = metaData.attributes;

        FileChannelHelper.writeInt(channel, dataCubeAttributes.size());
        // SortedMap keys are written in ascending order, each as a fixed-width name followed by
        // its serialized value.
        for (String attributeName : dataCubeAttributes.keySet()) {
            writeString(channel, attributeName, stringsLength);
            Serializable attributeObject = dataCubeAttributes.get(attributeName);
            FileChannelHelper.writeSerializable(channel, attributeObject);
        }
    }

    @Override
    public MetaData readMetaData(File targetFile) throws IOException {
        try (FileChannel channel = new FileInputStream(targetFile).getChannel()) {
            // The width is read from the file, so headers written with a different width still
            // parse.
            int stringsLength = FileChannelHelper.readInt(channel);
            String dataCubeName = readString(channel, stringsLength);
            int rowCount = FileChannelHelper.readInt(channel);
            int colCount = FileChannelHelper.readInt(channel);
            String rowsDataTypeName = readString(channel, stringsLength);
            String colsDataTypeName = readString(channel, stringsLength);
            // An empty type name maps back to null; otherwise the name must match a LineDataType
            // constant.
            LineDataType rowType = StringUtils.isEmpty(rowsDataTypeName) ? null : LineDataType.valueOf
                    (rowsDataTypeName);
            LineDataType colType = StringUtils.isEmpty(colsDataTypeName) ? null : LineDataType.valueOf
                    (colsDataTypeName);
            int chunkSize = FileChannelHelper.readInt(channel);
            int matrixCount = FileChannelHelper.readInt(channel);

            DataCubeMetaDataHandler.MetaData metaData = new DataCubeMetaDataHandler.MetaData(dataCubeName,
                    rowCount, colCount, rowType, colType, chunkSize, matrixCount);

            List<String> sheetNames = new ArrayList<String>(matrixCount);
            List<Class> sheetTypes = new ArrayList<Class>(matrixCount);

            // Three passes match the write order: all names, then all types, then pairing both by
            // index.
            for (int i = 0; i < matrixCount; i++) {
                sheetNames.add(readString(channel, stringsLength));
            }
            for (int i = 0; i < matrixCount; i++) {
                String matrixDataType = readString(channel, stringsLength);
                Class<?> clazz;
                try {
                    // An unknown type name aborts the read with a DataCubeException that wraps the
                    // lookup failure.
                    clazz = findPrimitiveClass(matrixDataType);
                } catch (ClassNotFoundException notFound) {
                    throw new DataCubeException("Error reading header: cannot find a primitive type for matrix",
                            notFound);
                }
                sheetTypes.add(clazz);
            }
            for (int i = 0; i < matrixCount; i++) {
                metaData.sheetInfo.add(new MatrixSheetInfo(sheetNames.get(i), sheetTypes.get(i)));
            }

            // Must run after every sheet field has been read, since it continues from the
            // channel's current position.
            readFromTheEnd(channel, metaData, stringsLength);

            return metaData;
        }
    }

    /**
     * Reads the count written by writeAtTheEnd and loads each name/value pair; a value that
     * readSerializable returns as null is logged and left out, so the map may end up with fewer
     * entries than the count.
     */
    protected void readFromTheEnd(FileChannel channel, MetaData metaData, int stringsLength) throws IOException {
        int attributesCount = FileChannelHelper.readInt(channel);
        for (int i = 0; i < attributesCount; i++) {
            String attributeName = readString(channel, stringsLength);
            Serializable attributeObject = FileChannelHelper.readSerializable(channel);
            if (attributeObject == null) {
                LOGGER.warn("Attribute with name: " + attributeName + " could not be deserialized. It will be skipped.");
            } else {
                metaData.attributes.put(attributeName, attributeObject);
            }
        }
    }

    /**
     * Every header string passes through here, so an override changes the whole file format and
     * must be matched in readString.
     */
    protected void writeString(FileChannel channel, String value, int stringsLength) throws IOException {
        FileChannelHelper.writeString(channel, value, stringsLength);
    }

    protected String readString(FileChannel channel, int stringLength) throws IOException {
        return FileChannelHelper.readString(channel, stringLength);
    }

    /**
     * Resolves a written type name by comparing it with getName() of each Guava primitive type
     * plus String: "long" yields long.class and "java.lang.String" yields String.class, while a
     * wrapper name such as "java.lang.Long" is not in the set and raises ClassNotFoundException.
     */
    private Class findPrimitiveClass(String matrixDataType) throws ClassNotFoundException {
        Set<Class<?>> primitiveTypes = Primitives.allPrimitiveTypes();
        Set<Class<?>> supportedTypes = ImmutableSet.<Class<?>>builder().addAll(primitiveTypes).add(String.class)
                .build();
        for (Class<?> primitiveType : supportedTypes) {
            if (primitiveType.getName().equals(matrixDataType)) {
                return primitiveType;
            }
        }
        throw new ClassNotFoundException(matrixDataType);
    }
}
