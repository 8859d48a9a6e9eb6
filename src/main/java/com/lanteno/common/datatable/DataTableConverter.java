/*
 * Flattens a DataCube into one BasicDataTable. The row-info columns are copied first. Then one
 * column is added for each pair of sheet and column index, drawn from the named sheets and named
 * by a ColumnNameProvider. ConvertionType picks the order of those sheet columns through a small
 * Merger strategy. The number of indices per sheet is the row count of the cube's column info.
 */
package com.lanteno.common.datatable;

import com.lanteno.analysis.datacube.DataContainer;
import com.lanteno.analysis.datacube.DataCube;
import com.lanteno.analysis.datacube.internal.DataColumn;
import com.lanteno.analysis.datacube.internal.impl.BasicDataTable;

import java.util.LinkedHashSet;

import org.joda.primitives.list.PrimitiveList;
import org.joda.primitives.list.impl.ArrayObjectList;

public class DataTableConverter {


    public BasicDataTable convert(DataCube source, LinkedHashSet<String> sheetNames, ConvertionType type) {
        // Uses DefaultColumnNameProvider, so a sheet named S gives columns named "S 0", "S 1" and
        // so on.
        return convert(source, sheetNames, type, new DefaultColumnNameProvider());
    }

    public BasicDataTable convert(DataCube source, LinkedHashSet<String> sheetNames, ConvertionType type, ColumnNameProvider columnNameResolver
    ) {
        BasicDataTable table = new BasicDataTable();
        DataContainer rowsInfo = source.getRowsInfo();
        final int columnCount = rowsInfo.getColumnCount();
        for (int i = 0; i < columnCount; i++) {
            DataColumn column = rowsInfo.getColumn(i);
            // The row-info column named ID_COLUMN is left out; the other row-info columns keep
            // their names and their order.
            if(column.getName().equals("ID_COLUMN"))
                continue;
            table.addColumn(new DataColumn(column.getName(), column.getData()));
        }
        Merger mergeStrategy = getMergeStrategy(type);
        // Sheet columns go after the row-info columns, so their table indices are shifted by the
        // number of row-info columns copied.
        mergeStrategy.mergeDataColumns(table, source, sheetNames, columnNameResolver);
        return table;
    }


    private Merger getMergeStrategy(ConvertionType type) {
        switch (type) {
            case APPEND: {
                return new AppendMerge();
            }
            case INTERLACE: {
                return new InterlaceMerge();
            }
            default:
                // Only reached if ConvertionType gains a constant with no branch here; a null type
                // fails earlier, with a NullPointerException from the switch.
                throw new IllegalArgumentException("Unsupported data merge type: " + type);
        }
    }

    @SuppressWarnings("unchecked")
    private abstract class Merger {
        abstract BasicDataTable mergeDataColumns(BasicDataTable table, DataCube source, LinkedHashSet<String> sheetNames, ColumnNameProvider columnNameResolver);

        /**
         * Index i is both the slice index inside the sheet and the index given to the name
         * provider, so PredefinedNamesProvider gives index i the same name in every sheet.
         */
        protected DataColumn getColumnByMatrixAndIndex(DataCube source, ColumnNameProvider columnNameResolver, int i, String sheetName) {
            String name = columnNameResolver.columnName(sheetName, i);
            PrimitiveList columnSlice = source.getSheet(sheetName).getColumnSlice(i);
            PrimitiveList list = new ArrayObjectList(columnSlice);
            return new DataColumn(name, list);
        }
    }


    private class InterlaceMerge extends Merger {
        @Override
        @SuppressWarnings("unchecked")
        BasicDataTable mergeDataColumns(BasicDataTable table, DataCube source, LinkedHashSet<String> sheetNames, ColumnNameProvider columnNameResolver) {
            // For sheets A and B with two columns each, the order is A 0, B 0, A 1, B 1; sheets
            // follow the set's insertion order.
            final int columnCount = source.getColumnsInfo().getRowCount();
            for (int i = 0; i < columnCount; i++) {
                for (String sheetName :sheetNames) {
                    DataColumn column = getColumnByMatrixAndIndex(source, columnNameResolver, i, sheetName);
                    table.addColumn(column);
                }
            }
            return table;
        }
    }


    private class AppendMerge extends Merger {
        @SuppressWarnings("unchecked")
        @Override
        BasicDataTable mergeDataColumns(BasicDataTable table, DataCube source, LinkedHashSet<String> sheetNames, ColumnNameProvider columnNameResolver) {
            // For the same input the order is A 0, A 1, B 0, B 1.
            final int columnCount = source.getColumnsInfo().getRowCount();
            for (String sheetName :sheetNames) {
                for (int i = 0; i < columnCount; i++) {
                    DataColumn column = getColumnByMatrixAndIndex(source, columnNameResolver, i, sheetName);
                    table.addColumn(column);
                }
            }
            return table;
        }
    }


}
