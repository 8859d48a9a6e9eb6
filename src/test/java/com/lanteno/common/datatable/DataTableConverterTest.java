/*
 * Converts the intensity and count sheets of one test cube into a BasicDataTable in both
 * conversion modes and reads the result through the two Swing table models. INTERLACE pairs the
 * sheets per index, while APPEND puts all columns of one sheet before the next. The LinkedHashSet
 * keeps intensity ahead of count in both modes.
 */
package com.lanteno.common.datatable;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanteno.analysis.datacube.DataCube;
import com.lanteno.analysis.datacube.TestCubes;
import com.lanteno.analysis.datacube.internal.impl.BasicDataTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import javax.swing.table.TableModel;

import org.junit.jupiter.api.Test;

class DataTableConverterTest {

    private final DataCube cube = TestCubes.cube();
    private final LinkedHashSet<String> sheets = new LinkedHashSet<>(Arrays.asList("intensity", "count"));

    @Test
    void interlacedTableShowsEveryCellInTheUiModel() {
        BasicDataTable table = new DataTableConverter().convert(cube, sheets, ConvertionType.INTERLACE);
        BasicDataTableUIModel model = new BasicDataTableUIModel(table);
        // The UI model starts with a single visible row; showAll reveals all three rows of the
        // table.
        assertEquals(1, model.getRowCount());
        model.showAll();
        assertEquals("[mass, name, intensity 0, count 0, intensity 1, count 1]", header(model));
        assertEquals(3, model.getRowCount());
        assertEquals(21.5f, model.getValueAt(2, 4));
        assertEquals(5, model.getValueAt(2, 5));
    }

    @Test
    void appendedTableIsEditableThroughTheContainerModel() {
        BasicDataTable table = new DataTableConverter().convert(cube, sheets, ConvertionType.APPEND);
        DataContainerTableModel model = new DataContainerTableModel(table);
        assertEquals("[mass, name, intensity 0, intensity 1, count 0, count 1]", header(model));
        assertEquals(11.5f, model.getValueAt(1, 3));
        // Column 4 is count 0 in APPEND order, and the 7 written there is read back through the
        // same model.
        model.setValueAt(7, 1, 4);
        assertEquals(7, model.getValueAt(1, 4));
    }

    private static String header(TableModel model) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < model.getColumnCount(); i++) {
            names.add(model.getColumnName(i));
        }
        return names.toString();
    }
}
