/*
 * Tests that flattening a cube gives one table: the chosen row annotation comes first, then one
 * column per sample for each matrix. The cube reuses the rows and sheets of TestCubes.cube but
 * swaps in two Sample entities as columns, so the customizer lambda can build each column's name
 * and description from the sample and the matrix name.
 */
package com.lanteno.analysis.datacube.impl;

import static com.lanteno.analysis.datacube.TestCubes.cube;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanteno.analysis.datacube.DataContainer;
import com.lanteno.analysis.datacube.DataCube;
import com.lanteno.analysis.datacube.impl.db.IdentityDataContainer;
import com.lanteno.analysis.datacube.impl.db.annotation.EntityField;
import com.lanteno.analysis.datacube.internal.AnnotationEntity;
import com.lanteno.analysis.datacube.internal.DataColumn;
import com.lanteno.analysis.datacube.internal.transform.DataColumnInfoCustomizer.DataColumnInfo;
import com.lanteno.analysis.datacube.internal.transform.DataCubeTransformConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DataCubeToDataContainerTransformerImplTest {

    /**
     * A minimal annotated column entity; its id is both its id field and its primary id.
     */
    public static class Sample implements AnnotationEntity {
        @EntityField(table = "sample", column = "id", id = true, primary = true)
        long id;
        @EntityField(table = "sample", column = "name")
        String name;

        Sample(long id, String name) {
            this.id = id;
            this.name = name;
        }

        public String getName() {
            return name;
        }

        @Override
        public long getPrimaryId() {
            return id;
        }
    }

    @Test
    void transformFlattensCubeIntoOneTable() {
        DataCube testCube = cube();
        IdentityDataContainer<Sample> samples = new IdentityDataContainer<>();
        samples.addEntity(new Sample(1, "s1"));
        samples.addEntity(new Sample(2, "s2"));
        // Shares testCube's rows; the two samples must match the two columns of every copied
        // sheet.
        DataCube<AnnotationEntity, Sample> cube = DataCube.createDataCube("flat", testCube.getRowsInfo(), samples);
        // Sheets are copied by matrix name into the new cube's map.
        cube.getRawSheets().putAll(testCube.getRawSheets());

        DataCubeTransformConfiguration<Sample> configuration = new DataCubeTransformConfiguration<>(
                (sample, matrixName) -> new DataColumnInfo(matrixName + " " + sample.name, "from " + matrixName));
        // Takes the row annotation "name" under the heading "Protein"; mass is not listed and so
        // does not appear in the result.
        configuration.addColumn("name", "Protein", "protein name");
        DataContainer table = new DataCubeToDataContainerTransformerImpl().transform(cube, configuration);

        List<String> columns = new ArrayList<>();
        for (Object column : table.getDataColumns()) {
            columns.add(((DataColumn) column).getName() + "=" + ((DataColumn) column).getData());
        }
        // Columns are grouped by sample, with the matrices in sheet order inside each group:
        // intensity s1 holds the first column of the intensity sheet, 0.5, 10.5, 20.5.
        assertEquals("[Protein=[alpha, beta, gamma], intensity s1=[0.5, 10.5, 20.5], count s1=[0, 2, 4],"
                + " intensity s2=[1.5, 11.5, 21.5], count s2=[1, 3, 5]]", columns.toString());
        // The description comes from the customizer lambda, not from the row configuration.
        assertEquals("from count", table.getColumn("count s2").getDescription());
    }
}
