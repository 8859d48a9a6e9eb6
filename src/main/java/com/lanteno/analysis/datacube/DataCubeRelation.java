package com.lanteno.analysis.datacube;

import com.google.common.base.Objects;

import java.io.Serializable;

/**
 * Defines relation between two data cubes, parent and child: how parent and child data cubes are related to each-other.
 */
public class DataCubeRelation implements Serializable {

    /**
     * Fixed so relations stored as cube attributes can still be deserialized after this class
     * changes.
     */
    private static final long serialVersionUID = -2011237958047655006L;
    /**
     * Type of relation (N to N, one to 1)
     *
     */
    public final DataCubeRelationType relationType;
    /**
     * parent cube mapped column
     */
    public final String parentMappingKey;
    /**
     * child cube mapped column
     */
    public final String childMappingKey;
    /**
     * Container with used info to map parent and child cube
     *
     */
    public final DataCubeContainerType containerType;

    /**
     * Creates a relation between a parent and a child data cube.
     *
     * @param type             type of the relation
     * @param parentMappingKey name of the parent cube column used for mapping
     * @param childMappingKey  name of the child cube column used for mapping
     * @param containerType    container (rows or columns) that holds the mapping columns
     */
    public DataCubeRelation(DataCubeRelationType type, String parentMappingKey, String childMappingKey,
                     DataCubeContainerType containerType) {
        this.relationType = type;
        this.parentMappingKey = parentMappingKey;
        this.childMappingKey = childMappingKey;
        this.containerType = containerType;
    }

    /**
     * All four fields take part, so two relations that differ only in container type are not
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class match, so a subclass instance never equals a base instance.
        if (o == null || getClass() != o.getClass()) return false;
        DataCubeRelation that = (DataCubeRelation) o;
        return Objects.equal(relationType, that.relationType) &&
                Objects.equal(parentMappingKey, that.parentMappingKey) &&
                Objects.equal(childMappingKey, that.childMappingKey) &&
                Objects.equal(containerType, that.containerType);
    }

    @Override
    public int hashCode() {
        // Must use the same fields as equals to keep hash-based lookups consistent.
        return Objects.hashCode(relationType, parentMappingKey, childMappingKey, containerType);
    }
}
