/*
 * Loads a delimited text file into a BasicDataTable, keeping only the columns whose header names
 * appear in the supplied name-to-PrimitiveType map. fill reads the first line as a header, adds
 * one column per kept name in file order, and records for each file column whether it is kept.
 * Each later line is then split, and its kept tokens are parsed by type and appended. Fields are
 * split on the delimiter pattern alone, so quoting is not interpreted, and close releases nothing
 * because fill closes its own scanners.
 */
package com.lanteno.common.utils.columnset;

import com.lanteno.analysis.datacube.internal.impl.BasicDataTable;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.joda.primitives.list.impl.ArrayBooleanList;

public class CsvBackingStoreHandler implements BackingStoreHandler {

    private static final Logger LOG = Logger.getLogger(CsvBackingStoreHandler.class);
    private String[] columnNames = null;
    /**
     * The raw Map passed in must hold PrimitiveType values, or the typed get on a kept name throws
     * ClassCastException.
     */
    Map<String,PrimitiveType> columnMap = null;
    private File csvFile;
    /**
     * Default split pattern; the three-argument constructor replaces it with any regex Pattern,
     * e.g. Pattern.compile(";").
     */
    private Pattern delimiter = Pattern.compile(",");
    private boolean metaDataPresent;
    private BasicDataTable sourceDataTable;
    public CsvBackingStoreHandler(File csvFile, Map columnMap) {
        this.csvFile = csvFile;
        this.columnMap = columnMap;
    }

    public CsvBackingStoreHandler(File csvFile, Map columnMap,Pattern delimiter) {
        this(csvFile,columnMap);
        this.delimiter = delimiter;
    }

    public String getName(){
        return this.csvFile.getAbsolutePath();
    }

    @Override
    public void close() throws Exception {

    }

    public final BasicDataTable getSourceDataTable() {
        return sourceDataTable;
    }

    public final void setSourceDataTable(BasicDataTable value) {
        sourceDataTable = value;
    }

    public final boolean getMetaDataPresent() {
        return metaDataPresent;
    }

    public final void setMetaDataPresent(boolean value) {
        metaDataPresent = value;
    }

    public <T> void fill() {
        Scanner lineScan = null;
        Scanner tokenScanner = null;
        int col = 0;
        // parseFlag gets one entry per file column and columnTypes one per kept column; the
        // indexes col and columnIndex below walk the two in step.
        ArrayBooleanList parseFlag = new ArrayBooleanList();
        ArrayList<PrimitiveType> columnTypes = new ArrayList<PrimitiveType>();

        try {

            // A table set beforehand is appended to rather than replaced.
            if (this.sourceDataTable == null) {
                this.sourceDataTable = new BasicDataTable();
            }

            lineScan = new Scanner(this.csvFile);
            // An empty file makes nextLine throw NoSuchElementException, which the catch wraps in
            // a RuntimeException.
            tokenScanner = new Scanner(lineScan.nextLine());
            tokenScanner.useDelimiter(this.delimiter);
            int columnIndex = 0;
            while (tokenScanner.hasNext()) {
                // Header names are trimmed before lookup, so " price " matches the key "price";
                // STRING data tokens are stored untrimmed.
                String columnName = tokenScanner.next().trim();
                if (this.columnMap.containsKey(columnName)) {
                    PrimitiveType columnType = this.columnMap.get(columnName);
                    this.sourceDataTable.addColumn(columnName, PrimitiveType.getPrimitiveList(columnType));
                    parseFlag.add(true);
                    columnTypes.add(columnType);
                } else {
                    parseFlag.add(false);
                }

            }

            // data row

            while (lineScan.hasNextLine()) {
                // col counts kept columns and columnIndex counts all file columns, and both
                // restart at 0 on every row. E.g. with header a,b,c and only a and c kept, token c
                // has columnIndex 2 and col 1.
                col = 0;
                columnIndex = 0;

                tokenScanner = new Scanner(lineScan.nextLine());
                tokenScanner.useDelimiter(this.delimiter);
                while (tokenScanner.hasNext()) {
                    // A row with more tokens than the header makes getBoolean throw
                    // IndexOutOfBoundsException, caught below; a shorter row leaves its remaining
                    // kept columns without a value for that row.
                    if (parseFlag.getBoolean(columnIndex)) {
                        switch (columnTypes.get(col)) {
                            case STRING:
                                String nextString = tokenScanner.next();
                                this.sourceDataTable.getColumn(col).getData().add(nextString);
                                break;
                            case FLOAT:
                                // A token that does not parse is still consumed with next() so the
                                // scanner moves on, and the column gets a sentinel instead: NaN
                                // for float and double, false for boolean, MIN_VALUE for the
                                // integer types. E.g. "n/a" in an INT column stores -2147483648.
                                float nextFloat = Float.NaN;
                                // The typed hasNext checks parse with the Scanner's default
                                // locale, so a decimal separator that differs from that locale
                                // fails and takes the sentinel.
                                if (tokenScanner.hasNextFloat()) {
                                    nextFloat = (tokenScanner.nextFloat());
                                } else {
                                    tokenScanner.next();

                                }
                                this.sourceDataTable.getColumn(col).getData().add(nextFloat);
                                break;
                            case DOUBLE:
                                double nextDouble = Double.NaN;
                                if (tokenScanner.hasNextDouble()) {
                                    nextDouble = (tokenScanner.nextDouble());
                                } else {
                                    tokenScanner.next();

                                }
                                this.sourceDataTable.getColumn(col).getData().add(nextDouble);
                                break;
                            case BOOLEAN:
                                boolean nextBoolean = false;
                                if (tokenScanner.hasNextBoolean()) {
                                    nextBoolean = (tokenScanner.nextBoolean());
                                } else {
                                    tokenScanner.next();
                                }
                                this.sourceDataTable.getColumn(col).getData().add(nextBoolean);
                                break;
                            case INT:
                                int nextInt = Integer.MIN_VALUE;
                                if (tokenScanner.hasNextInt()) {
                                    nextInt = (tokenScanner.nextInt());
                                } else {
                                    tokenScanner.next();
                                }
                                this.sourceDataTable.getColumn(col).getData().add(nextInt);
                                break;
                            case LONG:
                                long nextLong = Long.MIN_VALUE;
                                if (tokenScanner.hasNextLong()) {
                                    nextLong = (tokenScanner.nextLong());
                                } else {
                                    tokenScanner.next();
                                }
                                this.sourceDataTable.getColumn(col).getData().add(nextLong);
                                break;
                            case SHORT:
                                short nextShort = Short.MIN_VALUE;
                                if (tokenScanner.hasNextShort()) {
                                    nextShort = (tokenScanner.nextShort());
                                } else {
                                    tokenScanner.next();
                                }
                                this.sourceDataTable.getColumn(col).getData().add(nextShort);
                                break;
                            case BYTE:
                                byte nextByte = Byte.MIN_VALUE;
                                if (tokenScanner.hasNextByte()) {
                                    nextByte = (tokenScanner.nextByte());
                                } else {
                                    tokenScanner.next();
                                }
                                this.sourceDataTable.getColumn(col).getData().add(nextByte);
                                break;
                            // DATE tokens are kept as their text, so the column stays aligned with
                            // the others.
                            case DATE:

                                this.sourceDataTable.getColumn(col).getData().add(tokenScanner.next());
                                break;

                        }
                        col++;
                    } else {
                        // A column left out of the map still has its token consumed, so the next
                        // token lines up with the next file column.
                        tokenScanner.next();
                    }
                    columnIndex++;

                }
            }
        } catch (Exception e) {

            // Prints the name of the column being parsed when the error occurred, if any column
            // was kept.
            if (col < columnTypes.size()) {
                System.out.println(this.sourceDataTable.getColumn(col).getName());
            }
            // Rows appended before the failure stay in sourceDataTable.
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {

            if (tokenScanner != null) {
                tokenScanner.close();
            }
            // lineScan holds the open file and is closed on every path, success or failure.
            if (lineScan != null) {
                lineScan.close();
            }
        }
    }




    /**
     * Appends value to the end of the given column's list, independent of this handler's own
     * table.
     */
    public <T> void setValue(BasicDataTable dataTable, int column, T value) {
        dataTable.getColumn(column).getData().add(value);
    }


}
