package com.lanteno.analysis.datacube;

import com.lanteno.analysis.datacube.internal.DataColumn;
import com.lanteno.analysis.datacube.internal.LineDataType;
import com.lanteno.analysis.datacube.internal.impl.IdentityBasicDataTable;
import com.lanteno.analysis.datacube.internal.matrix.Matrix;
import com.lanteno.analysis.datacube.internal.matrix.MatrixFloat;
import com.lanteno.analysis.datacube.internal.matrix.MatrixInt;

import java.util.Arrays;

import org.joda.primitives.list.impl.ArrayDoubleList;
import org.joda.primitives.list.impl.ArrayIntList;
import org.joda.primitives.list.impl.ArrayObjectList;

/**
 * The small cube shared by the data cube tests, and a text form of a cube to compare cubes by.
 */
public class TestCubes {

    /**
     * Rows 10, 11, 12 (mass, name), columns 1, 2 (charge, sample); sheets "intensity" (float,
     * r * 10 + c + 0.5) and "count" (int, r * 2 + c); attribute unit = counts.
     */
    public static DataCube cube() {
        // These ids are row keys, not positions: position 0 has id 10, and trims by id use these
        // values.
        IdentityBasicDataTable rows = new IdentityBasicDataTable(Arrays.asList(10L, 11L, 12L));
        rows.addColumn("mass", new ArrayDoubleList(new double[]{100.5, 200.25, 300}));
        rows.addColumn("name", new ArrayObjectList<>(Arrays.asList("alpha", "beta", "gamma")));
        IdentityBasicDataTable columns = new IdentityBasicDataTable(Arrays.asList(1L, 2L));
        columns.addColumn("charge", new ArrayIntList(new int[]{2, 3}));
        columns.addColumn("sample", new ArrayObjectList<>(Arrays.asList("s1", "s2")));
        DataCube cube = DataCube.createDataCube("test cube", rows, columns);
        MatrixFloat intensity = new MatrixFloat(3, 2);
        MatrixInt count = new MatrixInt(3, 2);
        // For example, r = 2 and c = 1 give intensity 21.5 and count 5, which the test dumps
        // expect.
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 2; c++) {
                intensity.setItem(r, c, r * 10 + c + 0.5f);
                count.setItem(r, c, (Number) (r * 2 + c));
            }
        }
        cube.addSheet("intensity", intensity);
        cube.addSheet("count", count);
        // The rows are tagged Features so the transpose test can check that the tag moves to the
        // columns.
        cube.setRowsDataType(LineDataType.Features);
        cube.setAttribute("unit", "counts");
        return cube;
    }

    /**
     * IDs and annotation columns of rows and columns, then each sheet row by row, e.g.
     * "rows [10, 11] mass=[100.5, 200.25] | columns [1] charge=[2] | intensity [[0.5], [10.5]]".
     */
    public static String dump(DataCube cube) {
        StringBuilder text = new StringBuilder();
        dump(text.append("rows "), cube.getRowsInfo());
        dump(text.append(" | columns "), cube.getColumnsInfo());
        // Sheets are written in getSheetNames order, so two dumps match only if sheet order
        // matches as well as cell values.
        for (Object name : cube.getSheetNames()) {
            Matrix sheet = cube.getSheet((String) name);
            text.append(" | ").append(name).append(" [");
            for (int r = 0; r < sheet.getRowCount(); r++) {
                // Each row slice is printed through its own toString, giving "[0.5, 1.5]" for the
                // first intensity row.
                text.append(r > 0 ? ", " : "").append(sheet.getRowSlice(r));
            }
            text.append("]");
        }
        return text.toString();
    }

    /**
     * The id column is printed first and only the data-only columns follow, each as name=values in
     * container order.
     */
    private static void dump(StringBuilder text, DataContainer container) {
        text.append(container.getIdColumnData());
        for (Object column : container.getDataOnlyColumns()) {
            text.append(" ").append(((DataColumn) column).getName()).append("=").append(((DataColumn) column).getData());
        }
    }
}
