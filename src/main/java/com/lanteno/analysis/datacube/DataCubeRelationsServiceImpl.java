/*
 * Keeps a parent/child relation as one attribute on the child cube, stored under a fixed key, and
 * reads, tests or removes it there. A relation can be read from a loaded cube's attribute map or
 * from a reference. For a reference, a persister is built from it and only the attributes part of
 * the stored description is read. setRelation checks that both cubes' chosen container has the
 * named mapping column before storing. setDefaultRelation stores a one-to-one rows relation on
 * ID_COLUMN without any check.
 */
package com.lanteno.analysis.datacube;

import com.google.common.base.Preconditions;
import com.lanteno.analysis.datacube.api.DataCubePersisterService;
import com.lanteno.analysis.datacube.api.DataCubeReference;
import com.lanteno.analysis.datacube.descriptor.DataCubeAttributes;
import com.lanteno.analysis.datacube.descriptor.DataCubeDescription;

import java.util.SortedMap;

public class DataCubeRelationsServiceImpl implements DataCubeRelationsService {

    /**
     * Every method here reads or writes this one key, so setting a relation again targets the same
     * attribute as the earlier one.
     */
    private static final String ATTRIBUTE_DATA_CUBE_RELATIONS_KEY = "DataCube_relation_key";

    @Override
    public void setRelation(DataCube parentDataCube, DataCube childDataCube, DataCubeRelation relation) {
        Preconditions.checkNotNull(relation);
        Preconditions.checkNotNull(parentDataCube);
        Preconditions.checkNotNull(childDataCube);

        DataContainer childDataContainer;
        DataContainer parentDataContainer;

        // The container type decides whether both mapping columns are looked up in the rows info
        // or in the columns info. A null container type matches neither comparison and ends in the
        // IllegalArgumentException below.
        if (relation.containerType == DataCubeContainerType.COLUMNS) {
            childDataContainer = childDataCube.getColumnsInfo();
            parentDataContainer = parentDataCube.getColumnsInfo();
        } else if (relation.containerType == DataCubeContainerType.ROWS) {
            childDataContainer = childDataCube.getRowsInfo();
            parentDataContainer = parentDataCube.getRowsInfo();
        } else {
            throw new IllegalArgumentException("Unknown relation type specified: " + relation.containerType);
        }

        // Both columns are checked before anything is written, so a failed check leaves the
        // child's attributes as they were.
        Preconditions.checkState(parentDataContainer.hasColumn(relation.parentMappingKey),
                "Parent Datacube doesn't have %s column, specified in relation", relation.parentMappingKey);
        Preconditions.checkState(childDataContainer.hasColumn(relation.childMappingKey),
                "Child Datacube doesn't have %s column, specified in relation", relation.childMappingKey);

        childDataCube.setAttribute(ATTRIBUTE_DATA_CUBE_RELATIONS_KEY, relation);
    }

    @Override
    public DataCubeRelation getRelation(DataCube childDataCube) {
        SortedMap attributes = childDataCube.getAttributes();
        return getRelationshipFromAttributes(attributes);
    }

    @Override
    public DataCubeRelation getRelation(DataCubeReference childDataCube) {
        // Each call builds a new persister from the reference. The four flags ask for the
        // attributes only, not the rows, columns or matrix descriptions.
        DataCubeDescription dataCubeDescription = DataCubePersisterService.createFromReference(childDataCube)
                .readDataCubeDescription(false, false, false, true);
        DataCubeAttributes attributes = dataCubeDescription.attributes;
        return getRelationshipFromAttributes(attributes.values);
    }

    @Override
    public boolean hasRelation(DataCubeReference childDataCube) {
        DataCubeDescription dataCubeDescription = DataCubePersisterService.createFromReference(childDataCube)
                .readDataCubeDescription(false, false, false, true);
        DataCubeAttributes attributes = dataCubeDescription.attributes;
        return hasRelationFromAttributes(attributes.values);
    }

    @Override
    public boolean hasRelation(DataCube dataCube) {
        SortedMap attributes = dataCube.getAttributes();
        return hasRelationFromAttributes(attributes);
    }

    private boolean hasRelationFromAttributes(SortedMap attributes) {
        return attributes.containsKey(ATTRIBUTE_DATA_CUBE_RELATIONS_KEY);
    }

    @Override
    public void removeRelation(DataCube dataCube) {
        // Removing a relation that is not there fails with IllegalStateException instead of being
        // ignored.
        Preconditions.checkState(hasRelation(dataCube), "DataCube doesn't have relationship with its parent. Please use DataCuberelationsService#hasRelation to check.");
        dataCube.removeAttribute(ATTRIBUTE_DATA_CUBE_RELATIONS_KEY);
    }

    @Override
    public void setDefaultRelation(DataCube childDataCube) {
        DataCubeRelation relation = new DataCubeRelation(
                DataCubeRelationType.ONE_TO_ONE,
                "ID_COLUMN",
                "ID_COLUMN",
                DataCubeContainerType.ROWS
        );
        childDataCube.setAttribute(ATTRIBUTE_DATA_CUBE_RELATIONS_KEY, relation);

    }

    private static DataCubeRelation getRelationshipFromAttributes(SortedMap attributes) {
        // A missing key gives null, which checkNotNull turns into a NullPointerException with this
        // message. A value of another type under the key fails the cast with ClassCastException.
        DataCubeRelation relation = (DataCubeRelation) attributes.get(ATTRIBUTE_DATA_CUBE_RELATIONS_KEY);
        Preconditions.checkNotNull(relation, "There are not relation specified in datacube.");
        return relation;
    }

}
