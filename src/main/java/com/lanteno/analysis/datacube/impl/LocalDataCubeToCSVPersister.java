/*
 * Exports data cubes as CSV text and implements only the write side of DataCubePersister: every
 * method it overrides except persist throws NotImplementedException. Each public persist method
 * writes every raw sheet to its own file named after the sheet, then the column info to
 * SampleAnnotations.csv, then the row info to GeneAnnotations.csv, all inside outDir. Those files
 * go through the persistToCSV overloads, which pass each cell through prepareValue and end it with
 * the delimiter. persistAsSingleFile instead pulls rows from another persister in parts of 10,000
 * and writes one comma-separated file: a header, then one line per row. The delimiter,
 * saveAnnotationType and transpose settings are fixed once by the create factories.
 */
package com.lanteno.analysis.datacube.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.lanteno.analysis.datacube.DataContainer;
import com.lanteno.analysis.datacube.DataCube;
import com.lanteno.analysis.datacube.DataCubeException;
import com.lanteno.analysis.datacube.DataCubeMetaData;
import com.lanteno.analysis.datacube.api.DataContainerQuery;
import com.lanteno.analysis.datacube.api.DataCubePersister;
import com.lanteno.analysis.datacube.api.DataCubePersisterService;
import com.lanteno.analysis.datacube.api.DataCubeQuery;
import com.lanteno.analysis.datacube.api.DataCubeReference;
import com.lanteno.analysis.datacube.descriptor.DataCubeDescription;
import com.lanteno.analysis.datacube.internal.AnnotationWrapper;
import com.lanteno.analysis.datacube.internal.DataColumn;
import com.lanteno.analysis.datacube.internal.matrix.Matrix;
import com.lanteno.analysis.storage.FileReference;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.annotation.Nullable;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.log4j.Logger;
import org.joda.primitives.list.PrimitiveList;

public class LocalDataCubeToCSVPersister implements DataCubePersister {
    private static final String COLUMNS_INFO_CSV = "SampleAnnotations.csv";
    private static final String ROWS_INFO_CSV = "GeneAnnotations.csv";
    private static final String CSV_FILE_EXTENSION = ".csv";
    private static final Logger LOG = Logger.getLogger(LocalDataCubeToCSVPersister.class);
    /**
     * Shared formatter for numeric cells, set up in the static block below: US locale, at most six
     * fraction digits and no grouping. So 1234.56789012 is written as 1234.56789 and 0.5 stays
     * 0.5.
     */
    private static final NumberFormat NUMBER_FORMAT = NumberFormat.getNumberInstance(Locale.US);
    private static final String NEW_LINE = "\n";
    private static final String METHOD_IS_NOT_IMPLEMENTED_MESSAGE = "Method is not implemented.";

    static {
        NUMBER_FORMAT.setMaximumFractionDigits(6);
        NUMBER_FORMAT.setGroupingUsed(false);
    }

    private final File outDir;
    /**
     * Written after every cell by both persistToCSV overloads and checked by prepareValue when
     * deciding on quotes; persistAsSingleFile and writeHeader always use a comma instead.
     */
    private final Delimiter delimiter;
    /**
     * When set, each annotation column gets a second header slot below its name holding the simple
     * name of its data class.
     */
    private final boolean saveAnnotationType;
    /**
     * When set, sheet files are written one matrix column per line and annotation files one
     * annotation column per line; otherwise both come out one data row per line.
     */
    private final boolean transpose;

    /**
     * The constructors differ only in which settings they take; omitted ones default to comma, no
     * type slot and no transposition.
     */
    private LocalDataCubeToCSVPersister(File outDir) {
        this.outDir = outDir;
        delimiter = Delimiter.COMA;
        saveAnnotationType = false;
        transpose = false;
    }

    private LocalDataCubeToCSVPersister(File outDir, boolean saveAnnotationType) {
        this.outDir = outDir;
        this.saveAnnotationType = saveAnnotationType;
        delimiter = Delimiter.COMA;
        transpose = false;
    }

    private LocalDataCubeToCSVPersister(File outDir, Delimiter delimiter) {
        this.outDir = outDir;
        this.delimiter = delimiter;
        saveAnnotationType = false;
        transpose = false;
    }

    private LocalDataCubeToCSVPersister(File outDir, Delimiter delimiter, boolean saveAnnotationType) {
        this.outDir = outDir;
        this.delimiter = delimiter;
        this.saveAnnotationType = saveAnnotationType;
        transpose = false;
    }

    private LocalDataCubeToCSVPersister(File outDir, Delimiter delimiter, boolean saveAnnotationType, boolean transpose) {
        this.outDir = outDir;
        this.delimiter = delimiter;
        this.saveAnnotationType = saveAnnotationType;
        this.transpose = transpose;
    }

    /**
     * The factories map one to one onto the constructors; outDir is not created here, so it must
     * exist before persisting or FileWriter fails.
     */
    public static LocalDataCubeToCSVPersister create(File outDir) {
        return new LocalDataCubeToCSVPersister(outDir);
    }

    public static LocalDataCubeToCSVPersister create(File outDir, boolean saveAnnotationType) {
        return new LocalDataCubeToCSVPersister(outDir, saveAnnotationType);
    }

    public static LocalDataCubeToCSVPersister create(File outDir, Delimiter delimiter) {
        return new LocalDataCubeToCSVPersister(outDir, delimiter);
    }

    public static LocalDataCubeToCSVPersister create(File outDir, Delimiter delimiter, boolean saveAnnotationType) {
        return new LocalDataCubeToCSVPersister(outDir, delimiter, saveAnnotationType);
    }

    public static LocalDataCubeToCSVPersister create(File outDir, Delimiter delimiter, boolean saveAnnotationType, boolean transpose) {
        return new LocalDataCubeToCSVPersister(outDir, delimiter, saveAnnotationType, transpose);
    }

    /**
     * Writes rows of a stored cube file into the single CSV at targetFile; a null rowIndexes means
     * all rows in order. Optional.orElse evaluates createRowIndexes first, so the cube metadata is
     * read even when indexes are supplied.
     */
    public static void writeToCSV(File dataCubeFile, @Nullable List<Long> rowIndexes, File targetFile, Set<String> sheetsToExport) {
        LocalDataCubeToCSVPersister csvPersister = create(targetFile);
        DataCubePersister dataCubeReader = DataCubePersisterService.createLocalPersister(dataCubeFile);
        List<Long> filledRowIndexes = Optional.ofNullable(rowIndexes).orElse(createRowIndexes(dataCubeReader));
        csvPersister.persistAsSingleFile(dataCubeReader, filledRowIndexes, targetFile, sheetsToExport);
    }

    /**
     * Same as the file overload, but the source is opened through a DataCubeReference.
     */
    public static void writeToCSV(DataCubeReference dataCubeReference, @Nullable List<Long> rowIndexes, File targetFile, Set<String> sheetsToExport) {
        LocalDataCubeToCSVPersister csvPersister = create(targetFile);
        DataCubePersister dataCubeReader = DataCubePersisterService.createFromReference(dataCubeReference);
        List<Long> filledRowIndexes = Optional.ofNullable(rowIndexes).orElse(createRowIndexes(dataCubeReader));
        csvPersister.persistAsSingleFile(dataCubeReader, filledRowIndexes, targetFile, sheetsToExport);
    }

    private static List<Long> createRowIndexes(DataCubePersister dataCubeReader) {
        // Builds indexes 0 to rowCount - 1. With rowCount 5 it gives 0, 1, 2, 3, 4.
        int size = dataCubeReader.readDataCubeMetaData().rowCount;
        List<Long> rowIndexes = Lists.newArrayListWithExpectedSize(size);
        for (long i = 0; i < size; i++) {
            rowIndexes.add(i);
        }
        return rowIndexes;
    }

    /**
     * Adds double quotes around s with no escaping of its content, so a b becomes "a b".
     */
    private static String wrapWithQuotes(String s) {
        return "\"" + s + "\"";
    }

    /**
     * Used in header cells to mark a sheet name, so S becomes 'S'.
     */
    private static String wrapWithSingleQuotes(String s) {
        return "'" + s + "'";
    }

    @Override
    public DataCubeReference persist(DataCube dataCube) {
        // Empty name sets make both annotation files include every column.
        persist(dataCube, Sets.newHashSet(), Sets.newHashSet());
        // The returned reference points at outDir's absolute path as local CSV storage.
        return DataCubeReference.create(FileReference.StorageType.LOCAL, DataCubeReference.ReferenceType.CSV, outDir.getAbsolutePath());
    }

    @Override
    public DataCube read(DataCubeQuery query, boolean trim) {
        throw new NotImplementedException(METHOD_IS_NOT_IMPLEMENTED_MESSAGE);
    }

    @Override
    public DataCube readWithOverhead(DataCubeQuery query, boolean trim) {
        throw new NotImplementedException("readWithOverhead method is not implemented.");
    }

    @Override
    public DataCube read(DataContainerQuery rowAnnotationQuery, DataContainerQuery columnAnnotationQuery, boolean trim) {
        throw new NotImplementedException(METHOD_IS_NOT_IMPLEMENTED_MESSAGE);
    }

    @Override
    public DataContainer readDataContainer(SortedSet<Long> ids, DataCubePersister.DataContainerType type) {
        throw new NotImplementedException(METHOD_IS_NOT_IMPLEMENTED_MESSAGE);
    }

    @Override
    public DataContainer readDataContainer(DataContainerQuery query, DataCubePersister.DataContainerType type) {
        throw new NotImplementedException(METHOD_IS_NOT_IMPLEMENTED_MESSAGE);
    }

    @Override
    public DataCube appendWithMoreContent(DataCube originalCube, DataCubeQuery query) {
        throw new NotImplementedException(METHOD_IS_NOT_IMPLEMENTED_MESSAGE);
    }

    @Override
    public LinkedHashSet<Integer> readDataCubeViewIndexes() {
        throw new NotImplementedException(METHOD_IS_NOT_IMPLEMENTED_MESSAGE);
    }

    @Override
    public DataCubeMetaData readDataCubeMetaData() {
        throw new NotImplementedException(METHOD_IS_NOT_IMPLEMENTED_MESSAGE);
    }

    @Override
    public DataCubeDescription readDataCubeDescription(boolean fetchRowsDescription, boolean fetchColumnsDescription, boolean fetchMatrixDescription, boolean fetchAttributes) {
        throw new NotImplementedException(METHOD_IS_NOT_IMPLEMENTED_MESSAGE);
    }

    @Override
    public Map<String, Matrix> readMatrices(com.google.common.base.Optional<Set<String>> matricesToRead) {
        throw new NotImplementedException(METHOD_IS_NOT_IMPLEMENTED_MESSAGE);
    }

    @Override
    public void removeDataCube() {
        throw new NotImplementedException(METHOD_IS_NOT_IMPLEMENTED_MESSAGE);
    }

    /**
     * An IOException here is rethrown as DataCubeException.
     */
    public void persist(DataCube dataCube, Set<String> rowAnnotationColumnNames, Set<String> columnAnnotationColumnNames) {
        // Sheets are written first, then column info, then row info; an IOException stops the
        // remaining files, and files already written stay on disk.
        try {
            persistMatrices(Maps.newLinkedHashMap(dataCube.getRawSheets()), outDir);
            persistDataContainer(dataCube.getColumnsInfo(), columnAnnotationColumnNames, new File(outDir, LocalDataCubeToCSVPersister.COLUMNS_INFO_CSV));
            persistDataContainer(dataCube.getRowsInfo(), rowAnnotationColumnNames, new File(outDir, LocalDataCubeToCSVPersister.ROWS_INFO_CSV));
        } catch (IOException e) {
            throw new DataCubeException("Export to csv failed: " + e.getMessage(), e);
        }
    }

    /**
     * The rows and columns lists become label cells around each sheet (see persistMatrices); both
     * annotation files get every column.
     */
    public void persist(DataCube dataCube, List<DataColumn> rows, List<DataColumn> columns) {
        try {
            persistMatrices(Maps.newLinkedHashMap(dataCube.getRawSheets()), rows, columns, outDir);
            persistDataContainer(dataCube.getColumnsInfo(), Sets.newHashSet(), new File(outDir, LocalDataCubeToCSVPersister.COLUMNS_INFO_CSV));
            persistDataContainer(dataCube.getRowsInfo(), Sets.newHashSet(), new File(outDir, LocalDataCubeToCSVPersister.ROWS_INFO_CSV));
        } catch (IOException e) {
            throw new DataCubeException("Export to csv failed: " + e.getMessage(), e);
        }
    }

    /**
     * Labels the sheets like the overload above, but writes only the named annotation columns, or
     * all when a set is empty.
     */
    public void persist(DataCube dataCube, List<DataColumn> rows, List<DataColumn> columns, Set<String> rowAnnotationColumnNames, Set<String> columnAnnotationColumnNames) {
        try {
            persistMatrices(Maps.newLinkedHashMap(dataCube.getRawSheets()), rows, columns, outDir);
            persistDataContainer(dataCube.getColumnsInfo(), columnAnnotationColumnNames, new File(outDir, LocalDataCubeToCSVPersister.COLUMNS_INFO_CSV));
            persistDataContainer(dataCube.getRowsInfo(), rowAnnotationColumnNames, new File(outDir, LocalDataCubeToCSVPersister.ROWS_INFO_CSV));
        } catch (IOException e) {
            throw new DataCubeException("Export to csv failed: " + e.getMessage(), e);
        }
    }

    public void persist(DataCube dataCube, List<AnnotationWrapper> rowAnnotations, List<AnnotationWrapper> columnAnnotations, String rowID, String columnID) {
        // The row-info column named rowID becomes the left label of each sheet line and the
        // column-info column named columnID its top label line.
        final List<DataColumn> rows = Lists.newArrayList(dataCube.getRowsInfo().getColumn(rowID));
        final List<DataColumn> columns = Lists.newArrayList(dataCube.getColumnsInfo().getColumn(columnID));
        try {
            persistMatrices(Maps.newLinkedHashMap(dataCube.getRawSheets()), rows, columns, outDir);
            // Annotation files hold only the listed annotations, or every column when a list is
            // empty.
            persistDataContainer(dataCube.getColumnsInfo(), columnAnnotations, new File(outDir, LocalDataCubeToCSVPersister.COLUMNS_INFO_CSV));
            persistDataContainer(dataCube.getRowsInfo(), rowAnnotations, new File(outDir, LocalDataCubeToCSVPersister.ROWS_INFO_CSV));
        } catch (IOException e) {
            throw new DataCubeException("Export to csv failed: " + e.getMessage(), e);
        }
    }

    /**
     * Reads and writes the rows in parts of 10,000, each part read as its own trimmed DataCube;
     * 25,000 indexes give reads of 10,000, 10,000 and 5,000 rows. The header comes from the first
     * part, and each row becomes one line of quoted row annotations followed by the cells of every
     * exported sheet, each cell followed by a comma.
     */
    public void persistAsSingleFile(DataCubePersister dataCubeReader, List<Long> rowIndexes, File targetFile, Set<String> sheetsToExport) {
        FileWriter fstream = null;

        try {
            fstream = new FileWriter(targetFile);

            final BufferedWriter out = new BufferedWriter(fstream);

            List<List<Long>> partitionedRowIndexes = Lists.partition(rowIndexes, 10_000);


            List<String> sheetsToExportForCsv = null;
            boolean firstIteration = true;
            int counter = 0;
            for (final List<Long> rowIndexesPart : partitionedRowIndexes) {
                counter++;
                LOG.info("CSV export process. Part " + counter + " of "+ partitionedRowIndexes.size());
                // Ordering.explicit ranks each index by its position in the part, so the TreeSet
                // keeps the caller's order rather than numeric order; a duplicate index within a
                // part makes Ordering.explicit throw IllegalArgumentException.
                TreeSet<Long> rowIndexesOrdered = Sets.newTreeSet(Ordering.explicit(rowIndexesPart));
                rowIndexesOrdered.addAll(rowIndexesPart);
                DataCubeQuery query = DataCubeQuery.create()
                        .setMatrices(sheetsToExport)
                        .setRowIndexes(rowIndexesOrdered);
                // A null or empty sheet set switches the query to readAllMatrices.
                DataCube dataCube = dataCubeReader.read(sheetsToExport == null || sheetsToExport.isEmpty()
                        ? query.readAllMatrices() : query, true);

                DataContainer rowsInfo = dataCube.getRowsInfo();
                DataContainer columnsInfo = dataCube.getColumnsInfo();
                // The sheet list and header are fixed from the first part; later parts reuse that
                // list.
                if (firstIteration) {
                    if (sheetsToExport == null || sheetsToExport.isEmpty()) {
                        sheetsToExportForCsv = new ArrayList<>(dataCube.getSheetNames());
                    } else {
                        sheetsToExportForCsv = Lists.newArrayList(sheetsToExport);
                    }
                    writeHeader(sheetsToExportForCsv, out, rowsInfo, columnsInfo);
                }

                // The index i counts positions within this part's cube, not the original row
                // indexes.
                int rows = dataCube.getRowCount();

                for (int i = 0; i < rows; i++) {
                    // The line break comes before each data line, so the last data line has no
                    // trailing break.
                    out.newLine();
                    for (int j = 0; j < rowsInfo.getColumnCount(); j++) {
                        // These cells are always quoted and comma-terminated and use toString
                        // rather than prepareValue, so numbers are not rounded to six digits.
                        out.write(wrapWithQuotes(rowsInfo.getValueAt(i, j).toString()) + Delimiter.COMA.getLabel());
                    }
                    for (String sheetName : sheetsToExportForCsv) {
                        Matrix sheet = dataCube.getSheet(sheetName);
                        for (int j = 0; j < sheet.getColumnCount(); j++) {
                            out.write(wrapWithQuotes(String.valueOf(sheet.getItem(i, j))) + Delimiter.COMA.getLabel());
                        }
                    }
                }
                firstIteration = false;
            }

            out.flush();
            out.close();
            fstream.close();
        } catch (IOException e) {
            final String errorMessage = "Export to csv failed: " + e.getMessage();
            LOG.error(errorMessage, e);
            throw new DataCubeException(errorMessage, e);
        }
    }

    /**
     * Writes one header line per column-info column, then one line of row-annotation names. Each
     * header line leaves all but the last row-annotation slot empty, puts the column-info name in
     * that last slot, then lists that column's value for every column-info row under every sheet.
     * With row annotations ID and Name, column info Label holding a and b, and sheet S, the lines
     * are ,"Label","a ('S')","b ('S')", and "ID","Name",. With no sheets only the names line is
     * written.
     */
    private void writeHeader(List<String> sheetsToExport, BufferedWriter out, DataContainer rowsInfo, DataContainer columnsInfo) throws IOException {
        List<DataColumn> rowDataColumns = rowsInfo.getDataColumns();
        int headerLinesCount = columnsInfo.getColumnCount();
        if (!sheetsToExport.isEmpty()) {
            for (int headerLineIndex = 0; headerLineIndex < headerLinesCount; headerLineIndex++) {
                for (int columnIndex = 0; columnIndex < rowDataColumns.size() - 1; columnIndex++) {
                    out.write(Delimiter.COMA.getLabel());
                }
                out.write(wrapWithQuotes(columnsInfo.getColumn(headerLineIndex).getName()) + Delimiter.COMA.getLabel());
                for (String sheetName : sheetsToExport) {
                    for (int i = 0; i < columnsInfo.getRowCount(); i++) {
                        String matrixValueTitle = wrapWithQuotes(new StringBuilder(columnsInfo.getValueAt(i, headerLineIndex).toString())
                                .append(" (")
                                .append(wrapWithSingleQuotes(sheetName))
                                .append(")").toString());
                        matrixValueTitle += Delimiter.COMA.getLabel();
                        out.write(matrixValueTitle);
                    }
                }
                out.newLine();
            }
        }
        for (DataColumn dataColumn : rowDataColumns) {
            out.write(wrapWithQuotes(dataColumn.getName()) + Delimiter.COMA.getLabel());
        }
        out.newLine();
    }


    /**
     * Each sheet goes to a file named after its key plus .csv, replacing any existing file of that
     * name.
     */
    private void persistMatrices(LinkedHashMap<String, Matrix> matrices, File outDir) throws IOException {
        for (String key : matrices.keySet()) {
            File outFile = new File(outDir, key + LocalDataCubeToCSVPersister.CSV_FILE_EXTENSION);
            persistToCSV(matrices.get(key), outFile);
        }
    }

    private void persistMatrices(LinkedHashMap<String, Matrix> matrices, List<DataColumn> rows, List<DataColumn> columns, File outDir) throws IOException {
        for (String key : matrices.keySet()) {
            File outFile = new File(outDir, key + LocalDataCubeToCSVPersister.CSV_FILE_EXTENSION);
            final Matrix matrix = matrices.get(key);
            final int columnCount = matrix.getColumnCount();
            final int rowCount = matrix.getRowCount();
            final Object[][] resultValues = new Object[rowCount + columns.size()]
                    [columnCount + rows.size()];

            for (int i = 0; i < columns.size(); i++) {
                final DataColumn dataColumn = columns.get(i);

                Object[] data = new Object[dataColumn.size()];
                data = dataColumn.getData().toArray(data);
                // Column labels start after the left label block; a label list longer than the
                // sheet's column count makes arraycopy throw.
                System.arraycopy(data, 0, resultValues[i], rows.size(), data.length);
            }
            for (int i = 0; i < rows.size(); i++) {
                final DataColumn dataColumn = rows.get(i);
                final PrimitiveList data = dataColumn.getData();
                for (int j = 0; j < dataColumn.size(); j++) {
                    // Row labels start below the top label block; a label list longer than the
                    // sheet's row count throws ArrayIndexOutOfBoundsException.
                    resultValues[j + columns.size()][i] = data.get(j);
                }
            }
            for (int i = 0; i < rowCount; i++) {
                for (int j = 0; j < columnCount; j++) {
                    resultValues[i + columns.size()][j + rows.size()] = matrix.getItem(i, j);
                }
            }
            // transpose decides whether grid lines or grid columns become file lines.
            persistToCSV(resultValues, transpose, outFile);
        }
    }

    /**
     * Names become wrappers in the set's iteration order, which fixes the column order in the
     * file; an empty set means every column.
     */
    private void persistDataContainer(DataContainer dataContainer, Set<String> annotationNames, File outFile) throws IOException {
        List<AnnotationWrapper> annotations = new LinkedList<>();
        for (String annotationName : annotationNames) {
            annotations.add(new AnnotationWrapper(annotationName));
        }
        persistDataContainer(dataContainer, annotations, outFile);
    }

    /**
     * Writes the named annotation columns, or every column when no name is given, one output
     * column each, laid out by addValue.
     */
    private void persistDataContainer(DataContainer dataContainer, List<AnnotationWrapper> annotations, File outFile) throws IOException {
        List<DataColumn> dataColumns = dataContainer.getDataColumns();
        if (!annotations.isEmpty()) {
            dataColumns = new ArrayList<>();
            for (AnnotationWrapper annotation : annotations) {
                dataColumns.add(dataContainer.getColumn(annotation.getAnnotationName()));
            }
        }
        final int rowCount = dataContainer.getRowCount();
        // Each entry is one annotation column: slot 0 holds the name, slot 1 the type name when
        // saveAnnotationType is set, then the values. With 3 rows and type saving that is 5 slots.
        final Object[][] values = new Object[dataColumns.size()][rowCount + (saveAnnotationType ? 2 : 1)];
        for (int i = 0; i < dataColumns.size(); i++) {
            // With zero rows addValue never runs, so the header slots stay null and are written as
            // empty cells.
            for (int j = 0; j < rowCount; j++) {
                addValue(values, dataColumns.get(i), i, j);
            }
        }
        // Each values[i] is one output column, so it is written by column unless transposing.
        persistToCSV(values, !transpose, outFile);
    }

    /**
     * Each call fills one data slot, shifted past the 1 or 2 header slots, and fills a header slot
     * only for rows 0 and 1. With type saving, row 0 puts the name in slot 0 and its value in slot
     * 2, and the type is written only when there are at least two rows.
     */
    private void addValue(Object[][] values, DataColumn dataColumn, int columnIndex, int rowIndex) {
        if (rowIndex == 0) {
            values[columnIndex][rowIndex] = dataColumn.getName();
        }
        if (rowIndex == 1 && saveAnnotationType) {
            values[columnIndex][rowIndex] = dataColumn.getDataClass().getSimpleName();
        }
        if (saveAnnotationType) {
            values[columnIndex][rowIndex + 2] = dataColumn.getData().get(rowIndex);
        } else {
            values[columnIndex][rowIndex + 1] = dataColumn.getData().get(rowIndex);
        }
    }

    /**
     * Writes each matrix row as one line, or each column when transpose is set; every cell goes
     * through prepareValue and is followed by the delimiter, so each line ends with a delimiter
     * before its line feed.
     */
    private void persistToCSV(Matrix matrix, File outFile) throws IOException {
        final int rowCount = matrix.getRowCount();
        final int colCount = matrix.getColumnCount();
        BufferedWriter out = null;
        try {
            FileWriter fileWriter = new FileWriter(outFile);
            out = new BufferedWriter(fileWriter);
            if (!transpose) {
                for (int i = 0; i < rowCount; i++) {
                    for (int j = 0; j < colCount; j++) {
                        out.write(prepareValue(matrix.getItem(i, j)));
                        out.write(delimiter.getLabel());
                    }
                    out.write(NEW_LINE);
                }
            } else {
                for (int i = 0; i < colCount; i++) {
                    for (int j = 0; j < rowCount; j++) {
                        out.write(prepareValue(matrix.getItem(j, i)));
                        out.write(delimiter.getLabel());
                    }
                    out.write(NEW_LINE);
                }
            }
        } finally {
            // Closing the BufferedWriter also closes the FileWriter; if the FileWriter cannot be
            // opened, out is still null and nothing is closed.
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Writes values[i][j] as line i, cell j, by the rules of persistToCSV(Matrix, File); with
     * byColumn set, each column j becomes line j instead.
     */
    private void persistToCSV(Object[][] values, boolean byColumn, File outFile) throws IOException {
        // values must hold at least one entry, because values[0] sets both counts; every entry is
        // read as if it had the length of values[0].
        final int lineCount = byColumn ? values[0].length : values.length;
        final int cellCount = byColumn ? values.length : values[0].length;
        BufferedWriter out = null;
        try {
            out = new BufferedWriter(new FileWriter(outFile));
            for (int i = 0; i < lineCount; i++) {
                for (int j = 0; j < cellCount; j++) {
                    out.write(prepareValue(byColumn ? values[j][i] : values[i][j]));
                    out.write(delimiter.getLabel());
                }
                out.write(NEW_LINE);
            }
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Turns one cell into text: null and NaN become empty, numbers are rounded by NUMBER_FORMAT
     * (3.14159265 gives 3.141593), strings are trimmed, and any other object uses toString.
     */
    public String prepareValue(Object value) {
        if (value == null) {
            return "";
        }
        if (Number.class.isAssignableFrom(value.getClass())) {
            double number = ((Number) value).doubleValue();
            value = Double.isNaN(number) ? "" : NUMBER_FORMAT.format(number);
        } else if (value.getClass() == String.class) {
            final String text = ((String) value).trim();
            try {
                // Strings containing a comma are tried as numbers: spaces are removed and the
                // whole text must parse in the default locale. Under a US default, "1, 234.5"
                // becomes "1234.5".
                if (value.toString().contains(",")) {
                    value = value.toString().replace(" ", "");
                    ParsePosition position = new ParsePosition(0);
                    Number parsed = NumberFormat.getNumberInstance().parse(value.toString(), position);
                    if (parsed == null || position.getIndex() != value.toString().length()) {
                        throw new ParseException(value.toString(), position.getIndex());
                    }
                    double number = parsed.doubleValue();
                    value = Double.isNaN(number) ? "" : NUMBER_FORMAT.format(number);
                } else {
                    value = text;
                }
            } catch (ParseException e) {
                // An unparsable comma string comes back trimmed, quoted when it holds the
                // delimiter.
                value = text.contains(delimiter.getLabel()) ? wrapWithQuotes(text) : text;
            }
        }
        return value.toString();
    }

    /**
     * Choices for the separator of the persist output; the label is the exact text written after
     * each cell.
     */
    public enum Delimiter {
        COMA(","),
        TAB("\t"),
        WHITE_SPACE(" "),
        SEMICOLON(";");
        private final String label;

        Delimiter(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }
}
