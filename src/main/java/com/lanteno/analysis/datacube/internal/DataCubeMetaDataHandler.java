package com.lanteno.analysis.datacube.internal;

import com.google.common.collect.Maps;
import com.lanteno.analysis.datacube.DataCube;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.SortedMap;

/**
 * Writes and reads the header of a persisted data cube: its name, shape, line types, sheets and
 * attributes.
 */
public interface DataCubeMetaDataHandler {

    /**
     * Takes the name, shape and sheets from the cube; chunkSize is stored with them.
     */
    void writeHeader(File targetFile, DataCube dataCube, int chunkSize) throws IOException;

    void writeHeader(File targetFile, MetaData metaData) throws IOException;

    MetaData readMetaData(File targetFile) throws IOException;

    /**
     * The fields are final; only sheetInfo and attributes can still be filled after construction.
     */
    class MetaData {
        public final String dataCubeName;
        public final int rowCount;
        public final int colCount;
        public final LineDataType rowType;
        public final LineDataType colType;
        public final int chunkSize;
        /**
         * Given separately from sheetInfo; nothing here checks that it matches sheetInfo's size.
         */
        public final int sheetMatrixCount;
        /**
         * One entry per sheet, in the order the sheets are stored.
         */
        public final LinkedHashSet<MatrixSheetInfo> sheetInfo = new LinkedHashSet<>();
        /**
         * Sorted by attribute name, like the attributes of a DataCube.
         */
        public final SortedMap<String, Serializable> attributes = Maps.newTreeMap();

        public MetaData(String dataCubeName, int rowCount, int colCount, LineDataType rowType, LineDataType colType,
                        int chunkSize, int sheetMatrixCount) {
            this.dataCubeName = dataCubeName;
            this.rowCount = rowCount;
            this.colCount = colCount;
            this.rowType = rowType;
            this.colType = colType;
            this.chunkSize = chunkSize;
            this.sheetMatrixCount = sheetMatrixCount;
        }
    }

    /**
     * No equals or hashCode, so sheetInfo keeps two entries with the same sheet name.
     */
    class MatrixSheetInfo {
        public final String sheetName;
        /**
         * The element type of the sheet: a primitive class or String.
         */
        public final Class sheetDataType;

        public MatrixSheetInfo(String sheetName, Class sheetDataType) {
            this.sheetName = sheetName;
            this.sheetDataType = sheetDataType;
        }
    }
}
