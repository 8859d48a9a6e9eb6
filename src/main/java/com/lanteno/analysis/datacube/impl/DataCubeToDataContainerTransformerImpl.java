/*
 * Flattens a data cube into a new BasicDataTable in three passes that all write into the same
 * result container. First, it copies the configured row-annotation columns under their configured
 * names. Next, it overwrites some of those copied columns row by row with values computed from the
 * raw sheets. Last, it appends the per-sheet data columns, one for each column index in the
 * columns-info container. The order matters because the calculation pass looks up its target
 * columns in the result by the names the first pass gave them.
 */
package com.lanteno.analysis.datacube.impl;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.lanteno.analysis.datacube.DataContainer;
import com.lanteno.analysis.datacube.DataCube;
import com.lanteno.analysis.datacube.DataCubeException;
import com.lanteno.analysis.datacube.internal.AnnotationEntity;
import com.lanteno.analysis.datacube.internal.DataColumn;
import com.lanteno.analysis.datacube.internal.impl.BasicDataTable;
import com.lanteno.analysis.datacube.internal.matrix.Matrix;
import com.lanteno.analysis.datacube.internal.transform.DataColumnFilter;
import com.lanteno.analysis.datacube.internal.transform.DataColumnInfoCustomizer;
import com.lanteno.analysis.datacube.internal.transform.DataColumnInfoCustomizer.DataColumnInfo;
import com.lanteno.analysis.datacube.internal.transform.DataCubeToDataContainerTransformer;
import com.lanteno.analysis.datacube.internal.transform.DataCubeTransformConfiguration;
import com.lanteno.analysis.datacube.internal.transform.DataCubeTransformConfiguration.CalculationFunctionInfo;
import com.lanteno.analysis.datacube.internal.transform.DataCubeTransformConfiguration.RowAnnotationColumnInfo;
import com.lanteno.analysis.datacube.internal.transform.GroupedDataColumn;
import com.lanteno.analysis.datacube.internal.transform.TransformCalculationFunction;
import com.lanteno.utils.PrimitiveLists;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.joda.primitives.list.PrimitiveList;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.collect.Lists.newArrayList;

public class DataCubeToDataContainerTransformerImpl implements DataCubeToDataContainerTransformer {

    @Override
    public <RowType extends AnnotationEntity, ColType extends AnnotationEntity> DataContainer transform(DataCube<RowType, ColType> dataCube,
                                                                                                        DataCubeTransformConfiguration<ColType> configuration) {
        checkNotNull(configuration);

        DataContainer result = new BasicDataTable();
        DataContainer<RowType> rowsInfo = dataCube.getRowsInfo();
        DataContainer<ColType> colsInfo = dataCube.getColumnsInfo();
        // Each row of the columns-info container describes one matrix column index, so this row
        // count is the number of data columns taken from each sheet.
        int rowsCountInColumnsInfo = colsInfo.getRowCount();
        DataColumnFilter<ColType> dataColumnFilter = configuration.getDataColumnFilter();
        DataColumnInfoCustomizer<ColType> infoCustomizer = configuration.getDataColumnInfoCustomizer();
        List<RowAnnotationColumnInfo> rowInfoColumns = configuration.getRowInfoColumns();
        // Sheet order here decides the order of dynamic columns within each column index.
        List<String> matrixNames = newArrayList(dataCube.getSheetNames());
        List<CalculationFunctionInfo> calculationFunctions = configuration.getCalculationFunctions();

        // Must run before processCalculatedFields, which fetches its target columns from result by
        // their configured column names.
        processStaticColumns(rowsInfo, rowInfoColumns, result);

        processCalculatedFields(rowInfoColumns, calculationFunctions, dataCube.getRawSheets(), result);

        // Columns are emitted index-major, then by sheet: with sheets A and B and two indexes the
        // result gets A0, B0, A1, B1 after the static columns.
        processDynamicColumns(dataCube.getRawSheets(), matrixNames, configuration.getMatrixUnion(), rowsCountInColumnsInfo, colsInfo, dataColumnFilter, infoCustomizer, result);

        return result;
    }

    /**
     * Each calculation targets a row-info column matched on either its field name or its column
     * name. It writes into the result column that processStaticColumns created under that column
     * name, so the row count comes from the copied column's length.
     */
    private void processCalculatedFields(List<RowAnnotationColumnInfo> rowInfoColumns, List<CalculationFunctionInfo> calculationFunctions, Map<String, Matrix> rawSheets, DataContainer result) {
        for (final CalculationFunctionInfo functionInfo : calculationFunctions) {
            RowAnnotationColumnInfo columnInfo = Iterables.find(rowInfoColumns, new Predicate<RowAnnotationColumnInfo>() {
                @Override
                public boolean apply(RowAnnotationColumnInfo input) {
                    return input.getFieldName().equals(functionInfo.getFieldName()) ||
                            input.getColumnName().equals(functionInfo.getFieldName());
                }
            }, null);

            if (columnInfo == null) {
                throw new DataCubeException("Cannot find column for calculation. Column name: " + functionInfo.getFieldName());
            }

            TransformCalculationFunction function = functionInfo.getFunction();
            String columnName = columnInfo.getColumnName();
            DataColumn dataColumn = result.getColumn(columnName);
            PrimitiveList dataList = dataColumn.getData();
            // Values replace the copied data in place, one call per row index, with every raw
            // sheet available to the function.
            for (int i = 0; i < dataList.size(); i++) {
                Object calculatedValue = function.calculate(i, rawSheets);
                dataList.set(i, calculatedValue);
            }
        }
    }

    /**
     * A null matrixNamesInUnion means no grouping, so every sheet gets its own column for each
     * index.
     */
    private <ColType extends AnnotationEntity> void processDynamicColumns(Map<String, Matrix> rawSheets, List<String> matrixNames,
                                                               List<String> matrixNamesInUnion, int columnsCount,
                                                               DataContainer<ColType> columnsInfo,
                                                               DataColumnFilter<ColType> dataColumnFilter,
                                                               DataColumnInfoCustomizer<ColType> infoCustomizer,
                                                               DataContainer result) {
        // Remembers which column indexes already received their grouped column; contains is a
        // linear scan over this list.
        List<Integer> columnIndexesProcessed = newArrayList();
        for (int i = 0; i < columnsCount; i++) {
            for (String matrixName : matrixNames) {
                if (matrixNamesInUnion != null && matrixNamesInUnion.contains(matrixName)) {
                    // all sheets of the union share one grouped column per column index
                    if (columnIndexesProcessed.contains(i)) {
                        continue;
                    }
                    // The first union sheet met for index i places the grouped column at that
                    // sheet's position. With sheets A, B, C and union [A, C], index 0 yields G0
                    // (A+C) then B0, and C is skipped.
                    columnIndexesProcessed.add(i);
                    // The grouped column pulls every sheet listed in the union from rawSheets,
                    // including names not present in matrixNames.
                    DataColumn dataColumn = createGroupedDataColumn(rawSheets, matrixNamesInUnion, i, columnsInfo, infoCustomizer);
                    result.addColumn(dataColumn);
                } else {
                    Matrix matrix = rawSheets.get(matrixName);
                    // A sheet name without a raw matrix fails here with NullPointerException.
                    checkNotNull(matrix);
                    DataColumn dataColumn = createDataColumn(matrix, matrixName, i, columnsInfo, dataColumnFilter, infoCustomizer);
                    // Null means the filter rejected this sheet/index pair, so no column is added.
                    if (dataColumn != null) {
                        result.addColumn(dataColumn);
                    }
                }
            }
        }
    }

    /**
     * For each configured row-info column, fetches the column by field name from rowsInfo, clones
     * it, and renames and re-describes the clone before adding it to the result.
     */
    private <RowType extends AnnotationEntity> void processStaticColumns(DataContainer<RowType> rowsInfo, List<RowAnnotationColumnInfo> rowInfoColumns, DataContainer result) {
        for (RowAnnotationColumnInfo column :
                rowInfoColumns) {
            DataColumn dataColumn = rowsInfo.getColumn(column.getFieldName());
            DataColumn columnCopy = makeCopyOfColumn(dataColumn);
            columnCopy.setName(column.getColumnName());
            columnCopy.setDescription(column.getDescription());
            result.addColumn(columnCopy);
        }
    }

    /**
     * Returns null only when a non-null filter rejects the column. Otherwise it builds a column
     * named and described by the customizer, carrying the customizer's attributes. infoCustomizer
     * is dereferenced without a null check.
     */
    private <ColType extends AnnotationEntity> DataColumn createDataColumn(Matrix matrix, String matrixName, int columnIndex, DataContainer<ColType> columnsInfo, DataColumnFilter<ColType> dataColumnFilter, DataColumnInfoCustomizer<ColType> infoCustomizer) {
        PrimitiveList columnSlice = matrix.getColumnSlice(columnIndex);

        // The slice is copied into a fresh list of the matrix's primitive type, so the new column
        // holds that list rather than the slice object.
        PrimitiveList list = PrimitiveLists.createPrimitiveListOfType(matrix.getType());
        list.addAll(columnSlice);

        ColType colsInfoEntity = columnsInfo.getEntity(columnIndex);
        // The filter sees the copied values, the sheet name and the info entity for this index.
        if (dataColumnFilter != null && !dataColumnFilter.accept(list, matrixName, colsInfoEntity)) {
            return null;
        }

        DataColumnInfo dataColumnInfo = infoCustomizer.generateColumnName(colsInfoEntity, matrixName);
        DataColumn dataColumn = new DataColumn(dataColumnInfo.getName(), dataColumnInfo.getDescription(), list);
        // Customizer attributes are transferred one entry at a time onto the new column.
        for (String attributeKey : dataColumnInfo.getAttributes().keySet()) {
            Serializable attributeValue = dataColumnInfo.getAttributes().get(attributeKey);
            dataColumn.setAttribute(attributeKey, attributeValue);
        }
        return dataColumn;
    }

    /**
     * Builds one grouped column for a single index, holding one per-sheet column for each union
     * member in union order.
     */
    private <ColType extends AnnotationEntity> DataColumn createGroupedDataColumn(Map<String, Matrix> rawSheets, List<String> matrixUnion,
                                                                                  int columnIndex, DataContainer<ColType> columnsInfo,
                                                                                  DataColumnInfoCustomizer<ColType> infoCustomizer) {
        GroupedDataColumn groupedDataColumn = new GroupedDataColumn<>();
        for (String matrixInUnion : matrixUnion) {
            Matrix matrix = rawSheets.get(matrixInUnion);
            checkNotNull(matrix);
            // A null filter means union members are never filtered out here.
            DataColumn dataColumn = createDataColumn(matrix, matrixInUnion, columnIndex, columnsInfo, null, infoCustomizer);
            checkNotNull(dataColumn);
            groupedDataColumn.addDataColumn(dataColumn);
        }
        return groupedDataColumn;
    }

    private DataColumn makeCopyOfColumn(DataColumn dataColumn) {
        return (DataColumn) dataColumn.clone();
    }
}
