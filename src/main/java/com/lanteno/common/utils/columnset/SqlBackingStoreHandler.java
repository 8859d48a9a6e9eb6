/*
 * Loads the result of a parameterised SQL query into a BasicDataTable. fill prepares the statement
 * on the held connection, binds any parameters in order and runs it. When the table has no columns
 * yet, it first creates one per result column from the metadata. Each row is then appended column
 * by column, with values narrowed or replaced by sentinels so they fit the primitive lists. The
 * connection is closed at the end of every fill, while close releases only the prepared statement
 * kept in a field.
 */
package com.lanteno.common.utils.columnset;

import com.lanteno.analysis.datacube.internal.impl.BasicDataTable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;

import org.joda.primitives.list.BooleanList;
import org.joda.primitives.list.ByteList;
import org.joda.primitives.list.DoubleList;
import org.joda.primitives.list.FloatList;
import org.joda.primitives.list.IntList;
import org.joda.primitives.list.LongList;
import org.joda.primitives.list.PrimitiveList;
import org.joda.primitives.list.ShortList;

public class SqlBackingStoreHandler implements BackingStoreHandler {

    private boolean metaDataPresent;
    private BasicDataTable sourceDataTable;

    public SqlBackingStoreHandler(Connection connection, String statement) {

        this.connection = connection;
        this.sqlStatement = statement;
        this.sourceDataTable = new BasicDataTable();
    }

    /**
     * Wraps an existing table with no connection set; fill throws UnsupportedOperationException
     * until setConnection is called.
     */
    public SqlBackingStoreHandler(BasicDataTable dataTable) {

        this.setSourceDataTable(dataTable);

    }

    public final BasicDataTable getSourceDataTable() {
        return sourceDataTable;
    }

    public final void setSourceDataTable(BasicDataTable value) {
        sourceDataTable = value;
    }

    public final String getSqlStatement() {
        return sqlStatement;
    }

    public final void setSqlStatement(String value) {
        sqlStatement = value;
    }

    public final String getTableName() {
        return tableName;
    }

    @Override
    public String getName() {
        return getTableName();
    }

    public final void setTableName(String value) {
        tableName = value;
    }

    public final ArrayList<Object> getSqlParameters() {
        return sqlParameters;
    }

    public final void setSqlParameters(ArrayList<Object> value) {
        sqlParameters = value;
    }

    public final boolean getMetaDataPresent() {
        return metaDataPresent;
    }

    public final void setMetaDataPresent(boolean value) {
        metaDataPresent = value;
    }

    private String sqlStatement;
    private ArrayList<Object> sqlParameters;
    private Connection connection;

    public final Connection getConnection() {
        return connection;
    }

    public final void setConnection(Connection value) {
        connection = value;
    }

    /**
     * Holds the statement from the latest fill so close() can release it; each new fill replaces
     * the reference.
     */
    PreparedStatement stmt = null;
    private String tableName;

    public <T> void fill() {

        if (this.getConnection() == null)
            throw new UnsupportedOperationException("Neither ConnectionSource nor Connection have been set");


        try {

            this.stmt = this.getConnection().prepareStatement(this.getSqlStatement());
            //parameter insert
            if (this.getSqlParameters() != null) {
                ArrayList<Object> params = this.getSqlParameters();
                // Parameters bind by position: list index 0 goes to placeholder 1, so the list
                // order must match the placeholders in the SQL text.
                for (int i = 0; i < this.getSqlParameters().size(); i++) {
                    this.stmt.setObject(i + 1, params.get(i));
                }
            }
            this.stmt.execute();

            // getResultSet returns null when the statement produced an update count instead of
            // rows.
            ResultSet rs = this.stmt.getResultSet();
            // Columns come from the query only when the table is still empty. A table that already
            // has columns must match the result set in order and number, because values are
            // matched by position.
            if (this.getSourceDataTable().getColumnCount() == 0) {
                fillColumnMetaData(rs);
            }

            BasicDataTable dataTable = this.getSourceDataTable();

            // The column count is fixed before the loop, so result columns beyond it are never
            // read.
            int columnCount = this.getSourceDataTable().getColumnCount();
            Object[] values = new Object[dataTable.getColumnCount()];
            while (rs.next()) {
                // Read Row

                for (int i = 1; i <= columnCount; i++) {
                    Object value = rs.getObject(i);
                    PrimitiveList data = dataTable.getColumn(i - 1).getData();
                    // JDBC gives Integer for SMALLINT and TINYINT, Double for FLOAT and BigDecimal
                    // for DECIMAL, so numbers are narrowed to the element type of the column's list.
                    if (value == null) value = nullValue(data);
                    else if (data instanceof ShortList) value = ((Number) value).shortValue();
                    else if (data instanceof ByteList) value = ((Number) value).byteValue();
                    else if (data instanceof FloatList) value = ((Number) value).floatValue();
                    else if (data instanceof DoubleList) value = ((Number) value).doubleValue();
                    // Values not narrowed above go in as JDBC returns them, e.g. Integer for
                    // INTEGER, Long for BIGINT, Boolean for BIT and String for VARCHAR.
                    data.add(value);
                }

            }
            // Reached only when the loop ends normally; on an exception the result set is released
            // when the connection is closed in finally.
            rs.close();

        } catch (SQLException sqle) {

            // A SQL error is printed and rethrown, as CsvBackingStoreHandler does, so the caller
            // does not go on with a partial table.
            System.out.println(sqle.toString());
            throw new RuntimeException(sqle);

        } finally {

            try {

                // Runs on success and on failure alike, so a handler fills once per connection; a
                // second fill without setConnection fails preparing on the closed connection.
                connection.close();

            } catch (SQLException sqle) {

                System.out.println(sqle.toString());

            }
        }
    }

    /**
     * A statement that was never created, because fill was not called, is skipped.
     */
    public void close() throws Exception {
        try {
            if (this.stmt != null)
                this.stmt.close();
        } catch (Exception e) {
            throw e;
        }
    }


    /**
     * Primitive lists cannot hold null, so SQL NULL becomes the sentinel CsvBackingStoreHandler uses
     * for a missing value: NaN for float and double, false for boolean, MIN_VALUE for integer types.
     */
    private static Object nullValue(PrimitiveList data) {
        if (data instanceof ShortList) return Short.MIN_VALUE;
        if (data instanceof ByteList) return Byte.MIN_VALUE;
        if (data instanceof IntList) return Integer.MIN_VALUE;
        if (data instanceof LongList) return Long.MIN_VALUE;
        if (data instanceof FloatList) return Float.NaN;
        if (data instanceof DoubleList) return Double.NaN;
        if (data instanceof BooleanList) return Boolean.FALSE;
        // Object lists, used for text, dates and unmapped types, receive the null itself.
        return null;
    }

    /**
     * Appends value to the end of the given column's list, independent of this handler's own
     * table.
     */
    public <T> void setValue(BasicDataTable dataTable, int column, T value) {
        dataTable.getColumn(column).getData().add(value);
    }



    /**
     * Adds a column per result column, its name stripped up to and including the first dot, e.g.
     * "t.name" becomes "name"; a leading dot is kept as is.
     */
    private void fillColumnMetaData(ResultSet rs) throws SQLException {

        ResultSetMetaData metaData = rs.getMetaData();
        String columnName = "";
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            metaData.getColumnType(i);
            columnName = metaData.getColumnName(i);
            int index = columnName.indexOf(".");
            if (index > 0) {
                columnName = columnName.substring(index + 1);
            }
            // The list type follows the column's java.sql.Types code, so an unmapped code such as
            // NUMERIC yields an object list and its values are stored unconverted.
            this.sourceDataTable.addColumn(columnName, ColumnType2PrimitiveArray.getPrimitiveList(metaData.getColumnType(i)));


        }
    }
}
