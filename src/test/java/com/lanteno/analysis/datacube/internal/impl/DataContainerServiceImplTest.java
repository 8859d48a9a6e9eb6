/*
 * Runs both persisters from DataContainerServiceImpl on the same table. Each one persists a
 * two-row table whose ids arrive out of order, then reads it back with a configuration naming
 * IdentityBasicDataTable. The rows are expected to come back sorted by id, with every column
 * moving along with them. The folder run and the zip run share one temporary folder, and the zip
 * file is written inside it.
 */
package com.lanteno.analysis.datacube.internal.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanteno.analysis.datacube.DataContainer;
import com.lanteno.analysis.datacube.internal.DataColumn;
import com.lanteno.analysis.datacube.internal.datacontainer.DataContainerPersistenceConfiguration;
import com.lanteno.analysis.datacube.internal.datacontainer.DataContainerPersister;
import com.lanteno.analysis.datacube.internal.datacontainer.impl.ZipDataContainerPersister;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.primitives.list.impl.ArrayDoubleList;
import org.joda.primitives.list.impl.ArrayObjectList;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataContainerServiceImplTest {

    @TempDir
    File dir;

    @Test
    void folderAndZipPersistersWriteATableAndReadItBackSorted() {
        DataContainerService service = new DataContainerServiceImpl();
        DataContainerPersistenceConfiguration configuration = new DataContainerPersistenceConfiguration(IdentityBasicDataTable.class);
        for (DataContainerPersister persister : new DataContainerPersister[]{service.createPersister(), service.createZipPersister()}) {
            // A new table is built on each pass, so the two persister runs never share one table
            // object; the ids go in as 7 then 5.
            IdentityBasicDataTable table = new IdentityBasicDataTable(Arrays.asList(7L, 5L));
            table.addColumn("score", new ArrayDoubleList(new double[]{0.7, 0.5}));
            table.addColumn("name", new ArrayObjectList<>(Arrays.asList("seven", "five")));
            // the folder persister writes into an existing folder, the zip persister into a file
            File target = persister instanceof ZipDataContainerPersister ? new File(dir, "table.zip") : dir;
            persister.persist(target, table);

            DataContainer read = persister.read(target, configuration);
            List<String> columns = new ArrayList<>();
            for (Object column : read.getDataColumns()) {
                columns.add(((DataColumn) column).getName() + "=" + ((DataColumn) column).getData());
            }
            // The row (7, 0.7, seven) comes first in the input but second in the output, so the
            // score and name cells follow their id when rows are sorted, while columns keep their
            // insertion order after ID_COLUMN.
            assertEquals("[ID_COLUMN=[5, 7], score=[0.5, 0.7], name=[five, seven]]", columns.toString());
        }
    }
}
