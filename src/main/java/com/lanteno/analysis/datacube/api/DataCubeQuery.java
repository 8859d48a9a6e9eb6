/*
 * Mutable, chainable description of which row and column ids or indexes, annotation columns and
 * matrices a persister should read. Every add and set method returns the same instance. Each
 * selection starts as null. An add method creates a sorted or hash set on first use and merges
 * into it, while a set method replaces the field with the caller's set itself. The matrix choice
 * comes from the matrices set together with readAllMatrices: the flag starts true, any addMatrices
 * or setMatrices call turns it off, and readNoMatrices clears both. equals, hashCode and toString
 * each cover all nine fields.
 */
package com.lanteno.analysis.datacube.api;

import com.google.common.collect.Sets;

import java.util.Set;
import java.util.SortedSet;

/**
 * DataCubeQuery is an object defining which data of a {@link com.lanteno.analysis.datacube.DataCube} has to be read,which exactly parts
 * <p/>
 * The class follows "fluent interface pattern": every modifying method returns this DataCubeQuery object.
 */
public class DataCubeQuery {

    /**
     * Stays null until an add or set call, and the getter then returns null. After addRowIds with
     * an empty set it holds an empty, non-null set instead; the three other id and index fields
     * behave the same way.
     */
    private SortedSet<Long> rowIds;
    private SortedSet<Long> columnIds;
    private SortedSet<Long> rowIndexes;
    private SortedSet<Long> columnIndexes;
    private Set<String> rowAnnotationColumnNames;
    private Set<String> columnAnnotationColumnNames;
    private Set<String> matrices; // matrix names, null unless specific matrices were requested
    /**
     * Starts true, so a newly created query asks for every matrix until a matrix method changes
     * it.
     */
    private boolean readAllMatrices = true;
    /**
     * Starts false. Only readAllAnnotations() changes it, and no method sets it back.
     */
    private boolean readAllAnnotations = false;

    private DataCubeQuery() {
    }

    public static DataCubeQuery create() {
        return new DataCubeQuery();
    }

    public DataCubeQuery addRowIds(SortedSet<Long> rowIds) {
        if (this.rowIds == null) {
            // The TreeSet keeps ids in ascending order and drops duplicates. A null argument makes
            // addAll throw NullPointerException, and by then the empty set has already been
            // created.
            this.rowIds = Sets.newTreeSet();
        }
        this.rowIds.addAll(rowIds);
        return this;
    }

    public DataCubeQuery addColumnIds(SortedSet<Long> columnIds) {
        if (this.columnIds == null) {
            this.columnIds = Sets.newTreeSet();
        }
        this.columnIds.addAll(columnIds);
        return this;
    }

    public DataCubeQuery addRowIndexes(SortedSet<Long> rowIndexes) {
        if (this.rowIndexes == null) {
            this.rowIndexes = Sets.newTreeSet();
        }
        this.rowIndexes.addAll(rowIndexes);
        return this;
    }

    public DataCubeQuery addColumnIndexes(SortedSet<Long> columnIndexes) {
        if (this.columnIndexes == null) {
            this.columnIndexes = Sets.newTreeSet();
        }
        this.columnIndexes.addAll(columnIndexes);
        return this;
    }

    public DataCubeQuery addRowAnnotationColumnNames(Set<String> rowAnnotationColumnNames) {
        if (this.rowAnnotationColumnNames == null) {
            // Annotation column names and matrix names go into a HashSet, so the order in which
            // they were added is not kept.
            this.rowAnnotationColumnNames = Sets.newHashSet();
        }
        this.rowAnnotationColumnNames.addAll(rowAnnotationColumnNames);
        return this;
    }

    public DataCubeQuery addColumnAnnotationColumnNames(Set<String> columnAnnotationColumnNames) {
        if (this.columnAnnotationColumnNames == null) {
            this.columnAnnotationColumnNames = Sets.newHashSet();
        }
        this.columnAnnotationColumnNames.addAll(columnAnnotationColumnNames);
        return this;
    }

    public DataCubeQuery addMatrices(Set<String> matrices) {
        if (this.matrices == null) {
            this.matrices = Sets.newHashSet();
        }
        this.matrices.addAll(matrices);
        // Even an empty argument turns the flag off, leaving readAllMatrices false with an empty
        // matrices set.
        this.readAllMatrices = false;
        return this;
    }

    public DataCubeQuery setRowIds(SortedSet<Long> rowIds) {
        // Stores the caller's set itself, so later changes to that set show up here. A later
        // addRowIds call will also write into the caller's set. Passing null clears the selection.
        this.rowIds = rowIds;
        return this;
    }

    public DataCubeQuery setColumnIds(SortedSet<Long> columnIds) {
        this.columnIds = columnIds;
        return this;
    }

    public DataCubeQuery setRowIndexes(SortedSet<Long> rowIndexes) {
        this.rowIndexes = rowIndexes;
        return this;
    }

    public DataCubeQuery setColumnIndexes(SortedSet<Long> columnIndexes) {
        this.columnIndexes = columnIndexes;
        return this;
    }

    public DataCubeQuery setRowAnnotationColumnNames(Set<String> rowAnnotationColumnNames) {
        this.rowAnnotationColumnNames = rowAnnotationColumnNames;
        return this;
    }

    public DataCubeQuery setColumnAnnotationColumnNames(Set<String> columnAnnotationColumnNames) {
        this.columnAnnotationColumnNames = columnAnnotationColumnNames;
        return this;
    }

    public DataCubeQuery setMatrices(Set<String> matrices) {
        // A null argument leaves matrices null and readAllMatrices false, the same state that
        // readNoMatrices produces.
        this.matrices = matrices;
        this.readAllMatrices = false;
        return this;
    }

    public DataCubeQuery readNoMatrices() {
        this.readAllMatrices = false;
        // Nulling the set means a later addMatrices starts from an empty set instead of merging
        // with names added earlier.
        this.matrices = null;
        return this;
    }

    public DataCubeQuery readAllMatrices() {
        // The matrices field is left as it is, so after an earlier addMatrices the query reports
        // readAllMatrices true while still holding the named set.
        this.readAllMatrices = true;
        return this;
    }

    public DataCubeQuery readAllAnnotations() {
        this.readAllAnnotations = true;
        return this;
    }

    public SortedSet<Long> getRowIds() {
        return rowIds;
    }

    public SortedSet<Long> getColumnIds() {
        return columnIds;
    }

    public SortedSet<Long> getRowIndexes() {
        return rowIndexes;
    }

    public SortedSet<Long> getColumnIndexes() {
        return columnIndexes;
    }

    public Set<String> getRowAnnotationColumnNames() {
        return rowAnnotationColumnNames;
    }

    public Set<String> getColumnAnnotationColumnNames() {
        return columnAnnotationColumnNames;
    }

    public Set<String> getMatrices() {
        return matrices;
    }

    public boolean isReadAllMatrices() {
        return readAllMatrices;
    }

    public boolean isReadAllAnnotations() {
        return readAllAnnotations;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DataCubeQuery that = (DataCubeQuery) o;

        // The two flags are compared first, then each set is compared in a null-safe way. A query
        // with a null set and one with an empty set are therefore unequal.
        if (readAllAnnotations != that.readAllAnnotations) return false;
        if (readAllMatrices != that.readAllMatrices) return false;
        if (columnAnnotationColumnNames != null ? !columnAnnotationColumnNames.equals(that.columnAnnotationColumnNames) : that.columnAnnotationColumnNames != null)
            return false;
        if (columnIds != null ? !columnIds.equals(that.columnIds) : that.columnIds != null) return false;
        if (columnIndexes != null ? !columnIndexes.equals(that.columnIndexes) : that.columnIndexes != null)
            return false;
        if (matrices != null ? !matrices.equals(that.matrices) : that.matrices != null) return false;
        if (rowAnnotationColumnNames != null ? !rowAnnotationColumnNames.equals(that.rowAnnotationColumnNames) : that.rowAnnotationColumnNames != null)
            return false;
        if (rowIds != null ? !rowIds.equals(that.rowIds) : that.rowIds != null) return false;
        if (rowIndexes != null ? !rowIndexes.equals(that.rowIndexes) : that.rowIndexes != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Each field's hash is folded in field order as 31 * result + hash, with 0 for null and 1
        // or 0 for the flags. For a new query every set is null, so result stays 0 through
        // matrices, then 31*0+1 = 1 for readAllMatrices, then 31*1+0 = 31 for readAllAnnotations.
        final int HASH_CODE_MULTIPLIER = 31;

        int result = rowIds != null ? rowIds.hashCode() : 0;
        result = HASH_CODE_MULTIPLIER * result + (columnIds != null ? columnIds.hashCode() : 0);
        result = HASH_CODE_MULTIPLIER * result + (rowIndexes != null ? rowIndexes.hashCode() : 0);
        result = HASH_CODE_MULTIPLIER * result + (columnIndexes != null ? columnIndexes.hashCode() : 0);
        result = HASH_CODE_MULTIPLIER * result + (rowAnnotationColumnNames != null ? rowAnnotationColumnNames.hashCode() : 0);
        result = HASH_CODE_MULTIPLIER * result + (columnAnnotationColumnNames != null ? columnAnnotationColumnNames.hashCode() : 0);
        result = HASH_CODE_MULTIPLIER * result + (matrices != null ? matrices.hashCode() : 0);
        result = HASH_CODE_MULTIPLIER * result + (readAllMatrices ? 1 : 0);
        result = HASH_CODE_MULTIPLIER * result + (readAllAnnotations ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "DataCubeQuery{" +
                "rowIds=" + rowIds +
                ", columnIds=" + columnIds +
                ", rowIndexes=" + rowIndexes +
                ", columnIndexes=" + columnIndexes +
                ", rowAnnotationColumnNames=" + rowAnnotationColumnNames +
                ", columnAnnotationColumnNames=" + columnAnnotationColumnNames +
                ", matrices=" + matrices +
                ", readAllMatrices=" + readAllMatrices +
                ", readAllAnnotations=" + readAllAnnotations +
                '}';
    }
}
