/*
 * Immutable holder for database persistence settings: the annotation entity class for rows, the
 * one for columns, and the DataSource to use.
 */
package com.lanteno.analysis.datacube.impl.db;

import com.lanteno.analysis.datacube.internal.AnnotationEntity;

import javax.sql.DataSource;

/**
 * Configuration of database persistence.
 */
public class DatabasePersistenceConfiguration {

    private final Class<? extends AnnotationEntity> rowAnnotationClass;
    private final Class<? extends AnnotationEntity> columnAnnotationClass;
    /**
     * All three values are stored exactly as given, with no null checks, so a getter returns null
     * if null was passed to the constructor.
     */
    private final DataSource dataSource;

    public DatabasePersistenceConfiguration(Class<? extends AnnotationEntity> rowAnnotationClass,
                                            Class<? extends AnnotationEntity> columnAnnotationClass,
                                            DataSource dataSource) {
        this.rowAnnotationClass = rowAnnotationClass;
        this.columnAnnotationClass = columnAnnotationClass;
        this.dataSource = dataSource;
    }

    public Class<? extends AnnotationEntity> getRowAnnotationClass() {
        return rowAnnotationClass;
    }

    public Class<? extends AnnotationEntity> getColumnAnnotationClass() {
        return columnAnnotationClass;
    }

    public DataSource getDataSource() {
        return dataSource;
    }
}
