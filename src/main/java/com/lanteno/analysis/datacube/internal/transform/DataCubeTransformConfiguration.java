/*
 * Collects the settings for one DataCube transform. The column-info customizer is required at
 * construction, and row annotation columns must have distinct column names. Calculation functions
 * are keyed by field name, the matrix union list must hold at least two names, and the data column
 * filter is optional. List getters return immutable snapshots, so columns or functions added later
 * do not show up in lists that were already returned.
 */
package com.lanteno.analysis.datacube.internal.transform;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.lanteno.analysis.datacube.DataCubeException;
import com.lanteno.analysis.datacube.internal.AnnotationEntity;

import java.util.List;

/**
 * Defines transform configuration for Data Cube {@link com.lanteno.analysis.datacube.DataCube DataCube}.
 *
 */
public class DataCubeTransformConfiguration<ColType extends AnnotationEntity> {

    private final List<RowAnnotationColumnInfo> rowInfoColumns;
    private final DataColumnInfoCustomizer<ColType> dataColumnInfoCustomizer;
	private final List<CalculationFunctionInfo> calculationFunctions;
	private List<String> matrixUnion;
	private DataColumnFilter dataColumnFilter;

	public DataCubeTransformConfiguration(DataColumnInfoCustomizer<ColType> dataColumnInfoCustomizer) {
		rowInfoColumns = Lists.newArrayList();
		calculationFunctions = Lists.newArrayList();
		// Checked after both lists are created; a null customizer throws NullPointerException.
		Preconditions.checkNotNull(dataColumnInfoCustomizer);
		this.dataColumnInfoCustomizer = dataColumnInfoCustomizer;
    }

	public DataColumnInfoCustomizer<ColType> getDataColumnInfoCustomizer() {
		return dataColumnInfoCustomizer;
	}

	/**
	 * Stays null until setMatrixUnion is called.
	 */
	public List<String> getMatrixUnion() {
		return matrixUnion;
	}

	public void setMatrixUnion(List<String> matrixUnion) {
		Preconditions.checkNotNull(matrixUnion);
		// A one-element list throws IllegalArgumentException, and so does an empty one.
		Preconditions.checkArgument(matrixUnion.size() > 1);
		this.matrixUnion = matrixUnion;
	}

	public void addColumn(String fieldName, String columnName, String description) {
		// Uniqueness is checked by column name only; the same field name may appear under several
		// column names.
		for (RowAnnotationColumnInfo columnInfo : rowInfoColumns) {
			if (columnInfo.columnName.equals(columnName)) {
				throw new DataCubeException("Column with the same name is already added.");
			}
		}
        rowInfoColumns.add(new RowAnnotationColumnInfo(fieldName, columnName, description));
    }

	/**
	 * No duplicate check, so the same field name can be registered more than once.
	 */
	public void addCalculationFunction(String fieldName, TransformCalculationFunction transformCalculationFunction) {
		calculationFunctions.add(new CalculationFunctionInfo(fieldName, transformCalculationFunction));
	}

	public List<CalculationFunctionInfo> getCalculationFunctions() {
		return ImmutableList.copyOf(calculationFunctions);
	}

	public List<RowAnnotationColumnInfo> getRowInfoColumns() {
        return ImmutableList.copyOf(rowInfoColumns);
    }
    
    /**
     * Null when no filter has been set.
     */
    public DataColumnFilter getDataColumnFilter() {
		return dataColumnFilter;
	}

	public void setDataColumnFilter(DataColumnFilter dataColumnFilter) {
		this.dataColumnFilter = dataColumnFilter;
	}

	/**
	 * Holds one row annotation column: the source field name, the column name it is published
	 * under, and its description.
	 */
	public static class RowAnnotationColumnInfo {
        private final String fieldName;
        private final String columnName;
        private final String description;

        public RowAnnotationColumnInfo(String fieldName, String columnName, String description) {
            this.fieldName = fieldName;
            this.columnName = columnName;
            this.description = description;
        }

        public String getDescription() {
            return description;
        }

        public String getFieldName() {
            return fieldName;
        }

        public String getColumnName() {
            return columnName;
        }
    }

    public static class CalculationFunctionInfo {
        private final String fieldName;
        private final TransformCalculationFunction function;

        /**
         * Both the field name and the function are required; a null for either throws
         * NullPointerException.
         */
        public CalculationFunctionInfo(String fieldName, TransformCalculationFunction function) {
            Preconditions.checkNotNull(fieldName);
            Preconditions.checkNotNull(function);
            this.fieldName = fieldName;
            this.function = function;
        }

        public String getFieldName() {
            return fieldName;
        }

        public TransformCalculationFunction getFunction() {
            return function;
        }

    }
}
