/*
 * Builds SQL SELECT text that fetches rows for a slice of an id list, either a table's primary key
 * plus columns, or a joined embeddable table's columns sorted by parent id. Table names are
 * double-quoted, column names are appended as given, and both queries share getInClause for the id
 * list.
 */
package com.lanteno.analysis.datacube.impl.db;

import java.util.List;

public class SqlQueryConstructor {

    /**
     * Example: table t, columns [a, b], key id, ids [5, 6, 7], range 1 to 3 gives SELECT "t".id,
     * "t".a, "t".b FROM "t" WHERE "t".id in ( 6, 7 ) .
     */
    public String constructQuery(String tableName, List<String> columns, String primaryKey, List ids, int idsFrom, int idsTo) {
        tableName = '"' + tableName + '"';
        StringBuilder query = new StringBuilder();
        query.append("SELECT ");
        query.append(tableName).append(".").append(primaryKey);
        query.append(", ");
        for (String column : columns) {
            query.append(tableName).append(".").append(column);
            query.append(", ");
        }
        // Drops the trailing ", " left by the last column, or by the primary key when columns is
        // empty.
        query.delete(query.length() - 2, query.length());
        query.append(" FROM ").append(tableName);
        query.append(" WHERE ");
        query.append(tableName).append(".").append(primaryKey);
        query.append(getInClause(ids, idsFrom, idsTo));
        return query.toString();
    }

    /**
     * Selects only embeddable columns, left-joins the parent on primaryKey = embeddablePrimaryKey,
     * filters the parent's parentIdColumn by the id slice and sorts on it so each parent's rows
     * come together.
     */
    public String constructQueryForEmbeddableEntity(String tableName, String embeddableTableName, List<String> columns, String parentIdColumn, String primaryKey, String embeddablePrimaryKey, List ids, int idsFrom, int idsTo) {
        tableName = '"' + tableName + '"';
        embeddableTableName = '"' + embeddableTableName + '"';
        StringBuilder query = new StringBuilder();
        query.append("SELECT ");
        for (String column : columns) {
            query.append(embeddableTableName).append(".").append(column);
            query.append(", ");
        }
        query.delete(query.length() - 2, query.length());
        query.append(" FROM ").append(embeddableTableName);
        // join
        query.append(" LEFT OUTER JOIN ").append(tableName).append(" ON ");
        query.append(tableName).append(".").append(primaryKey);
        query.append(" = ");
        query.append(embeddableTableName).append(".").append(embeddablePrimaryKey);
        query.append(" WHERE ");
        query.append(tableName).append(".").append(parentIdColumn);
        query.append(getInClause(ids, idsFrom, idsTo));
        query.append(" ORDER BY ").append(tableName).append(".").append(parentIdColumn);
        return query.toString();
    }

    private String getInClause(List ids, int from, int to) {
        StringBuilder inClause = new StringBuilder(" in ( ");
        // The upper bound is exclusive; each id goes in through its string form.
        for (int i = from; i < to; i++) {
            inClause.append(ids.get(i));
            inClause.append(", ");
        }
        inClause.delete(inClause.length() - 2, inClause.length());
        inClause.append(" ) ");
        return inClause.toString();
    }

}
