/*
 * Checks that backing-store handlers fill a BasicDataTable from their source. The CSV handler
 * reads only the columns named in its type map, converting each to its primitive type. The SQL
 * handler runs a parameterised query over a JDBC connection and turns SQL nulls into sentinel
 * values. In every case fill runs before getSourceDataTable is read, and the SQL tests need a
 * PostgreSQL server on the loopback address.
 */
package com.lanteno.common.utils.columnset;

import com.google.common.collect.ImmutableMap;
import com.lanteno.analysis.datacube.internal.impl.BasicDataTable;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.*;

class BackingStoreHandlerTest {

    @Test
    void csvColumnsNamedInTheMapAreRead(@TempDir Path dir) throws Exception {
        File csv = dir.resolve("peaks.csv").toFile();
        // The header has four columns but the map names only three, so note is dropped; the second
        // row's mz is text that is not a number.
        Files.write(csv.toPath(), "name,mz,note,charge\npep1,100.5,x,2\npep2,n/a,y,3\n".getBytes(StandardCharsets.UTF_8));
        CsvBackingStoreHandler handler = new CsvBackingStoreHandler(csv,
                ImmutableMap.of("name", PrimitiveType.STRING, "mz", PrimitiveType.DOUBLE, "charge", PrimitiveType.INT));
        handler.fill();
        BasicDataTable table = handler.getSourceDataTable();
        // Three columns, name, mz and charge, come out in header order, and row 0's record holds
        // their typed values.
        assertEquals(3, table.getColumnCount());
        assertEquals(2, table.getRowCount());
        assertEquals(asList("pep1", 100.5, 2), table.getRecord(0));
        assertEquals("pep2", table.getValueAt(1, "name"));
        // An unparseable DOUBLE cell becomes NaN rather than failing the row or the fill.
        assertTrue(Double.isNaN((Double) table.getValueAt(1, "mz")));

        // a DATE column keeps each row's text, so it stays as long as the other columns
        File dated = dir.resolve("dated.csv").toFile();
        Files.write(dated.toPath(), "name,seen\npep1,2026-01-02\npep2,2026-01-03\n".getBytes(StandardCharsets.UTF_8));
        CsvBackingStoreHandler datedHandler = new CsvBackingStoreHandler(dated,
                ImmutableMap.of("name", PrimitiveType.STRING, "seen", PrimitiveType.DATE));
        datedHandler.fill();
        // The DATE column returns the original text of each row, so row 1 gives back its cell
        // unchanged.
        assertEquals(asList("pep2", "2026-01-03"), datedHandler.getSourceDataTable().getRecord(1));
    }

    /** Needs PostgreSQL on 127.0.0.1 with role and database "lanteno" (.ci/services). */
    @Test
    void sqlRowsOfAQueryAreRead() throws Exception {
        SqlBackingStoreHandler handler = new SqlBackingStoreHandler(
                DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/lanteno", "lanteno", "lanteno"),
                "select name, charge from (values ('pep1', 2), ('pep2', 3), ('pep3', 1)) as peaks(name, charge) where charge > ?");
        // The parameter list is set before fill, which binds it to the placeholder.
        handler.setSqlParameters(new ArrayList<Object>(Collections.singletonList(1)));
        handler.fill();
        BasicDataTable table = handler.getSourceDataTable();
        assertEquals(2, table.getColumnCount());
        assertEquals(asList("pep1", 2), table.getRecord(0));
        assertEquals(asList("pep2", 3), table.getRecord(1));
        assertEquals(2, table.getRowCount());

        // a failing statement fails the fill instead of leaving an empty table
        SqlBackingStoreHandler failing = new SqlBackingStoreHandler(
                DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/lanteno", "lanteno", "lanteno"),
                "select name from no_such_table");
        // A query on a table that does not exist makes fill throw a RuntimeException.
        assertThrows(RuntimeException.class, failing::fill);
    }

    @Test
    void sqlSmallintAndNullColumnsLoad() throws Exception {
        SqlBackingStoreHandler handler = new SqlBackingStoreHandler(
                DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/lanteno", "lanteno", "lanteno"),
                "select charge::smallint, scan from (values (2, 10), (null, null), (3, 30)) as peaks(charge, scan)");
        handler.fill();
        assertEquals(3, handler.getSourceDataTable().getRowCount());
        // A null comes back as the smallest value of its column's type, Short.MIN_VALUE and
        // Integer.MIN_VALUE, and still counts as a row.
        assertEquals(asList(Short.MIN_VALUE, Integer.MIN_VALUE), handler.getSourceDataTable().getRecord(1));
        // Values keep their Java types: charge 3 must be a Short, because a Short never equals an
        // Integer in list equality.
        assertEquals(asList((short) 3, 30), handler.getSourceDataTable().getRecord(2));
    }
}
