/*
 * Declares the loading of annotation entities of a given class for a primitive list of ids and a
 * list of data columns, returned as a typed list. The overloads add an optional list of Long
 * filter ids, a set of field names, or both.
 */
package com.lanteno.analysis.datacube.impl.db;

import com.lanteno.analysis.datacube.internal.AnnotationEntity;
import com.lanteno.analysis.datacube.internal.DataColumn;

import java.util.List;
import java.util.Set;

import org.joda.primitives.list.PrimitiveList;

public interface DBDataContainerService {

    <T extends AnnotationEntity> List<T> getEntities(final PrimitiveList ids, List<DataColumn> columns, final Class<T> entityClass);

    <T extends AnnotationEntity> List<T> getEntities(final PrimitiveList ids, List<DataColumn> columns, final Class<T> entityClass, List<Long> filterIds);

    <T extends AnnotationEntity> List<T> getEntities(final PrimitiveList ids, List<DataColumn> columns, final Class<T> entityClass, Set<String> fieldNames);

    <T extends AnnotationEntity> List<T> getEntities(final PrimitiveList ids, List<DataColumn> columns, final Class<T> entityClass, List<Long> filterIds, Set<String> fieldNames);

}
