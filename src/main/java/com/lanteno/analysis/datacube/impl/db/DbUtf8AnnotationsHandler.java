/*
 * UTF-8 variant of the same column filter, keeping only the columns named among the required field
 * names of the entity class given at construction.
 */
package com.lanteno.analysis.datacube.impl.db;

import com.lanteno.analysis.datacube.internal.AnnotationEntity;
import com.lanteno.analysis.datacube.internal.DataColumn;
import com.lanteno.analysis.datacube.internal.impl.DefaultUtf8AnnotationHandler;

import java.util.List;
import java.util.stream.Collectors;

/**
 * UTF-8 annotation handler that keeps only the columns required by the annotation entity class.
 */
public class DbUtf8AnnotationsHandler extends DefaultUtf8AnnotationHandler {

    private final Class<? extends AnnotationEntity> annotationEntityClass;

    private final AnnotationEntityHelper annotationEntityHelper = new AnnotationEntityHelper();

    public DbUtf8AnnotationsHandler(Class<? extends AnnotationEntity> annotationEntityClass) {
        super();
        this.annotationEntityClass = annotationEntityClass;
    }

    @Override
    protected List<DataColumn> filterColumns(List<DataColumn> columns) {
        List<String> fieldsNames = annotationEntityHelper.getRequiredFieldsNames(annotationEntityClass);

        // The stream keeps input order and duplicates, drops unlisted names and returns a new
        // list; the names are looked up again on each call.
        return columns.stream().filter(column -> fieldsNames.contains(column.getName())).collect(Collectors.toList());
    }
}
