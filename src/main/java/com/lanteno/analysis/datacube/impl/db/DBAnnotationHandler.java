/*
 * Narrows the columns that the default annotation handler works with to those whose names are
 * among the required field names AnnotationEntityHelper reports for the entity class given at
 * construction.
 */
package com.lanteno.analysis.datacube.impl.db;

import com.google.common.collect.Lists;
import com.lanteno.analysis.datacube.internal.AnnotationEntity;
import com.lanteno.analysis.datacube.internal.DataColumn;
import com.lanteno.analysis.datacube.internal.impl.DefaultAnnotationHandler;

import java.util.List;

public class DBAnnotationHandler extends DefaultAnnotationHandler {

    private final Class<? extends AnnotationEntity> annotationEntityClass;
    private final AnnotationEntityHelper annotationEntityHelper = new AnnotationEntityHelper();

    public DBAnnotationHandler(Class<? extends AnnotationEntity> annotationEntityClass){
        super();
        this.annotationEntityClass = annotationEntityClass;
    }

    @Override
    protected List<DataColumn> filterColumns(List<DataColumn> columns) {
        List<String> fieldsNames = annotationEntityHelper.getRequiredFieldsNames(annotationEntityClass);
        List<DataColumn> columnsToWrite = Lists.newArrayList();
        // Input order and duplicate columns are kept, unlisted names are dropped, and the name
        // list is fetched again on every call.
        for (DataColumn column : columns){
            if (fieldsNames.contains(column.getName())){
                columnsToWrite.add(column);
            }
        }
        return columnsToWrite;
    }
}
