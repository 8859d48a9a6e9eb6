/*
 * Declares writing a list of annotation columns for a data container and reading them back as
 * DataColumn lists. The read overloads narrow the result by a set of names, lists or sorted sets
 * of row ids, or a list of indices. Every method may throw IOException, and each storage backend
 * supplies its own implementation through DataCubeAnnotationsHandlerFactory.
 */
package com.lanteno.analysis.datacube.internal;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

public interface DataCubeAnnotationHandler {

    void writeAnnotations(DataContainerStorageFiles datacubeFile, List<DataColumn> annotations) throws IOException;

    List<DataColumn> readAnnotations(DataContainerStorageFiles datacubeFile) throws IOException;

    List<DataColumn> readAnnotations(DataContainerStorageFiles datacubeFile, Set<String> excludeList) throws IOException;

    List<DataColumn> readAnnotations(DataContainerStorageFiles datacubeFile, final List<Long> rowIds, SortedSet<Long> sourceRowids) throws IOException;

    List<DataColumn> readAnnotations(DataContainerStorageFiles datacubeFile, final List<Long> rowIds, final List<Long> sourceRowids) throws IOException;

    List<DataColumn> readAnnotations(DataContainerStorageFiles datacubeFile, final List<Long> rowIds, final List<Long> sourceRowids, Set<String> annotationList) throws IOException;

    List<DataColumn> readAnnotations(DataContainerStorageFiles datacubeFile, final List<Long> rowIds, final SortedSet<Long> sourceRowids, Set<String> annotationList) throws IOException;

    List<DataColumn> readAnnotationsTrimmed(DataContainerStorageFiles datacubeFile, List<Integer> indices) throws IOException;
    
    List<DataColumn> readAnnotationsTrimmed(DataContainerStorageFiles datacubeFile, List<Integer> indices, Set<String> annotationList) throws IOException;
}
